package app.ui;

/**
 * Values are shown as their digit: 0 gives '0', 7 gives '7'.
 */
public final class DefaultCharSource implements CharSource {

    /**
     * Only 0 to 9 give a digit; 10 gives ':', the character after '9'.
     */
    public char charAt(int index) {
        return (char) ('0' + index);
    }
}
