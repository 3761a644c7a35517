package app.ui;

/**
 * Gives the character that stands for a value on screen.
 */
public interface CharSource {

    /**
     * Takes the value to show and returns the character drawn for it.
     */
    char charAt(int index);
}
