/*
 * Plays level 0 in the real MIDlet by key presses through Phone, then checks the board rules, the
 * kept round and time formatting directly on fresh PlayScreens. Tests run in name order and build
 * on each other: a_ starts the round that b_ to f_ keep playing, f_ solves it so g_ and h_ start
 * from a solved level 0, and the static cell indices found in a_ are used later.
 */
package app.ui;

import static app.ui.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.sudoku.GameMIDlet;

/** Sudoku rounds in the real MIDlet, offline. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    static GameScreen menu;
    /**
     * The first non-given cell and the first given cell of level 0, both found in a_ and used by
     * b_, c_ and d_.
     */
    static int empty;
    static int given;

    @BeforeClass
    public static void startGame() throws Exception {
        start("");
        menu = midlet.gameScreen;
    }

    /**
     * Reads one screen pixel of the cell at the position PlayScreen.paint draws it, one pixel
     * right and five down. Cell 40 gives x 58 and y 50, so it reads pixel (59, 55). Returns true
     * when that pixel is the clash red.
     */
    static boolean marked(int cell) {
        int x = 13 + cell % 9 * 11 + cell % 9 / 3;
        int y = 5 + cell / 9 * 11 + cell / 27;
        sleep(50);
        int[] pixel = new int[1];
        Screen.display.screenBuffer.image.getRGB(pixel, 0, 1, x + 1, y + 5, 1, 1);
        return (pixel[0] & 0xFFFFFF) == 0xCC0000;
    }

    @Test
    public void a_newGameShowsTheLevelsBoard() {
        open(0);
        atMenu(1);
        key(-5);
        PlayScreen play = round();
        TextUtils.loadLines("levels.data");
        for (int cell = 0; cell < 81; cell++) {
            assertEquals(TextUtils.lines[0].charAt(cell) - '0', play.cells[cell]);
        }
        assertEquals(2, midlet.levelData[0][1]);
        assertEquals(1, midlet.gamesPlayed);
        while (play.givens[empty]) {
            empty++;
        }
        while (!play.givens[given]) {
            given++;
        }
    }

    @Test
    public void b_digitsGoInAndOutGivensStay() {
        PlayScreen play = round();
        moveTo(play, empty);
        key('4');
        assertEquals(4, play.cells[empty]);
        key('0');
        assertEquals(0, play.cells[empty]);
        // Clear (-8) reaches put as event 9 and empties the cell.
        key('7', -8);
        assertEquals(0, play.cells[empty]);
        int value = play.cells[given];
        moveTo(play, given);
        // Types a digit other than the given's own, then 0; put ignores both on a given cell.
        key(value == 9 ? '1' : '9', '0');
        assertEquals(value, play.cells[given]);
    }

    @Test
    public void c_leaveThenContinueBringsTheRoundBack() {
        PlayScreen play = round();
        moveTo(play, empty);
        // Uses the solution's digit, so the cell is already right when f_ types the rest.
        key(SOLUTION.charAt(empty));
        sleep(1200);
        key(-7);
        atMenu(0);
        int[] cells = play.cells.clone();
        int elapsed = play.elapsed;
        assertTrue(elapsed >= 1000);
        open(1);
        round();
        assertArrayEquals(cells, play.cells);
        assertTrue(play.elapsed >= elapsed && play.elapsed < elapsed + 1000);
    }

    @Test
    public void d_clashMarkedOnlyWithHints() {
        assertEquals(1, GameMIDlet.difficulty);
        PlayScreen play = round();
        // the given's digit again in its row
        int clash = given / 9 * 9;
        while (play.givens[clash]) {
            clash++;
        }
        moveTo(play, clash);
        // The given's digit in the first free cell of its row makes the given clash, yet without
        // hints nothing turns red.
        key('0' + play.cells[given]);
        assertTrue(play.clashes(given));
        assertFalse(marked(given));
        key(-7);
        atMenu(0);
        open(2);
        atMenu(2);
        open(16);
        atMenu(3);
        key(-3, -5);
        atMenu(2);
        key(-7);
        atMenu(0);
        open(1);
        round();
        assertTrue(play.showHints);
        // The cursor's blue would cover the red, so the cursor is moved off the given first.
        moveTo(play, clash);
        assertTrue(marked(given));
        key(-8);
        assertFalse(marked(given));
    }

    @Test
    public void e_musicSwitchedOffHolds() {
        PlayScreen play = round();
        assertTrue(play.musicOn);
        key(-6);
        assertFalse(play.musicOn);
        GameMIDlet.musicOn = true;
        midlet.loadSettings();
        assertFalse(GameMIDlet.musicOn);
    }

    @Test
    public void f_solutionSolvesTheLevel() {
        PlayScreen play = round();
        solve(play, 0);
        String message = answer(-5);
        atMenu(0);
        int seconds = play.elapsed / 1000;
        assertTrue(seconds >= 1);
        assertEquals(midlet.gameData[1] + " " + PlayScreen.formatValue(seconds, true), message);
        // Holds difficulty-table value 0, status 1 (solved), the best time, and 41 filled cells:
        // 81 less the 40 givens.
        assertArrayEquals(new int[] {0, 1, seconds, 81 - 40}, midlet.levelData[0]);
        assertFalse(GameMIDlet.recordStoreExists("sudoku"));
        assertEquals(3, menu.menuItems.length);
    }

    @Test
    public void g_slowerSolveKeepsTheBestTime() {
        int best = midlet.levelData[0][2];
        open(0);
        atMenu(1);
        assertEquals(1, menu.levelIndex);
        key(-3, -5);
        PlayScreen play = round();
        // Waiting the best time plus 1.1 s before the last digit makes this solve slower than the
        // best.
        solve(play, best * 1000 + 1100);
        answer(-5);
        atMenu(0);
        assertTrue(play.elapsed / 1000 > best);
        assertEquals(best, midlet.levelData[0][2]);
        assertEquals(1, midlet.levelData[0][1]);
    }

    @Test
    public void h_replacedRoundIsSettled() {
        open(0);
        atMenu(1);
        key(-5);
        round();
        assertEquals(2, midlet.levelData[1][1]);
        key(-7);
        atMenu(0);
        open(0);
        atMenu(1);
        assertEquals(1, menu.levelIndex);
        key(-3, -5);
        answer(-5);
        round();
        assertEquals(0, midlet.levelData[1][1]);
        assertEquals(2, midlet.levelData[0][1]);
        // Level 0 was solved in f_ and g_, so clearPendingHints sets its in-progress mark back to
        // 1. The never-solved level 1 dropped to 0 instead.
        midlet.levelData[0][1] = 2;
        midlet.clearPendingHints();
        assertEquals(1, midlet.levelData[0][1]);
    }

    @Test
    public void i_clashesInRowColumnAndBox() {
        // Checks centre cell 40 (row 4, column 4) against cell 44 of its row, 4 of its column and
        // 30 of its box, and against 28, which shares none of them.
        PlayScreen play = new PlayScreen(midlet);
        play.cells[40] = 5;
        assertFalse(play.clashes(40));
        play.cells[44] = 5;
        assertTrue(play.clashes(40));
        play.cells[44] = 0;
        play.cells[4] = 5;
        assertTrue(play.clashes(40));
        play.cells[4] = 0;
        play.cells[30] = 5;
        assertTrue(play.clashes(40));
        play.cells[30] = 0;
        play.cells[28] = 5;
        assertFalse(play.clashes(40));
    }

    @Test
    public void j_solvedOnlyWhenFullWithoutClash() {
        PlayScreen play = new PlayScreen(midlet);
        for (int cell = 0; cell < 81; cell++) {
            play.cells[cell] = SOLUTION.charAt(cell) - '0';
        }
        assertTrue(play.isSolved());
        play.cells[80] = 0;
        assertFalse(play.isSolved());
        play.cells[80] = play.cells[79];
        assertFalse(play.isSolved());
    }

    @Test
    public void k_keptRoundReadsBackAsWritten() {
        PlayScreen play = new PlayScreen(midlet);
        play.startAt(7);
        play.cells[0] = 9;
        play.elapsed = 123456;
        play.save();
        PlayScreen kept = new PlayScreen(midlet);
        kept.loadSaved();
        assertEquals(7, kept.level);
        assertArrayEquals(play.cells, kept.cells);
        assertArrayEquals(play.givens, kept.givens);
        assertEquals(123456, kept.elapsed);
        assertEquals("0:07", PlayScreen.formatValue(7, false));
        assertEquals("1:01:05", PlayScreen.formatValue(3665, true));
    }
}
