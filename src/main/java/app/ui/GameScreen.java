/*
 * Runs the menu front end on a 128 by 128 screen. runLoop takes key events from the shared
 * TextEntry through processKeys, advances fixed 50 ms ticks through tick, and repaints each frame,
 * while paint draws one view per value of screenState. processKeys, tick, paint and the network
 * methods all read and write the integer screenState. processKeys, enterState and handleResponse
 * rebuild menuItems with buildMenu when they change screenState. uploadEntry, uploadResults,
 * fetchRanking and requestPlayerName each run a GameConfig request on its own thread behind a
 * waiting dialog and then branch on its status, with handleResponse handling every non-zero
 * status; readRanking fills the entry arrays that paintResults draws. loadAssets must run before
 * any painting or key handling, because the font, strings and images are null until then.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.sudoku.GameMIDlet;

/*===========================================================================
 * Class     : GameScreen
 * Purpose   : Main menu controller game view. Manages a numbered set of
 *             states (menu, options, level selection, ranking, etc.) with
 *             keyboard handling, scrolling text pages, network calls to
 *             submit and fetch scores, and animated cursors.
 * Functional: Provides input handling (via TextEntry), background art,
 *             vibration and music toggles, submitting scores to an online
 *             server and displaying rankings. Renders UI elements
 *             (menus, panels, arrows, text input).
 *===========================================================================*/
