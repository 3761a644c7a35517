package app.ui;

/**
 * Turns the phone's non-digit key codes into the small event codes the screens switch on; any
 * other key gives '\b', which TextEntry drops.
 */
public final class KeyMapper {

    /**
     * Every result is below '0', so a screen can tell these events apart from typed digit
     * characters in one switch.
     */
    public static char toChar(int key) {
        switch (key) {
        case -6: // left soft key
            return 0;
        case -7: // right soft key, back
            return 1;
        case -5: // select / fire
            return 2;
        case -3: // left
            return 3;
        case -4: // right
            return 4;
        case -1: // up
            return 5;
        case -2: // down
            return 6;
        case -8: // clear
            return 9;
        }
        return '\b';
    }
}
