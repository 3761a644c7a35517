package app.ui;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import z.playw.sudoku.GameMIDlet;

/**
 * Starts the real MIDlet headless in MicroEmulator, once per JVM, and drives it by key codes.
 */
public final class Phone {

    public static GameMIDlet midlet;

    /**
     * The properties follow the version line in the jad; the tests pass none.
     */
    public static GameMIDlet start(String properties) throws Exception {
        File jad = File.createTempFile("sudoku", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-Version: 1.0.0\n" + properties);
        }
        // The system class loader lets the tests see the same classes and static fields as the
        // MIDlet.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "z.playw.sudoku.GameMIDlet"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        // Waits until the menu's loop is running and its screen is shown.
        waitFor(() -> midlet.gameScreen != null && midlet.gameScreen.running && Screen.display.screen == midlet.gameScreen);
        return midlet;
    }

    public static void waitFor(BooleanSupplier condition) {
        // A condition still false after 20 s fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** The solution of level 1 (levels.data line 0). */
    public static final String SOLUTION = "867159243491372568523648917715283496936415782248967135154826379382794651679531824";

    /**
     * A key lands in the entry of whatever screen is shown.
     */
    private static boolean pending() {
        Screen screen = Screen.display.screen;
        if (screen instanceof PlayScreen) {
            return ((PlayScreen) screen).textInput.hasPending;
        }
        return screen instanceof DialogBox ? DialogBox.entry.hasPending : GameScreen.textInput.hasPending;
    }

    /** Presses and releases each key, giving the screen's loop time to take it. */
    public static void key(int... codes) {
        for (int code : codes) {
            Screen.display.keyPressed(code);
            Screen.display.keyReleased(code);
            sleep(5);
            // The screen's loop has up to 40 × 5 = 200 ms to take the key.
            for (int i = 0; i < 40 && pending(); i++) {
                sleep(5);
            }
            // the entry empties when the loop takes the key, just before the screen acts on it
            sleep(15);
        }
    }

    public static PlayScreen round() {
        waitFor(() -> Screen.display.screen == midlet.playScreen && midlet.playScreen.running);
        return midlet.playScreen;
    }

    public static void moveTo(PlayScreen play, int cell) {
        // Moves right, wrapping within the row, then down, wrapping from the bottom, until the
        // cursor reaches the cell.
        while (play.cursor % 9 != cell % 9) {
            key(-4);
        }
        while (play.cursor / 9 != cell / 9) {
            key(-2);
        }
    }

    /** Types the solution into every empty cell, row by row, the last one after the pause. */
    public static void solve(PlayScreen play, long pause) {
        // The pause comes before the last empty cell, so the clock counts at least that long
        // before the solve.
        int last = 80;
        while (play.givens[last]) {
            last--;
        }
        for (int cell = 0; cell < 81; cell++) {
            // Cells that already hold the right digit, such as the one c_ typed, are skipped.
            if (!play.givens[cell] && play.cells[cell] != SOLUTION.charAt(cell) - '0') {
                moveTo(play, cell);
                if (cell == last) {
                    sleep(pause);
                }
                key(SOLUTION.charAt(cell));
            }
        }
    }

    /** Types the characters of a text as digit keys ('2' is key 50). */
    public static void type(String digits) {
        for (char c : digits.toCharArray()) {
            key(c);
        }
    }

    /** Waits for a dialog, returns its message and answers it with the key. */
    public static String answer(int code) {
        waitFor(() -> DialogBox.instance != null && DialogBox.kind != 2);
        String message = DialogBox.message;
        DialogBox dialog = DialogBox.instance;
        key(code);
        // Waits until the dialog closes or another replaces it.
        waitFor(() -> DialogBox.instance != dialog);
        return message;
    }

    /** The main menu shown by the menu's loop. */
    public static void atMenu(int state) {
        waitFor(() -> Screen.display.screen == midlet.gameScreen && midlet.gameScreen.running && midlet.gameScreen.screenState == state);
    }

    /** Opens the entry with the given menuTexts line in the menu shown. */
    public static void open(int line) {
        GameScreen menu = midlet.gameScreen;
        // The items are menuTexts lines, so the item is found by comparing with that line.
        while (!menu.menuItems[menu.selectedIndex].equals(menu.strings[line])) {
            key(-2);
        }
        key(-5);
    }
}