public final class GameScreen
extends Screen{
    /**
     * Owning midlet, whose settings, progress counters, levelData rows, alias and highScores
     * strings this screen reads and changes; saveSettings and saveProgress persist the changes.
     */
    public GameMIDlet midlet;
    /**
     * Two static text buffers shown by state 16. Key 48 switches between them through showPrimary,
     * and each switch re-wraps the chosen buffer.
     */
    public static StringBuffer primaryText;
    public static StringBuffer secondaryText;
    /**
     * Keeps runLoop going; menu choices clear it to hand control back after setting midlet.state,
     * and Exit clears midlet.running as well.
     */
    public boolean running;
    /**
     * Static count of milliseconds already consumed as 50 ms ticks since lastTickTime; prepare
     * resets it to zero, and runLoop compares it with elapsed time to decide how many ticks to
     * run.
     */
    public static long tickAccumulator;
    /**
     * Start of the tick clock, set by prepare; runLoop moves it forward when it drops a backlog,
     * so elapsed minus tickAccumulator never exceeds 150 ms.
     */
    public long lastTickTime;
    /**
     * Shared static key queue and text buffer; onKeyPress and onKeyRelease feed it, processKeys
     * drains it, and name entry composes into its text field.
     */
    public static TextEntry textInput;
    /**
     * Left x of the scrolling text panels; the panel width is derived as 128 minus twice this
     * value, so 13 gives a 102-pixel panel.
     */
    public int panelX;
    /**
     * Labels of the current list, built by buildMenu. processKeys recognises a choice by comparing
     * the label text with entries of strings, not by index, because the rows present depend on
     * record store and online flags. It is null for states without a list.
     */
    public String[] menuItems;
    /**
     * Highlighted row in menuItems. In state 3 it is also the difficulty being previewed, so
     * strings[25 + selectedIndex] holds its description.
     */
    public int selectedIndex;
    /**
     * Level shown in the picker and the stats view, kept in 0..19 by wrap-around on left and right
     * keys; levelData must therefore have at least 20 rows.
     */
    public int levelIndex;
    /**
     * Index of the first wrapped line drawn in a text panel, clamped so the last line stays
     * reachable but never below zero.
     */
    public int scrollOffset;
    /**
     * True when the player chose to continue a stored game and false for a new one; it is set
     * alongside midlet.state = 2 before the loop stops.
     */
    public boolean resumeRequested;
    /**
     * Current view. 0 is the main list, 1 the level picker, 2 the settings list, 3 the difficulty
     * picker, 5 a two-item list leading to text pages 6 and 7, 9 the version page, 10 totals, 12
     * name entry, 13 the online list, 15 the ranking table and 16 the text-buffer view.
     */
    public int screenState;
    /**
     * True while textInput is composing typed characters into its buffer on the name field; moving
     * off the field or confirming commits the buffer into enteredName.
     */
    public boolean editing;
    /**
     * Line breaks from font.wrapText for the text a panel shows. paintTextPanel hands them to
     * drawLineRange together with the text, so they must be recomputed from exactly that text
     * whenever it changes.
     */
    public short[][] wrappedLines;
    /**
     * Number of wrapped lines that fit in the current panel, computed as available height divided
     * by line height plus gap; for example 55 / (8 + 3) gives 5.
     */
    public int visibleLines;
    /**
     * Key sequences typed in the list states. Completing A toggles midlet.traceEnabled, which
     * enables the key-48 jump to state 16, and completing B toggles midlet.forceHints.
     */
    public static final char[] cheatSequenceA;
    public static final char[] cheatSequenceB;
    /**
     * Number of leading characters of each sequence matched so far; any key that does not match
     * the next expected character sets the count back to zero.
     */
    public int cheatProgressA;
    public int cheatProgressB;
    /**
     * Source rectangles in arrowImage, each {x, y, width, height}. Drawing clips to width by
     * height at the target and offsets the image by minus x and minus y. Row 0 is drawn left of a
     * label, row 1 right of it, row 3 above a panel and row 2 below it.
     */
    public static final int[][] imageRects;
    /**
     * Handle returned by SoundPlayer.load for the menu music; it is played on loop start, replayed
     * every 65 s and stopped when music is switched off.
     */
    public int musicId;
    public BitmapFont font;
    public String[] strings;
    public Image backgroundImage;
    public Image arrowImage;
    public Image iconImage;
    /**
     * Level found by findNextLevel when the picker opens; the new-game confirmation text shows
     * this value plus one.
     */
    public int selectedLevel;
    /**
     * Name committed from the entry field and sent by uploadEntry; handleResponse may replace it
     * with a server suggestion or clear it. It must be at least 3 characters long before an upload
     * is tried.
     */
    public String enteredName;
    /**
     * Selects primaryText when true and secondaryText when false, both in processKeys and in
     * paintTextPanel for text index 100.
     */
    private boolean showPrimary;
    /**
     * Time the current state was entered or the music last restarted; replayMusicIfDue restarts
     * the track once 65 s have passed since then.
     */
    public long menuTimer;
    /**
     * Pixel scroll of the ranking table, moved in steps of 4 and kept between 0 and contentHeight
     * minus 66.
     */
    public int scrollY;
    /**
     * Pixel height of all ranking rows, set by readRanking; scrollable is true when it exceeds 58.
     */
    public int contentHeight;
    public boolean scrollable;
    /**
     * Grows by 100 each tick in state 12. The caret is drawn while (blinkTick >> 10) is even, so
     * it switches roughly every 10 ticks, about half a second.
     */
    public int blinkTick;
    /**
     * Row selected in name entry: 0 for the text field, 1 for the confirm line below it; up and
     * down keys flip between them.
     */
    public int nameCursor;
    /**
     * Arrow animation counter, raised by 100 per tick and reset after its value shifted right by
     * 10 passes 3. The arrows therefore shift outward by 0 to 3 pixels over a cycle of 41 ticks.
     */
    public int animFrame;
    /**
     * First int of a ranking reply. paintResults highlights the row whose number equals it, shows
     * it on the separate trailing row when above 5, and treats 0 as a reply in which the player's
     * own row must be added locally.
     */
    public int entryCount;
    /**
     * Ranking lines that fit in one panel page, used by readRanking to size the scroll handle.
     */
    public int pageCount;
    /**
     * Number of ranking rows the reply carries; each entry array has this length, plus one extra
     * slot when entryCount is 0.
     */
    public byte entryRowCount;
    public String[] entryCodes;
    public String[] entryNames;
    public int[] entryScores;
    public long[] entryTimes;
    public int[] entryMoves;
    /**
     * Scroll bar track height and handle height in pixels. The handle moves one barScale step per
     * whole line scrolled.
     */
    public int barHeight;
    public int barScale;

    /**
     * Only sets defaults and the midlet reference; fonts, strings and images stay null until
     * loadAssets runs.
     */
    public GameScreen(GameMIDlet midlet) {
        this.running = false;
        this.lastTickTime = 0L;
        this.panelX = 13;
        this.selectedIndex = 0;
        this.levelIndex = 0;
        this.scrollOffset = 0;
        this.resumeRequested = false;
        this.screenState = 0;
        this.editing = false;
        this.visibleLines = 0;
        this.cheatProgressA = 0;
        this.cheatProgressB = 0;
        this.musicId = 0;
        this.selectedLevel = 0;
        this.enteredName = "";
        this.showPrimary = true;
        this.menuTimer = 0L;
        this.scrollY = 0;
        this.contentHeight = 0;
        this.scrollable = false;
        this.blinkTick = 0;
        this.nameCursor = 0;
        this.animFrame = 0;
        this.entryCount = 0;
        this.pageCount = 0;
        this.entryRowCount = 0;
        this.barHeight = 0;
        this.barScale = 0;
        this.midlet = midlet;
    }

    /**
     * Resets list, scroll and animation fields, records the entry time for the music timer and
     * switches to newState. State 15 first makes sure a player name exists and then uploads
     * results, and every path ends by rebuilding menuItems for whatever state was reached.
     */
    public final void enterState(int newState) {
        this.selectedIndex = 0;
        this.levelIndex = 0;
        this.animFrame = 0;
        this.scrollOffset = 0;
        this.resumeRequested = false;
        this.visibleLines = 0;
        this.selectedIndex = 0;
        this.levelIndex = 0;
        this.screenState = newState;
        this.menuTimer = System.currentTimeMillis();
        if (newState == 15) {
            // An empty alias means no name is stored yet, so the server is asked for one;
            // requestPlayerName returns the empty string when the request succeeds and null when
            // it fails or is abandoned.
            if (this.midlet.alias.equals("")) {
                this.midlet.alias = this.requestPlayerName();
            }
            boolean cancelled = false;
            if (this.midlet.alias == null) {
                this.midlet.alias = "";
                cancelled = true;
            }
            // Settings are saved even after a cancel, so the alias reset to an empty string is
            // persisted.
            this.midlet.saveSettings();
            if (!cancelled) {
                if (!this.midlet.alias.equals("")) {
                    // uploadResults moves to state 15 through readRanking on success, and to state
                    // 0 or another state chosen by handleResponse otherwise.
                    this.uploadResults();
                } else {
                    // Asks whether to enter a player name
                    int choice = DialogBox.showDialog(this.midlet.highScores[1], this.font, 0xC69A3E, 1, this.iconImage, null);
                    if (choice == 1) {
                        this.screenState = 12;
                        this.nameCursor = 0;
                        this.editing = true;
                        textInput.setComposing(true);
                        textInput.text.append(this.midlet.alias);
                    } else {
                        this.screenState = 0;
                    }
                }
            } else if (this.screenState != 12) {
                // A refusal drops back to the main menu; name entry set by the server's answer
                // stays.
                this.screenState = 0;
            }
        }
        // buildMenu returns null for states such as 12 or 15 that draw no list, which is harmless
        // because their paint and key code never read menuItems.
        this.menuItems = this.buildMenu(this.screenState);
    }

    /**
     * Loads the menu background, arrow and icon sheets, the decoded menu strings, the small font
     * and the menu music, while a MenuBar built from midlet data and holding the background image
     * runs until loading ends. Exceptions are only printed, so any field not yet loaded stays
     * null.
     */
    public final void loadAssets() {
        try {
            MenuBar menuBar = new MenuBar(this, 8, 108, this.midlet.gameData[0], this.midlet.smallFont);
            long start = System.currentTimeMillis();
            // The background is loaded into the MenuBar before the other images are preloaded, and
            // the same Image is later kept as backgroundImage.
            menuBar.image = ImageCache.getInstance().loadImage("menubg.png");
            String[] assets = new String[]{"menubg.png", "iconos.png", "bArrow.png"};
            ImageCache.getInstance().preload(assets);
            TextUtils.loadLines("menuTexts.data");
            this.strings = TextUtils.lines;
            GameMIDlet.decodeLines(this.strings);
            this.font = this.midlet.smallFont;
            this.backgroundImage = menuBar.image;
            // Each image is kept in a field of this screen and its cache entry is then evicted, so
            // the cache holds none of the three names once loading ends.
            ImageCache.getInstance().evict("menubg.png");
            this.arrowImage = ImageCache.getInstance().loadImage("bArrow.png");
            ImageCache.getInstance().evict("bArrow.png");
            this.iconImage = ImageCache.getInstance().loadImage("iconos.png");
            ImageCache.getInstance().evict("iconos.png");
            SoundPlayer.getInstance();
            this.musicId = SoundPlayer.load("menu.mid");
            // Busy-waits until at least 2500 ms have passed since loading began, so the MenuBar
            // stays up for that long even when loading is quick.
            while (System.currentTimeMillis() - start < 2500L) {
                // Keep waiting until delay is reached
            }
            menuBar.stop();
            System.gc();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Picks the level the picker opens on: the first row whose status is 2, which the picker
     * treats as resumable, else the first with status 0, else level 0. For statuses {1,1,2,0} it
     * returns 2, for {1,0,1} it returns 1, and when every status is 1 it returns 0.
     */
    private int findNextLevel() {
        int i = 0;
        while (i < this.midlet.levelData.length && this.midlet.levelData[i][1] != 2) {
            ++i;
        }
        if (i >= this.midlet.levelData.length) {
            i = 0;
            while (i < this.midlet.levelData.length && this.midlet.levelData[i][1] != 0) {
                ++i;
            }
            if (i >= this.midlet.levelData.length) {
                i = 0;
            }
        }
        return i;
    }

    /**
     * Drains all queued key events and acts on them only while textInput is in mode 0. Event
     * values 48 to 57 are the digit characters 0 to 9, so 50, 56, 52, 54 and 53 are keys 2, 8, 4,
     * 6 and 5 acting as up, down, left, right and select. Codes 0 to 9 are other keys reported by
     * TextEntry, where 1 is back.
     */
    private final void processKeys() {
        while (textInput.hasPending) {
            char event = textInput.next();
            if (textInput.currentMode == 0) {
                // Key 48 jumps from any state to the text view 16, but only while
                // midlet.traceEnabled is set. The return leaves any remaining events queued for the
                // next frame.
                if (this.screenState != 16 && event == 48 && this.midlet.traceEnabled) {
                    this.screenState = 16;
                    // The wrap width of 88 matches the text used by paintTextPanel for index 100,
                    // which picks the same buffer through showPrimary.
                    this.wrappedLines = this.font.wrapText((this.showPrimary ? primaryText : secondaryText).toString().toCharArray(), 88);
                    this.visibleLines = 55 / (this.font.lineHeight + this.font.lineGap);
                    return;
                }
                switch (this.screenState) {
                    case 0: 
                    case 2: 
                    case 5: 
                    case 13: {
                        // Typing either key sequence toggles a flag in the midlet
                        if (event == cheatSequenceA[this.cheatProgressA]) {
                            ++this.cheatProgressA;
                            if (this.cheatProgressA >= cheatSequenceA.length) {
                                this.midlet.traceEnabled = !this.midlet.traceEnabled;
                                this.cheatProgressA = 0;
                            }
                        } else {
                            this.cheatProgressA = 0;
                        }
                        if (event == cheatSequenceB[this.cheatProgressB]) {
                            ++this.cheatProgressB;
                            if (this.cheatProgressB >= cheatSequenceB.length) {
                                this.midlet.forceHints = !this.midlet.forceHints;
                                this.cheatProgressB = 0;
                            }
                        } else {
                            this.cheatProgressB = 0;
                        }
                        switch (event) {
                            case 5: 
                            case 50: {
                                --this.selectedIndex;
                                // Moving up from row 0 wraps to the last row and moving down from
                                // the last row wraps to 0, so a three-row list cycles 0, 2, 1, 0
                                // on repeated up presses.
                                if (this.selectedIndex >= 0) break;
                                this.selectedIndex = this.menuItems.length - 1;
                                break;
                            }
                            case 6: 
                            case 56: {
                                ++this.selectedIndex;
                                if (this.selectedIndex < this.menuItems.length) break;
                                this.selectedIndex = 0;
                                break;
                            }
                            // Back returns from the settings list and the online list to the main
                            // list and from the state-5 list to settings; in state 0 it only
                            // resets the row and rebuilds the same list.
                            case 1: {
                                this.selectedIndex = 0;
                                if (this.screenState == 2) {
                                    this.screenState = 0;
                                } else if (this.screenState == 5) {
                                    this.screenState = 2;
                                } else if (this.screenState == 13) {
                                    this.screenState = 0;
                                }
                                this.menuItems = this.buildMenu(this.screenState);
                                break;
                            }
                            case 0: 
                            case 2: 
                            case 53: {
                                if (this.screenState == 5) {
                                    // Each choice in state 5 pairs a text page with a string:
                                    // state 7 shows strings[32] and state 6 shows strings[31].
                                    // paint uses the same indexes, so both sides must change
                                    // together.
                                    if (this.menuItems[this.selectedIndex].equals(this.strings[29])) {
                                        this.screenState = 7;
                                        this.wrappedLines = this.font.wrapText(this.strings[32].toCharArray(), 98);
                                        this.visibleLines = 55 / (this.font.lineHeight + this.font.lineGap);
                                        this.scrollOffset = 0;
                                    } else if (this.menuItems[this.selectedIndex].equals(this.strings[30])) {
                                        this.screenState = 6;
                                        this.wrappedLines = this.font.wrapText(this.strings[31].toCharArray(), 98);
                                        this.visibleLines = 55 / (this.font.lineHeight + this.font.lineGap);
                                        this.scrollOffset = 0;
                                    }
                                } else if (this.screenState == 13) {
                                    if (this.menuItems[this.selectedIndex].equals(this.strings[42])) {
                                        // countSolved refreshes gamesWon and filledCells from
                                        // saved progress before the totals view draws them;
                                        // menuItems keeps the online list, so back from state 10
                                        // needs no rebuild.
                                        this.countSolved();
                                        this.screenState = 10;
                                    } else if (this.menuItems[this.selectedIndex].equals(this.strings[41])) {
                                        this.fetchRanking();
                                    } else if (this.menuItems[this.selectedIndex].equals(this.strings[44])) {
                                        this.uploadResults();
                                    }
                                } else if (this.screenState == 2) {
                                    if (this.menuItems[this.selectedIndex].equals(this.strings[16])) {
                                        // The difficulty picker opens on the stored difficulty.
                                        // Its visible line count uses the same panel top as
                                        // paintOptions: with lineHeight 8, the top is 60 - 25 + 8
                                        // + 15 = 58 and the panel ends at 112, leaving 54 pixels
                                        // for lines.
                                        this.selectedIndex = GameMIDlet.difficulty;
                                        this.scrollOffset = 0;
                                        int optionsStartY = (128 - this.font.lineHeight >> 1) - 25 + this.font.lineHeight + 15;
                                        this.visibleLines = (112 - optionsStartY) / (this.font.lineHeight + this.font.lineGap);
                                        this.screenState = 3;
                                        this.animFrame = 0;
                                        this.menuItems = this.buildMenu(3);
                                        this.wrappedLines = this.font.wrapText(this.strings[25 + this.selectedIndex].toCharArray(), 98);
                                    } else if (this.menuItems[this.selectedIndex].equals(this.strings[15])) {
                                        // Vibration is toggled and saved at once, and strings[40]
                                        // is shown as a notice; the settings list then draws the
                                        // new on or off suffix on its next paint.
                                        GameMIDlet.vibrateOn = !GameMIDlet.vibrateOn;
                                        this.midlet.saveSettings();
                                        DialogBox.showDialog(this.strings[40], this.font, 0xC69A3E, 0, this.iconImage, null);
                                    } else if (this.menuItems[this.selectedIndex].equals(this.strings[17])) {
                                        GameMIDlet.musicOn = !GameMIDlet.musicOn;
                                        if (GameMIDlet.musicOn) {
                                            // Music starts or stops immediately, and the toggle is
                                            // saved so it survives a restart.
                                            SoundPlayer.getInstance().play(this.musicId);
                                        } else {
                                            SoundPlayer.getInstance();
                                            SoundPlayer.stop(this.musicId);
                                        }
                                        this.midlet.saveSettings();
                                    } else if (this.menuItems[this.selectedIndex].equals(this.strings[20])) {
                                        this.screenState = 9;
                                        // This text must equal what paintTextPanel builds for
                                        // index 34, strings[34] plus the version and strings[35],
                                        // because the wrapped lines are drawn against that rebuilt
                                        // string.
                                        this.wrappedLines = this.font.wrapText(new StringBuffer().append(this.strings[34]).append("\n\n V. ").append(GameMIDlet.version).append("\n").append(this.strings[35]).toString().toCharArray(), 88);
                                        this.visibleLines = 55 / (this.font.lineHeight + this.font.lineGap);
                                        this.scrollOffset = 0;
                                    } else if (this.menuItems[this.selectedIndex].equals(this.strings[22])) {
                                        this.selectedIndex = 0;
                                        this.screenState = 5;
                                        this.menuItems = this.buildMenu(5);
                                    }
                                } else if (this.screenState == 0) {
                                    if (this.menuItems[this.selectedIndex].equals(this.strings[0])) {
                                        // Starting a game opens the picker on the level from
                                        // findNextLevel and keeps that number in selectedLevel for
                                        // the confirmation text.
                                        this.selectedLevel = this.findNextLevel();
                                        this.levelIndex = this.selectedLevel;
                                        this.animFrame = 0;
                                        this.screenState = 1;
                                    } else if (this.menuItems[this.selectedIndex].equals(this.strings[1])) {
                                        // Continue sets the midlet's state to 2 and stops this
                                        // loop with resumeRequested set, leaving the midlet to run
                                        // the game.
                                        this.midlet.state = 2;
                                        this.resumeRequested = true;
                                        this.running = false;
                                    } else if (this.menuItems[this.selectedIndex].equals(this.strings[2])) {
                                        this.selectedIndex = 0;
                                        this.screenState = 2;
                                        this.menuItems = this.buildMenu(2);
                                    } else if (this.menuItems[this.selectedIndex].equals(this.strings[3])) {
                                        // Exit saves settings and clears both this loop's flag and
                                        // the midlet's flag.
                                        this.midlet.saveSettings();
                                        this.running = false;
                                        this.midlet.running = false;
                                    } else if (this.menuItems[this.selectedIndex].equals(this.strings[21])) {
                                        int choice;
                                        this.selectedIndex = 0;
                                        // Without a stored alias, the player is first asked
                                        // whether to register. A name from the server then either
                                        // offers to upload unsent progress or, when empty, offers
                                        // the manual name entry in state 12.
                                        if (this.midlet.alias.equals("")) {
                                            choice = DialogBox.showDialog(this.midlet.highScores[2], this.font, 0xC69A3E, 1, this.iconImage, null);
                                            if (choice == 1) {
                                                this.midlet.alias = this.requestPlayerName();
                                                boolean cancelled = false;
                                                if (this.midlet.alias == null) {
                                                    this.midlet.alias = "";
                                                    cancelled = true;
                                                }
                                                this.midlet.saveSettings();
                                                if (!cancelled) {
                                                    if (!this.midlet.alias.equals("")) {
                                                        // filledCells above bestFilled means progress has
                                                        // not been sent; bestFilled is set to filledCells
                                                        // only after a successful upload. When the two are
                                                        // equal on this path, nothing else happens and the
                                                        // main list stays.
                                                        if (this.midlet.filledCells > this.midlet.bestFilled) {
                                                            choice = DialogBox.showDialog(this.midlet.highScores[3], this.font, 0xC69A3E, 1, this.iconImage, null);
                                                            if (choice == 1) {
                                                                this.uploadResults();
                                                            } else {
                                                                this.screenState = 13;
                                                                this.menuItems = this.buildMenu(this.screenState);
                                                            }
                                                        }
                                                    } else {
                                                        choice = DialogBox.showDialog(this.midlet.highScores[1], this.font, 0xC69A3E, 1, this.iconImage, null);
                                                        if (choice == 1) {
                                                            this.screenState = 12;
                                                            this.nameCursor = 0;
                                                            this.editing = true;
                                                            textInput.setComposing(true);
                                                            textInput.text.append(this.midlet.alias);
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (this.midlet.filledCells > this.midlet.bestFilled) {
                                            choice = DialogBox.showDialog(this.midlet.highScores[3], this.font, 0xC69A3E, 1, this.iconImage, null);
                                            if (choice == 1) {
                                                this.uploadResults();
                                            } else {
                                                this.screenState = 13;
                                                this.menuItems = this.buildMenu(this.screenState);
                                            }
                                        } else {
                                            this.screenState = 13;
                                            this.menuItems = this.buildMenu(this.screenState);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 1: 
                    case 10: {
                        switch (event) {
                            case 3: 
                            case 52: {
                                // The level number wraps within 0..19, so left on level 0 shows
                                // level 19 and right on 19 shows level 0.
                                --this.levelIndex;
                                if (this.levelIndex >= 0) break;
                                this.levelIndex = 19;
                                break;
                            }
                            case 4: 
                            case 54: {
                                ++this.levelIndex;
                                if (this.levelIndex < 20) break;
                                this.levelIndex = 0;
                                break;
                            }
                            case 1: {
                                // Back from the picker returns to the main list, and back from the
                                // totals view returns to the online list; in both cases menuItems
                                // still holds that list from before.
                                if (this.screenState == 1) {
                                    this.selectedIndex = 0;
                                    this.screenState = 0;
                                    break;
                                }
                                this.selectedIndex = 0;
                                this.screenState = 13;
                                break;
                            }
                            case 0: 
                            case 2: 
                            case 53: {
                                // Select acts only in the picker; in the totals view it does
                                // nothing.
                                if (this.screenState != 10) {
                                    // When the sudoku record store exists, a level with status 2
                                    // offers to resume the stored game, and any other level asks
                                    // for confirmation before starting fresh. Without the store
                                    // the level starts at once, still counting a game played.
                                    if (GameMIDlet.recordStoreExists("sudoku")) {
                                        int choice;
                                        if (this.midlet.levelData[this.levelIndex][1] == 2) {
                                            choice = DialogBox.showDialog(this.strings[33], this.font, 0xC69A3E, 1, this.iconImage, null);
                                            if (choice == 1) {
                                                this.midlet.state = 2;
                                                this.running = false;
                                                this.resumeRequested = true;
                                            }
                                            break;
                                        }
                                        choice = DialogBox.showDialog(new StringBuffer().append(this.strings[27]).append(" ").append(this.selectedLevel + 1).append(")").append(" ").append(this.strings[28]).toString(), this.font, 0xC69A3E, 1, this.iconImage, null);
                                        if (choice == 1) {
                                            this.midlet.state = 2;
                                            this.running = false;
                                            this.resumeRequested = false;
                                            ++this.midlet.gamesPlayed;
                                            this.midlet.saveProgress();
                                        }
                                        break;
                                    }
                                    ++this.midlet.gamesPlayed;
                                    this.midlet.saveProgress();
                                    this.midlet.state = 2;
                                    this.running = false;
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        switch (event) {
                            case 5: 
                            case 50: {
                                --this.scrollOffset;
                                if (this.scrollOffset >= 0) break;
                                this.scrollOffset = 0;
                                break;
                            }
                            case 6: 
                            case 56: {
                                ++this.scrollOffset;
                                // The furthest scroll is wrappedLines.length + 1 - visibleLines: 7
                                // lines with 5 visible stop at offset 3. When fewer lines exist
                                // than fit, the result is negative and the next check pulls it
                                // back to 0.
                                if (this.scrollOffset + this.visibleLines > this.wrappedLines.length + 1) {
                                    this.scrollOffset = this.wrappedLines.length + 1 - this.visibleLines;
                                }
                                if (this.scrollOffset >= 0) break;
                                this.scrollOffset = 0;
                                break;
                            }
                            case 3: {
                                // Left and right cycle between the two difficulty labels from
                                // buildMenu(3), restart scrolling and re-wrap the description
                                // strings[25 + selectedIndex] for the new choice.
                                --this.selectedIndex;
                                if (this.selectedIndex < 0) {
                                    this.selectedIndex = this.menuItems.length - 1;
                                }
                                this.scrollOffset = 0;
                                if (this.screenState != 3) break;
                                this.wrappedLines = this.font.wrapText(this.strings[25 + this.selectedIndex].toCharArray(), 98);
                                break;
                            }
                            case 4: {
                                ++this.selectedIndex;
                                if (this.selectedIndex >= this.menuItems.length) {
                                    this.selectedIndex = 0;
                                }
                                this.scrollOffset = 0;
                                if (this.screenState != 3) break;
                                this.wrappedLines = this.font.wrapText(this.strings[25 + this.selectedIndex].toCharArray(), 98);
                                break;
                            }
                            case 1: {
                                this.screenState = 2;
                                this.menuItems = this.buildMenu(this.screenState);
                                break;
                            }
                            case 0: 
                            case 2: 
                            case 53: {
                                // Select stores the previewed choice as the global difficulty,
                                // saves it and returns to the settings list.
                                GameMIDlet.difficulty = this.selectedIndex;
                                this.midlet.saveSettings();
                                this.selectedIndex = 0;
                                this.screenState = 2;
                                this.menuItems = this.buildMenu(2);
                            }
                        }
                        break;
                    }
                    case 6: 
                    case 7: 
                    case 9: 
                    case 16: {
                        switch (event) {
                            case 5: 
                            case 50: {
                                --this.scrollOffset;
                                if (this.scrollOffset >= 0) break;
                                this.scrollOffset = 0;
                                break;
                            }
                            case 6: 
                            case 56: {
                                ++this.scrollOffset;
                                if (this.scrollOffset + this.visibleLines > this.wrappedLines.length + 1) {
                                    this.scrollOffset = this.wrappedLines.length + 1 - this.visibleLines;
                                }
                                if (this.scrollOffset >= 0) break;
                                this.scrollOffset = 0;
                                break;
                            }
                            // Back from the text-buffer view rebuilds the main list because that
                            // view can be entered from any state. The version page returns to
                            // settings, and pages 6 and 7 return to the state-5 list, whose
                            // menuItems are still in place.
                            case 1: {
                                this.selectedIndex = 0;
                                if (this.screenState == 16) {
                                    this.screenState = 0;
                                    this.menuItems = this.buildMenu(this.screenState);
                                    break;
                                }
                                if (this.screenState == 9) {
                                    this.screenState = 2;
                                    break;
                                }
                                this.screenState = 5;
                                break;
                            }
                            case 48: {
                                if (this.screenState != 16) break;
                                // Key 48 inside state 16 flips between the two buffers and
                                // re-wraps the one now shown, keeping wrappedLines in step with
                                // the text paint will draw.
                                this.showPrimary = !this.showPrimary;
                                if (this.showPrimary) {
                                    this.wrappedLines = this.font.wrapText(primaryText.toString().toCharArray(), 88);
                                } else {
                                    this.wrappedLines = this.font.wrapText(secondaryText.toString().toCharArray(), 88);
                                }
                                this.visibleLines = 55 / (this.font.lineHeight + this.font.lineGap);
                            }
                        }
                        break;
                    }
                    case 12: {
                        switch (event) {
                            case 5: 
                            case 50: {
                                // Up and down only flip between the two rows; leaving the field
                                // while composing commits the typed buffer into enteredName.
                                --this.nameCursor;
                                if (this.nameCursor < 0) {
                                    this.nameCursor = 1;
                                }
                                if (!this.editing) break;
                                this.editing = false;
                                textInput.setComposing(false);
                                this.enteredName = textInput.text.toString();
                                break;
                            }
                            case 6: 
                            case 56: {
                                ++this.nameCursor;
                                if (this.nameCursor > 1) {
                                    this.nameCursor = 0;
                                }
                                if (!this.editing) break;
                                this.editing = false;
                                textInput.setComposing(false);
                                this.enteredName = textInput.text.toString();
                                break;
                            }
                            case 1: 
                            case 9: {
                                // While composing, back and key 9 delete the last typed character
                                // and do nothing on an empty buffer. Outside composing, only back
                                // leaves name entry and drops the entered name.
                                if (this.editing) {
                                    if (textInput.text.length() <= 0) break;
                                    textInput.text.deleteCharAt(textInput.text.length() - 1);
                                    break;
                                }
                                if (event != 1) break;
                                this.screenState = 0;
                                this.menuItems = this.buildMenu(this.screenState);
                                this.enteredName = "";
                                break;
                            }
                            case 53: 
                            case 0: 
                            case 2: {
                                // On the field, select starts composing seeded with the current
                                // name, or commits it and jumps to the confirm row. On the confirm
                                // row, a name of three or more characters is uploaded; a shorter
                                // one gets the notice highScores[15].
                                if (this.nameCursor == 0) {
                                    if (!this.editing) {
                                        this.editing = true;
                                        textInput.setComposing(true);
                                        textInput.text.append(this.enteredName);
                                        break;
                                    }
                                    this.editing = false;
                                    textInput.setComposing(false);
                                    this.enteredName = textInput.text.toString();
                                    this.nameCursor = 1;
                                    break;
                                }
                                if (this.enteredName != null && this.enteredName.length() >= 3) {
                                    this.uploadEntry();
                                    break;
                                }
                                DialogBox.showDialog(this.midlet.highScores[15], this.font, 0xC69A3E, 0, this.iconImage, null);
                            }
                        }
                        break;
                    }
                    case 15: {
                        switch (event) {
                            case 5: 
                            case 50: {
                                // Scrolling works only when readRanking found the rows taller than
                                // the panel. Each press moves 4 pixels, clamped to 0 and to
                                // contentHeight minus 66.
                                if (!this.scrollable) break;
                                this.scrollY -= 4;
                                if (this.scrollY >= 0) break;
                                this.scrollY = 0;
                                break;
                            }
                            case 6: 
                            case 56: {
                                if (!this.scrollable) break;
                                this.scrollY += 4;
                                if (this.scrollY < this.contentHeight - 66) break;
                                this.scrollY = this.contentHeight - 66;
                                break;
                            }
                            case 1: {
                                this.selectedIndex = 0;
                                this.screenState = 13;
                                this.menuItems = this.buildMenu(this.screenState);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads saved progress and recounts it: a level counts as won when field 2 or field 3 is
     * positive, and field 3 is summed into filledCells. Rows (0,0), (120,30) and (0,5) give
     * gamesWon 2 and filledCells 35.
     */
    private void countSolved() {
        this.midlet.loadProgress();
        this.midlet.gamesWon = 0;
        this.midlet.filledCells = 0;
        for (int i = 0; i < this.midlet.levelData.length; ++i) {
            if (this.midlet.levelData[i][2] <= 0 && this.midlet.levelData[i][3] <= 0) continue;
            ++this.midlet.gamesWon;
            this.midlet.filledCells += this.midlet.levelData[i][3];
        }
    }

    /**
     * Builds the list for a state. The main list adds the continue entry only when the sudoku
     * record store exists and the online entry only when GameConfig.online is set, and the online
     * list omits the upload entry when bestFilled already equals filledCells. Other states get
     * null.
     */
    private String[] buildMenu(int state) {
        if (state == 3) {
            return new String[]{this.strings[23], this.strings[24]};
        }
        if (state == 0) {
            if (GameMIDlet.recordStoreExists("sudoku")) {
                if (GameConfig.online) {
                    return new String[]{this.strings[0], this.strings[1], this.strings[2], this.strings[21], this.strings[3]};
                }
                return new String[]{this.strings[0], this.strings[1], this.strings[2], this.strings[3]};
            }
            if (GameConfig.online) {
                return new String[]{this.strings[0], this.strings[2], this.strings[21], this.strings[3]};
            }
            return new String[]{this.strings[0], this.strings[2], this.strings[3]};
        }
        if (state == 5) {
            return new String[]{this.strings[29], this.strings[30]};
        }
        if (state == 13) {
            if (this.midlet.filledCells == this.midlet.bestFilled) {
                return new String[]{this.strings[41], this.strings[42]};
            }
            return new String[]{this.strings[41], this.strings[42], this.strings[44]};
        }
        if (state == 2) {
            return new String[]{this.strings[15], this.strings[16], this.strings[17], this.strings[20], this.strings[22]};
        }
        return null;
    }

    /**
     * Restarts the menu track once more than 65 s have passed since menuTimer, then restarts the
     * timer.
     */
    private void replayMusicIfDue() {
        if (System.currentTimeMillis() - this.menuTimer > 65000L) {
            SoundPlayer.getInstance().play(this.musicId);
            this.menuTimer = System.currentTimeMillis();
        }
    }

    /**
     * Runs once per 50 ms of game time. It advances the arrow animation in the picker, difficulty
     * and totals views, and the caret blink in name entry.
     */
    private void tick() {
        if (GameMIDlet.musicOn) {
            this.replayMusicIfDue();
        }
        if (this.screenState == 3 || this.screenState == 1 || this.screenState == 10) {
            this.animFrame += 100;
            if (this.animFrame >> 10 > 3) {
                this.animFrame = 0;
            }
        }
        if (this.screenState == 12) {
            this.blinkTick += 100;
        }
    }

    /**
     * Makes the menu the current screen with its first frame requested, and restarts the tick
     * clock that runLoop counts from.
     */
    public final void prepare() {
        // Screen.setScreen makes this the displayed screen, and the tick clock restarts from now.
        Screen.setScreen(this);
        this.lastTickTime = System.currentTimeMillis();
        tickAccumulator = 0L;
        this.requestRepaint();
    }

    /**
     * Plays music if enabled, then loops until running is cleared: handle keys, run the ticks
     * owed, repaint and sleep 10 ms. A final repaint after the loop draws the state left by the
     * last key.
     */
    public final void runLoop() {
        this.running = true;
        if (GameMIDlet.musicOn) {
            SoundPlayer.getInstance().play(this.musicId);
        }
        while (this.running) {
            long accumulator = System.currentTimeMillis() - this.lastTickTime;
            // Drop any backlog beyond 150 ms so the fixed 50 ms ticks never pile up
            if (accumulator - tickAccumulator > 150L) {
                // Worked case: elapsed 1000 with tickAccumulator 500 gives an excess of 350, so
                // lastTickTime moves 350 forward and accumulator becomes 650. The loop below then
                // runs three ticks (550, 600, 650), so a long pause such as a blocking dialog
                // never causes a burst of ticks.
                this.lastTickTime += accumulator - tickAccumulator - 150L;
                accumulator -= accumulator - tickAccumulator - 150L;
            }
            this.processKeys();
            // Stops running ticks as soon as a key handler has cleared running.
            while (tickAccumulator < accumulator && this.running) {
                tickAccumulator += 50L;
                this.tick();
            }
            this.requestRepaint();
            display.serviceRepaints();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
        }
        this.requestRepaint();
        display.serviceRepaints();
    }

    /**
     * Clears to black, draws the background image, draws the current view, and finishes with the
     * frame and soft-key icons; states without a case draw only the background and frame.
     */
    public final void paint(Graphics g) {
        this.fillBackground(g, 0x000000);
        g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        switch (this.screenState) {
            case 9: {
                // The third argument selects the panel's text: 34 is the version page, 32 and 31
                // are the two help pages and 100 is the text-buffer view, each matching the text
                // processKeys wrapped on entry.
                this.paintTextPanel(g, this.panelX, 50, 34, this.scrollOffset);
                break;
            }
            case 15: {
                this.paintResults(g);
                break;
            }
            case 16: {
                this.paintTextPanel(g, this.panelX, 50, 100, this.scrollOffset);
                break;
            }
            case 12: {
                this.paintNameEntry(g);
                break;
            }
            case 7: {
                this.paintTextPanel(g, this.panelX, 50, 32, this.scrollOffset);
                break;
            }
            case 6: {
                this.paintTextPanel(g, this.panelX, 50, 31, this.scrollOffset);
                break;
            }
            case 10: {
                this.paintStats(g);
                break;
            }
            case 3: {
                this.paintOptions(g);
                break;
            }
            case 0: 
            case 2: 
            case 5: 
            case 13: {
                this.paintMenuList(g);
                break;
            }
            case 1: {
                this.paintLevelInfo(g);
            }
        }
        this.paintFrame(g);
    }

    /**
     * Draws the ranking table inside a clipped 88 by 66 panel, with rows shifted up by scrollY.
     * Each row is two lines tall: a number box and a name box on top, and a code and score below.
     * When more than five entries exist or entryCount is 0, a trailing row is added after an
     * ellipsis.
     */
    private void paintResults(Graphics g) {
        this.font.drawString(g, this.midlet.highScores[4], 64, 50 - this.font.lineHeight - 2, Graphics.HCENTER | Graphics.TOP);
        // With more than five entries, the last row read is kept for the trailing row. With a
        // count of 0, readRanking added the player's own row at index entryRowCount, so every row
        // read is drawn and the trailing row uses that extra slot.
        int rowCount = this.entryCount > 5 ? this.entryRowCount - 1 : this.entryRowCount;
        int charWidth = this.font.measureText("A".toCharArray());
        int yPos = 51;
        fillPanel(g, 15, 51, 88, 66, 0x80729700);
        g.setColor(0xCCFF00);
        g.drawRect(14, 50, 87, 67);
        g.setClip(15, 51, 88, 66);
        int indexWidth = 3;
        // The number column is three characters wide unless the count needs more digits; 12345
        // widens it to five.
        if (this.entryCount > 999) {
            indexWidth = String.valueOf(this.entryCount).length();
        }
        for (int i = 0; i < rowCount; ++i) {
            if (i + 1 == this.entryCount) {
                // The row whose number equals entryCount is drawn in the highlight colour; other
                // rows alternate between two colours by row parity.
                TextUtils.drawBox(g, 16, yPos - this.scrollY, indexWidth * charWidth + 6, (this.font.lineHeight + this.font.lineGap) * 2, 0xCCFF00, 2);
                // The name box starts 2 pixels right of the number box and takes what remains of a
                // 128-pixel line after 42 pixels. With a 5-pixel character and width 3, the number
                // box is 21 wide and the name box 65.
                TextUtils.drawBox(g, 18 + indexWidth * charWidth + 6, yPos - this.scrollY, 128 - (indexWidth * charWidth + 6) - 32 - 10, (this.font.lineHeight + this.font.lineGap) * 2, 0xCCFF00, 2);
            } else {
                int bgColor = i % 2 == 0 ? 0x866728 : 0xC69A3E;
                TextUtils.drawBox(g, 16, yPos - this.scrollY, indexWidth * charWidth + 6, (this.font.lineHeight + this.font.lineGap) * 2, bgColor, 2);
                TextUtils.drawBox(g, 18 + indexWidth * charWidth + 6, yPos - this.scrollY, 128 - (indexWidth * charWidth + 6) - 32 - 10, (this.font.lineHeight + this.font.lineGap) * 2, bgColor, 2);
            }
            this.font.drawString(g, new StringBuffer().append("").append(i + 1).toString(), 16 + (indexWidth * charWidth + 6 >> 1), yPos - this.scrollY + 3, Graphics.HCENTER | Graphics.TOP);
            this.font.drawString(g, this.entryNames[i], 16 + charWidth * (indexWidth + 1) + 3, yPos - this.scrollY + 3, Graphics.TOP | Graphics.LEFT);
            int codeY = yPos + (this.font.lineHeight + this.font.lineGap);
            this.font.drawString(g, this.entryCodes[i], 19 + (indexWidth * charWidth >> 1), codeY - this.scrollY, Graphics.HCENTER | Graphics.TOP);
            this.font.drawString(g, String.valueOf(this.entryScores[i]), 88, codeY - this.scrollY, Graphics.TOP | Graphics.RIGHT);
            // Each row advances two line steps plus 2 pixels, the same row height readRanking uses
            // for contentHeight.
            yPos = codeY + (this.font.lineHeight + this.font.lineGap + 2);
        }
        if (this.entryCount > 5 || this.entryCount == 0) {
            this.font.drawString(g, "...", 64, yPos - this.scrollY, Graphics.HCENTER | Graphics.TOP);
            yPos += this.font.lineHeight + this.font.lineGap;
            TextUtils.drawBox(g, 16, yPos - this.scrollY, indexWidth * charWidth + 6, (this.font.lineHeight + this.font.lineGap) * 2, 0xCCFF00, 2);
            TextUtils.drawBox(g, 18 + indexWidth * charWidth + 6, yPos - this.scrollY, 128 - (indexWidth * charWidth + 6) - 32 - 10, (this.font.lineHeight + this.font.lineGap) * 2, 0xCCFF00, 2);
            if (this.entryCount != 0) {
                // The trailing row is numbered with entryCount, or with a dash when the count is
                // 0.
                this.font.drawString(g, new StringBuffer().append("").append(this.entryCount).toString(), 16 + (indexWidth * charWidth + 6 >> 1), yPos - this.scrollY + 3, Graphics.HCENTER | Graphics.TOP);
            } else {
                this.font.drawString(g, "-", 16 + (indexWidth * charWidth + 6 >> 1), yPos - this.scrollY + 3, Graphics.HCENTER | Graphics.TOP);
            }
            this.font.drawString(g, this.entryNames[rowCount], 16 + charWidth * (indexWidth + 1) + 3, yPos - this.scrollY + 3, Graphics.TOP | Graphics.LEFT);
            int codeY = yPos + (this.font.lineHeight + this.font.lineGap);
            this.font.drawString(g, this.entryCodes[rowCount], 19 + (indexWidth * charWidth >> 1), codeY - this.scrollY, Graphics.HCENTER | Graphics.TOP);
            this.font.drawString(g, String.valueOf(this.entryScores[rowCount]), 88, codeY - this.scrollY, Graphics.TOP | Graphics.RIGHT);
        }
        g.setClip(0, 0, 128, 128);
        if (this.scrollable) {
            g.setColor(0);
            g.fillRect(116, 49, 7, this.barHeight + 2);
            g.setColor(0x866728);
            g.fillRect(117, 50, 5, this.barHeight);
            // The handle moves by whole lines: scrollY is divided by the line step before scaling.
            // With a 10-pixel step and scrollY 24, it sits two barScale steps below the track top.
            int handleTop = 51 + this.scrollY / (this.font.lineHeight + this.font.lineGap) * this.barScale;
            g.setClip(117, 50, 5, this.barHeight);
            g.setColor(0xCCFF00);
            g.fillRect(118, handleTop, 3, this.barScale);
            g.setClip(0, 0, 128, 128);
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Centres a six-line panel vertically and draws a title and three totals on half-line offsets.
     * The won count is shown out of 20, the fixed number of levels the picker cycles through.
     */
    private void paintStats(Graphics g) {
        int y = 128 - this.font.lineHeight * 6 >> 1;
        fillPanel(g, 10, y, 108, this.font.lineHeight * 6, 0x80729700);
        g.setColor(0xCCFF00);
        g.drawRect(10, y, 108, this.font.lineHeight * 6);
        y += this.font.lineHeight >> 1;
        this.font.drawString(g, this.strings[36], 64, y, Graphics.HCENTER | Graphics.TOP);
        this.font.drawString(g, new StringBuffer().append(this.strings[37]).append(" ").append(this.midlet.gamesPlayed).toString(), 64, y + this.font.lineHeight + (this.font.lineHeight >> 1), Graphics.HCENTER | Graphics.TOP);
        this.font.drawString(g, new StringBuffer().append(this.strings[38]).append(" ").append(this.midlet.gamesWon).append("/20").toString(), 64, y + (this.font.lineHeight << 1) + (this.font.lineHeight >> 1), Graphics.HCENTER | Graphics.TOP);
        this.font.drawString(g, new StringBuffer().append(this.strings[39]).append(" ").append(this.midlet.filledCells).toString(), 64, y + this.font.lineHeight * 3 + (this.font.lineHeight >> 1), Graphics.HCENTER | Graphics.TOP);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Centres a block four line steps tall with a prompt, the name field and the confirm line. The
     * highlight bar sits on the field or two steps lower on the confirm line, following
     * nameCursor.
     */
    private void paintNameEntry(Graphics g) {
        int yPos = 128 - (this.font.lineHeight + this.font.lineGap << 2) >> 1;
        if (this.nameCursor == 1) {
            this.paintHighlight(g, yPos + (this.font.lineHeight + this.font.lineGap + 1 << 1), 0);
        } else {
            this.paintHighlight(g, yPos, 0);
        }
        this.font.drawString(g, this.midlet.highScores[5], 15, yPos, Graphics.TOP | Graphics.LEFT);
        if (this.editing) {
            g.setColor(0xFBD894);
        } else {
            g.setColor(0xFFCC66);
        }
        g.fillRect(8, yPos + (this.font.lineHeight + this.font.lineGap), 112, this.font.lineHeight + 2);
        if (this.editing) {
            // While composing, the text starts at the screen centre and the caret follows its
            // measured width; committed text is centred instead.
            this.font.drawString(g, textInput.text.toString(), 64, yPos + (this.font.lineHeight + this.font.lineGap + 1), Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
            if ((this.blinkTick >> 10) % 2 == 0) {
                g.fillRect(65 + this.font.measureText(textInput.text.toString().toCharArray()), yPos + (this.font.lineHeight + this.font.lineGap + 1), 2, this.font.lineHeight);
            }
        } else {
            this.font.drawString(g, this.enteredName, 64, yPos + (this.font.lineHeight + this.font.lineGap + 1), Graphics.HCENTER | Graphics.TOP);
        }
        this.font.drawString(g, this.strings[45], 15, yPos + (this.font.lineHeight + this.font.lineGap + 1 << 1), Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Draws a framed panel from (x, y) to 16 pixels above the bottom edge, with wrapped text
     * inside. Text that overflows starts at the top and scrolls; text that fits is centred
     * vertically. Up and down arrows appear above and below when the lines fill or exceed the
     * panel.
     */
    private void paintTextPanel(Graphics g, int x, int y, int textIndex, int scrollOffset) {
        // Index 100 picks one of the two static buffers through showPrimary; every other index
        // reads strings, and 34 is extended below exactly as processKeys built it for wrapping.
        String text = textIndex == 100 && this.showPrimary ? primaryText.toString() : (textIndex == 100 ? secondaryText.toString() : this.strings[textIndex]);
        if (textIndex == 34) {
            text = new StringBuffer().append(text).append("\n\n V. ").append(GameMIDlet.version).append("\n").append(this.strings[35]).toString();
        }
        GameScreen.fillPanel(g, x, y, 128 - (x << 1), 128 - y - 16, 0x80729700);
        g.setColor(0xCCFF00);
        g.drawRect(x, y, 128 - (x << 1), 128 - y - 16);
        g.setClip(0, 0, 128, 128);
        if (this.wrappedLines.length > this.visibleLines) {
            this.font.drawLineRange(g, text.toCharArray(), this.wrappedLines, x + 3, y + 5, 128 - (x + 2 << 1), Graphics.HCENTER | Graphics.TOP, scrollOffset, this.visibleLines);
        } else {
            // Centring example: with y 50 the panel is 62 tall, so center is 31. Three lines at a
            // 10-pixel step give halfStep 15, and the text starts 16 pixels below the usual top
            // margin.
            int center = 128 - y - 16 >> 1;
            int halfStep = this.wrappedLines.length * (this.font.lineHeight + this.font.lineGap) >> 1;
            this.font.drawLineRange(g, text.toCharArray(), this.wrappedLines, x + 3, y + 5 + center - halfStep, 128 - (x + 2 << 1), Graphics.HCENTER | Graphics.TOP, scrollOffset, this.visibleLines);
        }
        if (this.wrappedLines.length >= this.visibleLines) {
            // The up arrow uses rectangle 3 and sits just above the panel's top edge; the down
            // arrow uses rectangle 2 and sits just below the bottom edge, both centred
            // horizontally.
            int rectY = y - imageRects[3][3];
            g.setClip(128 - imageRects[3][2] >> 1, rectY, imageRects[3][2], imageRects[3][3]);
            g.drawImage(this.arrowImage, (128 - imageRects[3][2] >> 1) - imageRects[3][0], rectY - imageRects[3][1], Graphics.TOP | Graphics.LEFT);
            rectY = y + (128 - y - 16);
            g.setClip(128 - imageRects[2][2] >> 1, rectY + 1, imageRects[2][2] + 1, imageRects[2][3] - 1);
            g.drawImage(this.arrowImage, (128 - imageRects[2][2] >> 1) + 1 - imageRects[2][0], (rectY += 1) - imageRects[2][1], Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * The description panel starts at the same y that processKeys used to compute visibleLines for
     * the difficulty picker, so both must change together.
     */
    private void paintOptions(Graphics g) {
        this.paintOptionHeader(g);
        int yPos = (128 - this.font.lineHeight >> 1) - 25 + this.font.lineHeight + 15;
        this.paintTextPanel(g, this.panelX, yPos, 25 + this.selectedIndex, this.scrollOffset);
    }

    /**
     * Draws the current difficulty label in a bar with arrows on either side, placed from the
     * label's measured width and pushed outward by 0 to 3 pixels as animFrame advances.
     */
    private void paintOptionHeader(Graphics g) {
        int headerY = (128 - this.font.lineHeight >> 1) - 25;
        GameScreen.fillPanel(g, 4, headerY - 1, 119, this.font.lineHeight + 3, 0x80729700);
        this.font.drawString(g, this.menuItems[this.selectedIndex], 64, headerY, Graphics.HCENTER | Graphics.TOP);
        int arrowOffset = this.animFrame >> 10;
        g.setClip(64 - (this.font.measureText(this.menuItems[this.selectedIndex].toCharArray()) >> 1) - 3 - arrowOffset - GameScreen.imageRects[0][2], headerY - 1 + (this.font.lineHeight + 3 - GameScreen.imageRects[0][3] >> 1), GameScreen.imageRects[0][2], GameScreen.imageRects[0][3]);
        g.drawImage(this.arrowImage, 64 - (this.font.measureText(this.menuItems[this.selectedIndex].toCharArray()) >> 1) - GameScreen.imageRects[0][2] - 3 - arrowOffset - GameScreen.imageRects[0][0], headerY - 1 + (this.font.lineHeight + 3 - GameScreen.imageRects[0][3] >> 1) - GameScreen.imageRects[0][1], Graphics.TOP | Graphics.LEFT);
        g.setClip(67 + arrowOffset + (this.font.measureText(this.menuItems[this.selectedIndex].toCharArray()) >> 1), headerY - 1 + (this.font.lineHeight + 3 - GameScreen.imageRects[0][3] >> 1), GameScreen.imageRects[1][2], GameScreen.imageRects[1][3]);
        g.drawImage(this.arrowImage, 67 + arrowOffset + (this.font.measureText(this.menuItems[this.selectedIndex].toCharArray()) >> 1) - GameScreen.imageRects[1][0], headerY - 1 + (this.font.lineHeight + 3 - GameScreen.imageRects[0][3] >> 1) - GameScreen.imageRects[1][1], Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Masks the colour to its low 24 bits, so the fill is drawn opaque in 0x729700 with the high
     * byte ignored, and leaves the clip reset to the full screen.
     */
    private static void fillPanel(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color & 0xFFFFFF);
        g.fillRect(x, y, width, height);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Draws the midlet frame, then the left half of the icon sheet at bottom left except on text
     * pages, totals and ranking, and its right half at bottom right except on the main list. Name
     * entry shows a C glyph there while composing.
     */
    private void paintFrame(Graphics g) {
        this.midlet.drawFrame(g, 0, 0, 128, 128, true);
        if (this.screenState != 6 && this.screenState != 7 && this.screenState != 15 && this.screenState != 9 && this.screenState != 10) {
            // Clipping to half the icon sheet's width selects one soft-key icon. Drawing the whole
            // sheet at 128 minus its width minus 4 under a right-side clip shows its right half
            // instead.
            g.setClip(4, 128 - this.iconImage.getHeight() - 4, this.iconImage.getWidth() >> 1, this.iconImage.getHeight());
            g.drawImage(this.iconImage, 4, 128 - this.iconImage.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
        }
        if (this.screenState != 0 && this.screenState != 12) {
            g.setClip(128 - (this.iconImage.getWidth() >> 1) - 4, 128 - this.iconImage.getHeight() - 4, this.iconImage.getWidth() >> 1, this.iconImage.getHeight());
            g.drawImage(this.iconImage, 128 - this.iconImage.getWidth() - 4, 128 - this.iconImage.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
        }
        if (this.screenState == 12) {
            if (this.editing) {
                g.setClip(0, 0, 128, 128);
                this.font.drawChar(g, 'C', 128 - this.font.measureText("C".toCharArray()) - 6, 128 - this.font.lineHeight);
            } else {
                g.setClip(128 - (this.iconImage.getWidth() >> 1) - 4, 128 - this.iconImage.getHeight() - 4, this.iconImage.getWidth() >> 1, this.iconImage.getHeight());
                g.drawImage(this.iconImage, 128 - this.iconImage.getWidth() - 3, 128 - this.iconImage.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Draws the picker card for levelIndex: its number, the label strings[6 + field 0], a status
     * line, and for played levels the value formatted by PlayScreen and strings[11] with field 3.
     * Animated arrows sit outside the 90-pixel card.
     */
    private void paintLevelInfo(Graphics g) {
        g.setClip(0, 0, 128, 128);
        int yBase = 128 - this.font.lineHeight * 6 - 30;
        this.font.drawString(g, new StringBuffer().append(this.strings[4]).append(" ").append(this.strings[5]).toString(), 64, yBase - this.font.lineHeight - 6, Graphics.HCENTER | Graphics.TOP);
        g.setClip(0, 0, 128, 128);
        g.setColor(0xC69A3E);
        g.fillRect(19, yBase, 90, this.font.lineHeight * 6 + 0);
        g.setColor(0x866728);
        g.fillRect(21, yBase + 2, 86, (this.font.lineHeight >> 1) + this.font.lineHeight - 2);
        this.midlet.drawFrame(g, 19, yBase, 90, this.font.lineHeight * 6, false);
        this.font.drawString(g, String.valueOf(this.levelIndex + 1), 64, yBase + (this.font.lineHeight >> 1) - 1, Graphics.HCENTER | Graphics.TOP);
        this.font.drawString(g, this.strings[6 + this.midlet.levelData[this.levelIndex][0]], 64, yBase + (this.font.lineHeight >> 1) + this.font.lineHeight, Graphics.HCENTER | Graphics.TOP);
        g.setClip(0, 0, 128, 128);
        String text = "";
        // Status 0, 1 and 2 map to strings[13], [12] and [14]; any other status leaves the line
        // empty.
        if (this.midlet.levelData[this.levelIndex][1] == 0) {
            text = this.strings[13];
        } else if (this.midlet.levelData[this.levelIndex][1] == 1) {
            text = this.strings[12];
        } else if (this.midlet.levelData[this.levelIndex][1] == 2) {
            text = this.strings[14];
        }
        this.font.drawString(g, text, 64, yBase + (this.font.lineHeight >> 1) + (this.font.lineHeight << 1), Graphics.HCENTER | Graphics.TOP);
        g.setClip(0, 0, 128, 128);
        if (this.midlet.levelData[this.levelIndex][1] > 0) {
            this.font.drawString(g, PlayScreen.formatValue(this.midlet.levelData[this.levelIndex][2], false), 64, yBase + (this.font.lineHeight >> 1) + this.font.lineHeight * 3, Graphics.HCENTER | Graphics.TOP);
            this.font.drawString(g, new StringBuffer().append(this.strings[11]).append(" ").append(this.midlet.levelData[this.levelIndex][3]).toString(), 64, yBase + (this.font.lineHeight >> 1) + this.font.lineHeight * 4, Graphics.HCENTER | Graphics.TOP);
            g.setClip(0, 0, 128, 128);
        }
        // The left arrow sits 11 pixels left of the card and the right arrow 2 pixels right of it,
        // each moving outward by animFrame >> 10 pixels.
        int arrowLeft = 19 - (this.animFrame >> 10) - 11;
        g.setClip(arrowLeft, yBase + (this.font.lineHeight * 6 + 8 - GameScreen.imageRects[0][3] >> 1), GameScreen.imageRects[0][2], GameScreen.imageRects[0][3]);
        g.drawImage(this.arrowImage, arrowLeft - GameScreen.imageRects[0][0], yBase + (this.font.lineHeight * 6 + 8 - GameScreen.imageRects[0][3] >> 1) - GameScreen.imageRects[0][1], Graphics.TOP | Graphics.LEFT);
        int arrowRight = 19 + (this.animFrame >> 10) + 90 + 2;
        g.setClip(arrowRight, yBase + (this.font.lineHeight * 6 + 8 - GameScreen.imageRects[1][3] >> 1), GameScreen.imageRects[1][2], GameScreen.imageRects[1][3]);
        g.drawImage(this.arrowImage, arrowRight - GameScreen.imageRects[1][0], yBase - GameScreen.imageRects[1][1] + (this.font.lineHeight * 6 + 8 - GameScreen.imageRects[0][3] >> 1), Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 128);
    }

    private void paintMenuList(Graphics g) {
        // Rows are lineHeight + 9 apart from a start derived from lineHeight times the row count.
        // With lineHeight 8 and five rows, the start is 42 and rows sit at 42, 59, 76, 93 and 110.
        int startY = (128 - this.font.lineHeight * this.menuItems.length >> 1) - 2;
        this.paintHighlight(g, startY, this.selectedIndex);
        for (int i = 0; i < this.menuItems.length; ++i) {
            if (i != this.selectedIndex) {
                // Unselected rows get a panel behind them; the selected row gets the border strip
                // from paintHighlight instead.
                GameScreen.fillPanel(g, 4, startY - 1 + (this.font.lineHeight + 9) * i, 119, this.font.lineHeight + 3, 0x80729700);
            }
            if (this.screenState != 2) {
                this.font.drawString(g, this.menuItems[i], 64, startY + (this.font.lineHeight + 9) * i, Graphics.HCENTER | Graphics.TOP);
            } else {
                // In the settings list, the vibration and music rows show strings[18] or
                // strings[19] after the label, following the current global flag.
                String suffix = " ";
                if (this.menuItems[i].equals(this.strings[15])) {
                    suffix = new StringBuffer().append(suffix).append(GameMIDlet.vibrateOn ? this.strings[18] : this.strings[19]).toString();
                } else if (this.menuItems[i].equals(this.strings[17])) {
                    suffix = new StringBuffer().append(suffix).append(GameMIDlet.musicOn ? this.strings[18] : this.strings[19]).toString();
                }
                this.font.drawString(g, new StringBuffer().append(this.menuItems[i]).append(suffix).toString(), 64, startY + (this.font.lineHeight + 9) * i, Graphics.HCENTER | Graphics.TOP);
            }
            g.setClip(0, 0, 128, 128);
        }
    }

    /**
     * Tiles the horizontal border image across the given row and caps both ends with the finial, 2
     * pixels higher. A 16-pixel tile gives repeats 9 and draws 8 tiles starting at x 4.
     */
    private void paintHighlight(Graphics g, int startY, int row) {
        int repeats = 128 / this.midlet.horizontalBorder.getWidth() + 1;
        for (int i = 0; i < repeats - 1; ++i) {
            g.drawImage(this.midlet.horizontalBorder, 4 + i * this.midlet.horizontalBorder.getWidth(), startY - 1 + (this.font.lineHeight + 9) * row + (this.font.lineHeight + 4 - this.midlet.horizontalBorder.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(this.midlet.finial, 4, startY - 1 + (this.font.lineHeight + 9) * row + (this.font.lineHeight + 4 - this.midlet.horizontalBorder.getHeight() >> 1) - 2, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.midlet.finial, 124, startY - 1 + (this.font.lineHeight + 9) * row + (this.font.lineHeight + 4 - this.midlet.horizontalBorder.getHeight() >> 1) - 2, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Key presses and releases only go into textInput; processKeys reads the resulting events on
     * the loop thread.
     */
    public final void onKeyPress(int keyCode) {
        textInput.press(keyCode);
    }

    public final void onKeyRelease(int keyCode) {
        textInput.release(keyCode);
    }

    /**
     * Registers enteredName with the server and retries for as long as handleResponse asks. Each
     * try builds the request again from enteredName, so a name suggested by the server and
     * accepted in handleResponse is what the next try sends. Any exception shows the -6 error
     * dialog and leaves the state as it was.
     */
    private void uploadEntry() {
        try {
            boolean done = false;
            while (!done) {
                GameConfig net = new GameConfig(this.midlet);
                Thread thread = new Thread(net);
                net.state = 2;
                net.request = new ByteArrayOutputStream();
                net.request.write(this.enteredName.getBytes());
                thread.start();
                // Blocks with a wait dialog until the network thread finishes, then reads
                // net.status.
                DialogBox.showAndWait(this.midlet.highScores[6], this.font, 0xC69A3E, thread);
                if (net.status == 0) {
                    this.midlet.alias = this.enteredName;
                    this.midlet.saveSettings();
                    if (this.midlet.filledCells > this.midlet.bestFilled) {
                        int choice = DialogBox.showDialog(this.midlet.highScores[3], this.font, 0xC69A3E, 1, this.iconImage, null);
                        if (choice == 1) {
                            // This connection is closed before uploadResults opens its own, and
                            // net is set to null so the shared cleanup below skips it.
                            if (net.response != null) {
                                net.response.close();
                            }
                            net.connection.close();
                            net = null;
                            System.gc();
                            this.uploadResults();
                        } else {
                            this.screenState = 13;
                            this.menuItems = this.buildMenu(this.screenState);
                        }
                    } else {
                        this.screenState = 13;
                        this.menuItems = this.buildMenu(this.screenState);
                    }
                    done = true;
                } else {
                    done = this.handleResponse(net);
                }
                if (net != null) {
                    if (net.response != null) {
                        net.response.close();
                    }
                    if (net.connection != null) {
                        net.connection.close();
                    }
                }
                System.gc();
            }
        } catch (Exception error) {
            DialogBox.showDialog(new StringBuffer().append("-6: ").append(this.midlet.highScores[7]).toString(), this.font, 0xC69A3E, 0, this.iconImage, null);
        }
    }

    /**
     * Sends three records in the format noted below and retries while handleResponse returns
     * false. On success it marks the sent totals as current and reads the ranking reply, which
     * switches to state 15. Any exception shows the -6 error and returns to the main list.
     */
    private void uploadResults() {
        try {
            boolean done = false;
            while (!done) {
                GameConfig net = new GameConfig(this.midlet);
                Thread thread = new Thread(net);
                net.state = 0;
                net.request = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(net.request);
                // Three records, each a 3-byte header followed by a value: two ints (filledCells,
                // levelsPlayed) and one long (totalTime). The header bytes and their order are
                // part of the request format.
                dos.writeByte(0);
                dos.writeByte(1);
                dos.writeByte(2);
                dos.writeInt(this.midlet.filledCells);
                dos.writeByte(0);
                dos.writeByte(2);
                dos.writeByte(2);
                dos.writeInt(this.midlet.levelsPlayed);
                dos.writeByte(0);
                dos.writeByte(3);
                dos.writeByte(3);
                dos.writeLong(this.midlet.totalTime);
                thread.start();
                DialogBox.showAndWait(this.midlet.highScores[6], this.font, 0xC69A3E, thread);
                dos.close();
                // Copying filledCells into bestFilled is what makes buildMenu(13) drop the upload
                // entry and stops later offers to upload until progress grows again.
                if (net.status == 0) {
                    this.midlet.bestFilled = this.midlet.filledCells;
                    this.midlet.sentTime = this.midlet.totalTime;
                    this.midlet.sentLevels = this.midlet.levelsPlayed;
                    this.midlet.saveProgress();
                    DataInputStream dis = new DataInputStream(net.response);
                    if (net.status == 0) {
                        this.readRanking(dis, net);
                    } else {
                        this.handleResponse(net);
                    }
                    done = true;
                } else {
                    done = this.handleResponse(net);
                }
                if (net.response != null) {
                    net.response.close();
                }
                if (net.connection != null) {
                    net.connection.close();
                }
                System.gc();
            }
        } catch (Exception error) {
            DialogBox.showDialog(new StringBuffer().append("-6: ").append(this.midlet.highScores[7]).toString(), this.font, 0xC69A3E, 0, this.iconImage, null);
            this.screenState = 0;
            this.menuItems = this.buildMenu(this.screenState);
        }
    }

    /**
     * Asks the server for the ranking with a fixed eight-byte request and retries while
     * handleResponse returns false. A successful reply is parsed by readRanking, and any exception
     * shows the -6 error and returns to the main list.
     */
    private void fetchRanking() {
        try {
            boolean done = false;
            while (!done) {
                GameConfig net = new GameConfig(this.midlet);
                Thread thread = new Thread(net);
                net.state = 1;
                net.request = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(net.request);
                dos.writeByte(13);
                dos.writeByte(4);
                dos.writeByte(1);
                dos.writeByte(1);
                dos.writeByte(1);
                dos.writeByte(2);
                dos.writeByte(0);
                dos.writeByte(3);
                thread.start();
                DialogBox.showAndWait(this.midlet.highScores[6], this.font, 0xC69A3E, thread);
                dos.close();
                if (net.status == 0) {
                    DataInputStream dis = new DataInputStream(net.response);
                    if (net.status == 0) {
                        this.readRanking(dis, net);
                    } else {
                        this.handleResponse(net);
                    }
                    done = true;
                } else {
                    done = this.handleResponse(net);
                }
                if (net.response != null) {
                    net.response.close();
                }
                if (net.connection != null) {
                    net.connection.close();
                }
                System.gc();
            }
        } catch (Exception error) {
            DialogBox.showDialog(new StringBuffer().append("-6: ").append(this.midlet.highScores[7]).toString(), this.font, 0xC69A3E, 0, this.iconImage, null);
            this.screenState = 0;
            this.menuItems = this.buildMenu(this.screenState);
        }
    }

    /**
     * Parses a ranking reply: an int count and a byte row count, then for each row two strings
     * read through GameConfig.readString on the same stream, an int score, an int for entryMoves
     * and a long for entryTimes, in that order. Since DataInputStream keeps no buffer of its own,
     * mixing both readers stays in step.
     */
    private void readRanking(DataInputStream dis, GameConfig net) throws Exception {
        this.scrollY = 0;
        this.entryCount = dis.readInt();
        this.entryRowCount = dis.readByte();
        if (this.entryCount > 0) {
            this.entryCodes = new String[this.entryRowCount];
            this.entryNames = new String[this.entryRowCount];
            this.entryScores = new int[this.entryRowCount];
            this.entryTimes = new long[this.entryRowCount];
            this.entryMoves = new int[this.entryRowCount];
        } else {
            // A count of 0 reserves one extra slot, filled below with the player's upper-cased
            // alias and zero values, so the table can still show the player's own line.
            this.entryCodes = new String[this.entryRowCount + 1];
            this.entryNames = new String[this.entryRowCount + 1];
            this.entryScores = new int[this.entryRowCount + 1];
            this.entryTimes = new long[this.entryRowCount + 1];
            this.entryMoves = new int[this.entryRowCount + 1];
        }
        for (int i = 0; i < this.entryRowCount; ++i) {
            this.entryCodes[i] = GameConfig.readString(net.response).toUpperCase();
            this.entryNames[i] = GameConfig.readString(net.response).toUpperCase();
            this.entryScores[i] = dis.readInt();
            this.entryMoves[i] = dis.readInt();
            this.entryTimes[i] = dis.readLong();
        }
        if (this.entryCount == 0) {
            this.entryCodes[this.entryRowCount] = "";
            this.entryNames[this.entryRowCount] = this.midlet.alias.toUpperCase();
            this.entryScores[this.entryRowCount] = 0;
            this.entryMoves[this.entryRowCount] = 0;
            this.entryTimes[this.entryRowCount] = 0L;
        }
        // Each row is two line steps plus 2 pixels, plus 2 overall, with room for the ellipsis and
        // trailing row added unless the count is 1 to 5. With an 8-pixel line and 2-pixel gap,
        // five rows and count 3 give 22 * 6 + 2 = 134.
        int calcedHeight = this.entryCount <= 5 && this.entryCount != 0 ? ((this.font.lineHeight + this.font.lineGap << 1) + 2) * (this.entryRowCount + 1) + 2 : ((this.font.lineHeight + this.font.lineGap << 1) + 2) * (this.entryRowCount + 1) + 2 + (this.font.lineHeight + this.font.lineGap << 1);
        // The panel shows 58 pixels, so taller content enables scrolling.
        this.scrollable = (this.contentHeight = calcedHeight) > 58;
        if (this.scrollable) {
            // Continuing that example: pageCount is (58 - 10) / 10 = 4, maxLines is 134 / 10 = 13,
            // and the handle is 58 / (13 - 4) = 6 pixels tall.
            this.pageCount = (58 - this.font.lineHeight - this.font.lineGap) / (this.font.lineHeight + this.font.lineGap);
            int maxLines = this.contentHeight / (this.font.lineHeight + this.font.lineGap);
            this.barHeight = 58;
            // Divides the bar height by the number of lines beyond one page; content taller than
            // the panel always has more lines than pageCount.
            this.barScale = this.barHeight / (maxLines - this.pageCount);
        }
        this.screenState = 15;
    }

    /**
     * Asks the server for a player name with an empty request. Status 0 ends with an empty string.
     * Other statuses go through handleResponse, after which any alias it stored is returned, or
     * null when none was set. The exception path shows the -6 error and returns null.
     */
    private String requestPlayerName() {
        String result = "";
        try {
            boolean done = false;
            while (!done) {
                GameConfig net = new GameConfig(this.midlet);
                Thread thread = new Thread(net);
                net.state = 3;
                net.request = new ByteArrayOutputStream();
                thread.start();
                DialogBox.showAndWait(this.midlet.highScores[8], this.font, 0xC69A3E, thread);
                if (net.status == 0) {
                    done = true;
                    result = "";
                } else {
                    done = this.handleResponse(net);
                    result = !this.midlet.alias.equals("") ? this.midlet.alias : null;
                }
                if (net.response != null) {
                    net.response.close();
                }
                if (net.connection != null) {
                    net.connection.close();
                }
                System.gc();
            }
            return result;
        } catch (Exception error) {
            DialogBox.showDialog(new StringBuffer().append("-6: ").append(this.midlet.highScores[7]).toString(), this.font, 0xC69A3E, 0, this.iconImage, null);
            return null;
        }
    }

    /**
     * Turns a non-zero request status into dialogs and state changes. It returns true when the
     * caller should stop retrying and false when it should send the request again; statuses 3 and
     * 6 and the default case can return false when the player agrees.
     */
    private boolean handleResponse(GameConfig net) throws Exception {
        switch (net.status) {
            case 1: {
                DialogBox.showDialog(this.midlet.highScores[9], this.font, 0xC69A3E, 0, this.iconImage, null);
                this.screenState = 0;
                this.menuItems = this.buildMenu(this.screenState);
                return true;
            }
            case 2: {
                DialogBox.showDialog(this.midlet.highScores[10], this.font, 0xC69A3E, 0, this.iconImage, null);
                return true;
            }
            case 3: {
                // Status 3 carries a suggested name. Declining stops, while accepting stores it in
                // enteredName and returns false, so the caller's next try uses it.
                String alias = GameConfig.readString(net.response);
                alias = alias.toUpperCase();
                int choice = DialogBox.showDialog(new StringBuffer().append(this.midlet.highScores[11]).append(" ").append(alias).toString(), this.font, 0xC69A3E, 1, this.iconImage, null);
                if (choice == 2) {
                    return true;
                }
                this.enteredName = alias;
                break;
            }
            case 4: {
                // Status 4 carries the name to use; it becomes the stored alias and the online
                // list opens.
                String alias2 = GameConfig.readString(net.response);
                alias2 = alias2.toUpperCase();
                DialogBox.showDialog(new StringBuffer().append(this.midlet.highScores[13]).append(" ").append(alias2.toUpperCase()).toString(), this.font, 0xC69A3E, 0, this.iconImage, null);
                this.midlet.alias = alias2;
                this.midlet.saveSettings();
                this.screenState = 13;
                this.menuItems = this.buildMenu(this.screenState);
                return true;
            }
            case 5: {
                DialogBox.showDialog(this.midlet.highScores[12], this.font, 0xC69A3E, 0, this.iconImage, null);
                this.enteredName = "";
                this.screenState = 0;
                this.menuItems = this.buildMenu(this.screenState);
                return true;
            }
            case 6: {
                // Status 6 carries one byte, shown as a signed number before the error text; the
                // player can abandon, or retry by returning false.
                int code = net.response.read();
                int choice = DialogBox.showDialog(new StringBuffer().append(String.valueOf((byte)code)).append(": ").append(this.midlet.highScores[7]).append(". ").append(this.midlet.highScores[14]).toString(), this.font, 0xC69A3E, 1, this.iconImage, null);
                if (choice == 2) {
                    this.enteredName = "";
                    this.screenState = 0;
                    this.menuItems = this.buildMenu(this.screenState);
                    return true;
                }
                break;
            }
            case 7: {
                // Status 7 asks whether to enter a name. Agreeing clears the alias and opens name
                // entry with composing started; declining clears both names and returns to the
                // main list.
                int choice = DialogBox.showDialog(this.midlet.highScores[1], this.font, 0xC69A3E, 1, this.iconImage, null);
                if (choice == 1) {
                    this.midlet.alias = "";
                    this.midlet.saveSettings();
                    this.screenState = 12;
                    this.nameCursor = 0;
                    this.editing = true;
                    textInput.setComposing(true);
                    textInput.text.append(this.midlet.alias);
                } else {
                    this.enteredName = "";
                    this.midlet.alias = "";
                    this.midlet.saveSettings();
                    this.screenState = 0;
                    this.menuItems = this.buildMenu(this.screenState);
                }
                return true;
            }
            default: {
                // Any other status shows the generic error with a retry prompt; declining returns
                // to the main list, and accepting falls through to return false.
                int choice = DialogBox.showDialog(new StringBuffer().append(this.midlet.highScores[7]).append(". ").append(this.midlet.highScores[14]).toString(), this.font, 0xC69A3E, 1, this.iconImage, null);
                if (choice == 2) {
                    this.enteredName = "";
                    this.screenState = 0;
                    this.menuItems = this.buildMenu(this.screenState);
                    return true;
                }
            }
        }
        return false;
    }

    static {
        primaryText = new StringBuffer();
        secondaryText = new StringBuffer();
        // The key-layout string given to TextEntry is kept exactly as written.
        GameScreen.textInput = new TextEntry("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9");
        cheatSequenceA = new char[]{'1', '4', '7', '8', '9', '6', '3', '2'};
        cheatSequenceB = new char[]{'1', '2', '3', '6', '9', '8', '7', '4'};
        // Rows are {x, y, width, height} in arrowImage: rows 0 and 1 are 9 by 13 side arrows, and
        // rows 2 and 3 are 13 by 9 arrows used below and above panels.
        imageRects = new int[][]{{13, 2, 9, 13}, {21, 2, 9, 13}, {0, 8, 13, 9}, {0, 0, 13, 9}};
    }
}
