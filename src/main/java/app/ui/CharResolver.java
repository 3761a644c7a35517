/*
 * Forwards each charAt call to whatever CharSource the public static charSource field holds, which
 * callers can replace.
 */
package app.ui;

public final class CharResolver {

    public static CharSource charSource = new DefaultCharSource();

    public static char charAt(int index) {
        return charSource.charAt(index);
    }
}
