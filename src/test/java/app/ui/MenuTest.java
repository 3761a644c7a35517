/*
 * Walks the real MIDlet's menus by key presses through Phone, and tests the text-entry, splitting,
 * wrapping and dialog helpers directly. Tests run in name order, so a_firstStart runs before
 * a_pauseBeforeAnyRound and z_ closes the game last. They share one running MIDlet, its record
 * stores and settings, and each menu test returns to the main menu (state 0).
 */
package app.ui;

import static app.ui.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.sudoku.GameMIDlet;

/** The menus of the real MIDlet, offline (no host set). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static GameScreen menu;

    @BeforeClass
    public static void startGame() throws Exception {
        start("");
        menu = midlet.gameScreen;
    }

    @Test
    public void a_firstStartMakesProgressFromDifficultyTable() {
        assertTrue(GameMIDlet.recordStoreExists("sudokuInfo"));
        byte[] table = ImageCache.getInstance().getBytes("diffi.dat");
        // The first start fills column 0 of all 20 levels from the diffi.dat table and keeps it in
        // sudokuInfo.
        for (int level = 0; level < 20; level++) {
            assertEquals(table[level], midlet.levelData[level][0]);
        }
        // a later start reads the record back
        midlet.levelData[3][2] = 77;
        midlet.gamesPlayed = 5;
        midlet.saveProgress();
        midlet.levelData[3][2] = 0;
        midlet.gamesPlayed = 0;
        midlet.loadProgress();
        assertEquals(77, midlet.levelData[3][2]);
        assertEquals(5, midlet.gamesPlayed);
        // Sets the values back to zero and stores them again, so later tests meet a fresh progress
        // record.
        midlet.levelData[3][2] = 0;
        midlet.gamesPlayed = 0;
        midlet.saveProgress();
    }

    @Test
    public void a_pauseBeforeAnyRound() {
        // Pausing before any round creates no PlayScreen.
        midlet.pauseApp();
        assertNull(midlet.playScreen);
    }

    @Test
    public void b_mainMenuWrapsAndOpens() {
        atMenu(0);
        assertArrayEquals(new String[] {menu.strings[0], menu.strings[2], menu.strings[3]}, menu.menuItems);
        // Up from the first entry wraps to the last, and '8' wraps down to 0. '2' acts as up, so
        // '2', down, down ends on entry 1.
        key(-1);
        assertEquals(2, menu.selectedIndex);
        key('8');
        assertEquals(0, menu.selectedIndex);
        key('2', -2, -2);
        assertEquals(1, menu.selectedIndex);
        key('5');
        atMenu(2);
        key(-7);
        atMenu(0);
        key(-6);
        atMenu(1);
        key(-7);
        atMenu(0);
        // Continue is listed only while a round is saved
        GameMIDlet.writeRecordStore("sudoku", new java.io.ByteArrayOutputStream());
        open(2);
        key(-7);
        atMenu(0);
        assertEquals(menu.strings[1], menu.menuItems[1]);
        GameMIDlet.clearRecordStore("sudoku");
        open(2);
        key(-7);
        atMenu(0);
        assertEquals(3, menu.menuItems.length);
    }

    @Test
    public void c_levelChoiceStepsThroughTwentyLevels() {
        open(0);
        atMenu(1);
        assertEquals(0, menu.levelIndex);
        // Left wraps from 0 to 19 and '6' (right) wraps back; right, right, then '4' as left ends
        // on 1.
        key(-3);
        assertEquals(19, menu.levelIndex);
        key('6');
        assertEquals(0, menu.levelIndex);
        key(-4, -4, '4');
        assertEquals(1, menu.levelIndex);
        key(-7);
        atMenu(0);
    }

    @Test
    public void d_optionsSwitchAndHold() {
        open(2);
        atMenu(2);
        boolean vibrate = GameMIDlet.vibrateOn;
        open(15);
        assertEquals(menu.strings[40], answer(-5));
        assertEquals(!vibrate, GameMIDlet.vibrateOn);
        boolean music = GameMIDlet.musicOn;
        open(17);
        waitFor(() -> GameMIDlet.musicOn != music);
        open(16);
        atMenu(3);
        // The difficulty list opens on the current difficulty, and with two entries right reaches
        // the other one.
        assertEquals(GameMIDlet.difficulty, menu.selectedIndex);
        int other = 1 - GameMIDlet.difficulty;
        key(-4);
        assertEquals(other, menu.selectedIndex);
        key(-5);
        atMenu(2);
        assertEquals(other, GameMIDlet.difficulty);
        // what the next start reads
        GameMIDlet.vibrateOn = vibrate;
        GameMIDlet.musicOn = music;
        GameMIDlet.difficulty = 1 - other;
        midlet.loadSettings();
        assertEquals(!vibrate, GameMIDlet.vibrateOn);
        assertEquals(!music, GameMIDlet.musicOn);
        assertEquals(other, GameMIDlet.difficulty);
        key(-7);
        atMenu(0);
    }

    @Test
    public void e_helpAndAboutTexts() {
        open(2);
        atMenu(2);
        open(22);
        atMenu(5);
        open(29);
        atMenu(7);
        assertTrue(menu.wrappedLines.length > menu.visibleLines);
        key(-2, -2);
        assertEquals(2, menu.scrollOffset);
        key(-1);
        assertEquals(1, menu.scrollOffset);
        key(-7);
        atMenu(5);
        open(30);
        atMenu(6);
        key(-7);
        atMenu(5);
        key(-7);
        atMenu(2);
        open(20);
        atMenu(9);
        // Matches the MIDlet-Version line that Phone.start writes into the JAD.
        assertEquals("1.0.0", GameMIDlet.version);
        key(-7);
        atMenu(2);
        key(-7);
        atMenu(0);
    }

    @Test
    public void f_traceViewOpensAndFlips() {
        // Sets up a long and a short trace text for the view to show.
        GameScreen.primaryText.append("5 5 5 0 0 0 2 0 9 -LEN 2 0 9 0 1 2 3 4 5 6 7 8 9");
        GameScreen.secondaryText.append("TXT: 0");
        atMenu(0);
        // This digit sequence on the main menu toggles traceEnabled. '0' then opens the trace view
        // (state 16), and a second '0' flips to the short text, which is one line long.
        type("14789632");
        assertTrue(midlet.traceEnabled);
        key('0');
        atMenu(16);
        assertTrue(menu.wrappedLines.length > 1);
        key('0');
        assertEquals(1, menu.wrappedLines.length);
        key(-7);
        atMenu(0);
        type("14789632");
        assertFalse(midlet.traceEnabled);
    }

    @Test
    public void g_multiTapEntry() {
        TextEntry entry = new TextEntry("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
        entry.setComposing(true);
        // Three presses of '2' cycle A, B, C. Five presses go past the digit 2 and wrap to A, and
        // a new key starts a new letter.
        entry.press('2');
        entry.press('2');
        entry.press('2');
        assertEquals("C", entry.text.toString());
        entry.press('2');
        entry.press('2');
        assertEquals("A", entry.text.toString());
        entry.press('3');
        assertEquals("AD", entry.text.toString());
        // After ten presses on alternating keys, the text holds 8 characters.
        for (int i = 0; i < 10; i++) {
            entry.press(i % 2 == 0 ? '4' : '5');
        }
        assertEquals(8, entry.text.length());
        // other keys go through as events while composing; unknown ones are dropped
        entry.press(42);
        assertFalse(entry.hasPending);
        entry.press(-8);
        assertEquals(9, entry.next());
    }

    @Test
    public void h_textSplittingAndWrapping() {
        // Empty pieces come back as null. StringSplitter counts 3 pieces in "x\n\ny\n" and gives
        // "" before a leading separator.
        assertArrayEquals(new String[] {"a", null, "b", null}, TextUtils.split("a^^b^", '^'));
        StringSplitter splitter = new StringSplitter("x\n\ny\n", '\n');
        assertEquals(3, splitter.remaining);
        assertEquals("", new StringSplitter("\nz", '\n').next());
        BitmapFont font = midlet.smallFont;
        char[] text = "one two three four five six\nseven".toCharArray();
        // Each line is {first index, last index inclusive, width}; all fit in 40, and the newline
        // puts "seven" on the last line.
        short[][] lines = font.wrapText(text, 40);
        for (short[] line : lines) {
            assertTrue(line[2] <= 40);
        }
        assertEquals("seven", new String(text, lines[lines.length - 1][0], lines[lines.length - 1][1] - lines[lines.length - 1][0] + 1));
        // a line's width is that of its own letters, also after a word was carried onto it
        char[] pairs = "ab cd ef gh ij kl".toCharArray();
        lines = font.wrapText(pairs, 40);
        assertEquals(3, lines.length);
        for (short[] line : lines) {
            assertEquals(font.measureText(new String(pairs, line[0], line[1] - line[0] + 1).toCharArray()), line[2]);
        }
        // bottom-aligned lines end at y
        Image image = Image.createImage(60, 40);
        Graphics g = image.getGraphics();
        g.setColor(0x0000FF);
        g.fillRect(0, 0, 60, 40);
        char[] ab = "AB".toCharArray();
        font.drawLinesAt(g, ab, 0, 30, 60, 30, Graphics.LEFT | Graphics.BOTTOM, font.wrapText(ab, 60));
        int[] rgb = new int[60 * 40];
        image.getRGB(rgb, 0, 60, 0, 0, 60, 40);
        int top = 40;
        // Scanning from the last pixel back leaves top at the row of the topmost drawn pixel.
        for (int i = rgb.length - 1; i >= 0; i--) {
            if ((rgb[i] & 0xFFFFFF) != 0x0000FF) {
                top = i / 60;
            }
        }
        assertTrue(top < 30 && top >= 30 - font.lineHeight);
        assertEquals("a\nb\nc", TextUtils.replace("a¬b¬c", "¬", "\n"));
    }

    @Test
    public void i_confirmedDialogAnswersItsOwnKind() throws Exception {
        int[] codes = new int[2];
        // showDialog returns only once answered, so it runs on its own thread while answer presses
        // select for each dialog. Kind 1 returns 1 and kind 0 returns 0.
        Thread asker = new Thread(() -> {
            codes[0] = DialogBox.showDialog("?", midlet.smallFont, 0xC69A3E, 1, menu.iconImage, null);
            codes[1] = DialogBox.showDialog("!", midlet.smallFont, 0xC69A3E, 0, menu.iconImage, null);
        });
        asker.start();
        answer(-5);
        answer(-5);
        asker.join();
        assertArrayEquals(new int[] {1, 0}, codes);
    }

    @Test
    public void z_exitSavesAndCloses() {
        // Deletes the option record first, so its presence proves that exit writes it; exit also
        // ends the game thread.
        GameMIDlet.clearRecordStore("sudokuOption");
        atMenu(0);
        open(3);
        waitFor(() -> !midlet.gameThread.isAlive());
        assertTrue(GameMIDlet.recordStoreExists("sudokuOption"));
    }
}
