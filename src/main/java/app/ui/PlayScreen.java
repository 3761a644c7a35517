package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import z.playw.sudoku.GameMIDlet;

/**
 * One Sudoku round: the board of a level, its clock and its own fixed-step loop. The round is
 * kept in the "sudoku" record store as the level byte, the 81 cell bytes, then the milliseconds
 * played (int).
 */
public final class PlayScreen extends Screen {

    public GameMIDlet midlet;
    public boolean showHints = false;
    public boolean vibrate = false;
    public boolean musicOn = true;
    public int[] musicIds;
    public int level = 0;
    public int[] cells = new int[81];
    public boolean[] givens = new boolean[81];
    public int cursor = 0;
    public int elapsed = 0;
    public boolean paused = false;
    public boolean active = true;
    public boolean running = false;
    public long lastTickTime = 0L;
    /**
     * Each digit key has a group holding only its own digit, so a press gives that digit with
     * nothing to cycle through.
     */
    public TextEntry textInput = new TextEntry("0^1^2^3^4^5^6^7^8^9");

    public PlayScreen(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    public final void reset() {
        this.cursor = 0;
        this.elapsed = 0;
        this.paused = false;
    }

    /**
     * Loads the game's music once; its texts are lines 1 and up of gameGlobal.data, which the
     * midlet already holds as gameData.
     */
    public final void init() {
        // The music is loaded only on the first call; later calls keep the same ids.
        if (this.musicIds == null) {
            this.musicIds = new int[]{SoundPlayer.load("game.mid")};
        }
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * levels.data holds one line of 81 digits a level, 0 for an empty cell.
     */
    private void loadPuzzle(int level) {
        this.level = level;
        TextUtils.loadLines("levels.data");
        for (int i = 0; i < 81; ++i) {
            // The line index is the level number, and each character minus '0' gives 0 to 9; the
            // nonzero cells are the givens.
            this.cells[i] = TextUtils.lines[level].charAt(i) - '0';
            this.givens[i] = this.cells[i] != 0;
        }
    }

    /**
     * The round this one replaces is settled first; the new one is in progress (status 2) and
     * kept at once.
     */
    public final void startAt(int level) {
        // This must run before the new level is set to 2, or the new round's own status would be
        // settled with the old one.
        this.midlet.clearPendingHints();
        this.loadPuzzle(level);
        this.midlet.levelData[level][1] = 2;
        this.midlet.saveProgress();
        this.save();
    }

    public final void loadSaved() {
        try {
            DataInputStream input = GameMIDlet.openRecordStream("sudoku");
            // loadPuzzle sets the givens from levels.data, then the saved bytes overwrite the
            // cells; in the other order the player's digits would be lost.
            this.loadPuzzle(input.read());
            for (int i = 0; i < 81; ++i) {
                this.cells[i] = input.read();
            }
            this.elapsed = input.readInt();
            input.close();
            this.active = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void save() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            // write keeps only the low 8 bits, which holds the level and cell values 0 to 9; the
            // record is 1 + 81 + 4 = 86 bytes.
            output.write(this.level);
            for (int i = 0; i < 81; ++i) {
                output.write(this.cells[i]);
            }
            output.writeInt(this.elapsed);
            GameMIDlet.writeRecordStore("sudoku", byteStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by pauseApp: the clock stops and a running round is kept; the next key goes on.
     */
    public final void pause() {
        if (this.running) {
            this.paused = true;
            this.save();
        }
    }

    /**
     * True when another cell of the same row, column or 3x3 box holds the same digit.
     */
    public final boolean clashes(int index) {
        int value = this.cells[index];
        // An empty cell (0) never clashes; the loop does not even start.
        for (int i = 0; value != 0 && i < 81; ++i) {
            if (i != index && this.cells[i] == value && (i / 9 == index / 9 || i % 9 == index % 9
                    || (i / 27 == index / 27 && i % 9 / 3 == index % 9 / 3))) {
                return true;
            }
        }
        return false;
    }

    public final boolean isSolved() {
        for (int i = 0; i < 81; ++i) {
            if (this.cells[i] == 0 || this.clashes(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The level becomes solved (status 1) with its best time in seconds and the cells the player
     * filled as its points; the kept round is emptied. A total that beats the points last sent
     * leads to the ranking (menu state 15), else to the main menu.
     */
    private void solve() {
        this.active = false;
        // Seconds are truncated, so 1999 ms counts as 1.
        int seconds = this.elapsed / 1000;
        int[] data = this.midlet.levelData[this.level];
        data[1] = 1;
        // 0 stands for no best time kept yet.
        if (data[2] == 0 || seconds < data[2]) {
            data[2] = seconds;
        }
        // Points are counted afresh: a board with 40 givens gives 41.
        data[3] = 0;
        for (int i = 0; i < 81; ++i) {
            if (!this.givens[i]) {
                ++data[3];
            }
        }
        this.midlet.saveProgress();
        // Progress is stored before the kept round is removed; without the record, Continue is no
        // longer listed.
        GameMIDlet.clearRecordStore("sudoku");
        DialogBox.showDialog(new StringBuffer().append(this.midlet.gameData[1]).append(" ").append(formatValue(seconds, true)).toString(), this.midlet.smallFont, 0xC69A3E, 0, null, null);
        this.midlet.menuState = this.midlet.isNewBest() ? 15 : 0;
        this.midlet.state = 1;
        this.running = false;
    }

    private void put(int value) {
        // After a solve the board is inactive, and givens never change.
        if (!this.active || this.givens[this.cursor]) {
            return;
        }
        this.cells[this.cursor] = value;
        if (this.vibrate && this.clashes(this.cursor)) {
            this.midlet.display.vibrate(200);
        }
        // This is checked after every entry, clearing included, so the last digit typed ends the
        // round.
        if (this.isSolved()) {
            this.solve();
        }
    }

    /**
     * Arrows move the cursor, wrapping at the edges; 1..9 write a digit, 0 or clear empties the
     * cell; the left soft key switches the music; back keeps the round and leaves to the menu.
     */
    private void processKeys() {
        // Once the round stops, keys still pending stay in the entry and are not handled here.
        while (this.textInput.hasPending && this.running) {
            char event = this.textInput.next();
            // A key taken in any mode but 0 is used up and ignored.
            if (this.textInput.currentMode != 0) {
                continue;
            }
            // Any key in mode 0 restarts the clock after a pause, even one with no action.
            this.paused = false;
            switch (event) {
                case 3:
                    // From column 0 the cursor moves +8 to column 8 of the same row, so 9 goes to
                    // 17.
                    this.cursor += this.cursor % 9 == 0 ? 8 : -1;
                    break;
                case 4:
                    this.cursor += this.cursor % 9 == 8 ? -8 : 1;
                    break;
                case 5:
                    // +72 mod 81 is one row up and wraps from top to bottom: 4 goes to 76.
                    this.cursor = (this.cursor + 72) % 81;
                    break;
                case 6:
                    // 76 goes to 4, the bottom row wrapping to the top.
                    this.cursor = (this.cursor + 9) % 81;
                    break;
                case 0:
                    this.musicOn = !this.musicOn;
                    if (this.musicOn) {
                        SoundPlayer.getInstance().play(this.musicIds[0]);
                    } else {
                        SoundPlayer.stop(this.musicIds[0]);
                    }
                    this.midlet.saveMusicFlag(this.musicOn);
                    break;
                case 1:
                    // The round is kept before leaving so that Continue brings it back.
                    this.save();
                    this.midlet.menuState = 0;
                    this.midlet.state = 1;
                    this.running = false;
                    break;
                // 9 is the clear key's event and '0' the digit key; both empty the cell.
                case 9:
                case '0':
                    this.put(0);
                    break;
                default:
                    if (event > '0' && event <= '9') {
                        this.put(event - '0');
                    }
            }
        }
    }

    /**
     * The round's loop: keys, then fixed 50 ms ticks that the clock counts while the board is
     * active and not paused, then a repaint; a backlog over 150 ms is dropped.
     */
    public final void finish() {
        this.running = true;
        this.lastTickTime = System.currentTimeMillis();
        while (this.running) {
            long now = System.currentTimeMillis();
            // After a long stall only 150 ms (three ticks) are caught up, so the clock gains at
            // most that.
            if (now - this.lastTickTime > 150L) {
                this.lastTickTime = now - 150L;
            }
            this.processKeys();
            // Being 120 ms behind gives two ticks, and 20 ms is carried to the next pass.
            while (this.lastTickTime + 50L <= now && this.running) {
                this.lastTickTime += 50L;
                // Ticks still pass while paused, so no backlog builds up; only the clock stands
                // still.
                if (this.active && !this.paused) {
                    this.elapsed += 50;
                }
            }
            this.requestRepaint();
            display.serviceRepaints();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
        }
    }

    public final void paint(Graphics g) {
        BitmapFont font = this.midlet.smallFont;
        fillBackground(g, 0x000000);
        this.midlet.drawFrame(g, 0, 0, 128, 128, true);
        // Cells are 10 pixels on an 11 pixel pitch, with one more pixel between the 3x3 boxes.
        for (int i = 0; i < 81; ++i) {
            // Cell 40 (row 4, column 4) is drawn at x = 13 + 44 + 1 = 58, y = 5 + 44 + 1 = 50.
            int x = 13 + i % 9 * 11 + i % 9 / 3;
            int y = 5 + i / 9 * 11 + i / 27;
            int color = this.givens[i] ? 0x866728 : 0x3A2A10;
            // Blue for the cursor is set after the red, so it shows even on a clashing cell.
            if ((this.showHints || this.midlet.forceHints) && this.clashes(i)) {
                color = 0xCC0000;
            }
            if (i == this.cursor) {
                color = 0x0066CC;
            }
            GameMIDlet.drawBeveledRect(g, x, y, 10, 10, color, 1);
            if (this.cells[i] != 0) {
                font.drawString(g, String.valueOf(CharResolver.charAt(this.cells[i])), x + 5, y, Graphics.HCENTER | Graphics.TOP);
            }
        }
        font.drawString(g, this.midlet.gameData[this.musicOn ? 2 : 3], 6, 110, Graphics.LEFT | Graphics.TOP);
        font.drawString(g, formatValue(this.elapsed / 1000, true), 122, 110, Graphics.RIGHT | Graphics.TOP);
        // The whole 128 by 128 screen is set as the clip again for what draws next.
        g.setClip(0, 0, 128, 128);
    }

    public final void onKeyPress(int keyCode) {
        this.textInput.press(keyCode);
    }

    public final void onKeyRelease(int keyCode) {
        this.textInput.release(keyCode);
    }

    /**
     * A time in seconds as "m:ss", or "h:mm:ss" with hours.
     */
    public static String formatValue(int value, boolean hours) {
        StringBuffer text = new StringBuffer();
        // 3665 with hours gives "1:01:05"; without hours the minutes are not capped, so it gives
        // "61:05".
        int minutes = value / 60;
        if (hours) {
            text.append(minutes / 60).append(':');
            minutes %= 60;
            if (minutes < 10) {
                text.append('0');
            }
        }
        text.append(minutes).append(':');
        if (value % 60 < 10) {
            text.append('0');
        }
        return text.append(value % 60).toString();
    }
}
