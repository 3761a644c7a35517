/*
 * A MIDlet that restores saved progress and settings from the record store, loads shared frame
 * images, a bitmap font and text tables, then starts a thread that drives the whole app through
 * run(). run() is a state loop: state 0 shows the loader splash, state 1 builds or reuses the menu
 * GameScreen and blocks in its loop, and state 2 builds or reuses the PlayScreen from values read
 * off the menu screen. Each screen is given this MIDlet, and the loop re-reads the public state
 * and running fields after every screen call returns. Persistence goes through writeRecordStore
 * and openRecordStream, which keep a single record per store: "sudokuOption" holds the music,
 * vibrate and difficulty bytes plus the alias, and "sudokuInfo" holds counters and the 20 by 4
 * levelData table.
 */
package z.playw.sudoku;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import app.ui.LoaderScreen;
import app.ui.ImageCache;
import app.ui.GameConfig;
import app.ui.MenuBar;
import app.ui.TextUtils;
import app.ui.PlayScreen;
import app.ui.SoundPlayer;
import app.ui.GameScreen;
import app.ui.BitmapFont;
import app.ui.Screen;

public class GameMIDlet extends MIDlet implements Runnable {
    public Display display;
    public Thread gameThread;
    public PlayScreen playScreen;
    public GameScreen gameScreen;
    public LoaderScreen loaderScreen;
    public int state = 0;
    /**
     * Twenty rows of four ints. Column 0 is seeded from diffi.dat, column 1 holds 0, 1 or 2 (see
     * clearPendingHints), and columns 2 and 3 are summed into totalTime and filledCells by
     * isNewBest.
     */
    public int[][] levelData = new int[20][4];
    public int gamesPlayed = 0;
    public int gamesWon = 0;
    public int filledCells = 0;
    public int totalTime = 0;
    public int levelsPlayed = 0;
    public int bestFilled = 0;
    /**
     * Saved and loaded with the progress record but only copied here, never changed.
     */
    public long sentTime = 0L;
    public int sentLevels = 0;
    public boolean traceEnabled = false;
    public boolean forceHints = false;
    public String alias = "";
    public static String version = "";
    public static Image verticalBorder;
    public Image horizontalBorder;
    public BitmapFont smallFont;
    public Image finial;
    public Image cornerImage;
    public String[] gameData;
    public String[] highScores;
    /**
     * These static flags mirror the "sudokuOption" record and are read when a PlayScreen is set up
     * in state 2.
     */
    public static boolean musicOn = true;
    public static boolean vibrateOn = false;
    public static int difficulty = 0;
    public boolean running = true;
    public int menuState = 0;

    /**
     * Progress is loaded before settings, and the alias from settings wins; only an empty alias
     * falls back to the zedalias property, then to "" if that is absent. The thread starts last so
     * every field is set before run() reads them.
     */
    public GameMIDlet() {
        version = getAppProperty("MIDlet-Version");
        if (version == null) {
            version = "NULL";
        }
        loadProgress();
        loadAssets();
        loadSettings();
        if (alias.equals("")) {
            alias = getAppProperty("zedalias");
        }
        if (alias == null) {
            alias = "";
        }
        GameConfig.host = getAppProperty("host");
        GameConfig.appId = getAppProperty("appId");
        // Online play and score handling are both on only when the host property is present.
        GameConfig.online = GameConfig.scoresEnabled = GameConfig.host != null;
        this.display = Display.getDisplay(this);
        this.display.setCurrent(Screen.display);
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public final void loadAssets() {
        this.finial = ImageCache.getInstance().loadImage("remate.png");
        this.cornerImage = ImageCache.getInstance().loadImage("esquinas.png");
        verticalBorder = ImageCache.getInstance().loadImage("marcov.png");
        this.horizontalBorder = ImageCache.getInstance().loadImage("marcoh.png");
        // TextUtils.loadLines leaves its result in the static TextUtils.lines, so each result is
        // taken into a field before the next load call.
        TextUtils.loadLines("gameGlobal.data");
        this.smallFont = BitmapFont.load(ImageCache.getInstance().getBytes("smallfont_reduced.nfont"));
        this.gameData = TextUtils.lines;
        TextUtils.loadLines("HighScores.data");
        this.highScores = TextUtils.lines;
    }

    /**
     * Rewrites the given array in place, turning each "¬" into a newline, and returns the same
     * array.
     */
    public static String[] decodeLines(String[] lines) {
        for (int index = 0; index < lines.length; index++) {
            lines[index] = TextUtils.replace(lines[index], "¬", "\n");
        }
        return lines;
    }

    /**
     * Fills the whole box, then paints strips of thickness border: top and left brightened by 50
     * per channel, bottom and right darkened by 100. The dark strips are drawn last, so they cover
     * the light ones where they meet.
     */
    public static void drawBeveledRect(Graphics g, int x, int y, int width, int height, int color, int border) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
        int lightColor = shadeColor(color, 50);
        int darkColor = shadeColor(color, -100);
        g.setColor(lightColor);
        g.fillRect(x, y, border, height);
        g.fillRect(x, y, width, border);
        g.setColor(darkColor);
        g.fillRect(x, y + height - border, width, border);
        g.fillRect(x + width - border, y, border, height);
    }

    /**
     * Adds delta to each RGB channel and clamps to 0..255; alpha is forced opaque. Example:
     * 0x336699 with +50 gives 0xFF6598CB, and with -100 gives 0xFF000235 because red goes below
     * zero and is clamped.
     */
    public static int shadeColor(int color, int delta) {
        int blue = (color & 255) + delta;
        int green = ((color & 0xFF00) >> 8) + delta;
        int red = ((color & 0xFF0000) >> 16) + delta;
        if (blue > 255) {
            blue = 255;
        }
        if (blue < 0) {
            blue = 0;
        }
        if (green > 255) {
            green = 255;
        }
        if (green < 0) {
            green = 0;
        }
        if (red > 255) {
            red = 255;
        }
        if (red < 0) {
            red = 0;
        }
        return 0xFF000000 | (255 & red) << 16 | (255 & green) << 8 | 255 & blue;
    }

    public final void drawFrame(Graphics g, int x, int y, int width, int height, boolean inset) {
        // Tile counts come from integer division, so a remainder is left unfilled unless the size
        // is at least 128, where one more tile is added.
        int columns = width / this.horizontalBorder.getWidth();
        int rows = height / verticalBorder.getHeight();
        if (width >= 128) {
            ++columns;
        }
        if (height >= 128) {
            ++rows;
        }
        int index;
        for (index = 0; index < columns; ++index) {
            g.drawImage(this.horizontalBorder, x + index * this.horizontalBorder.getWidth(), y, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.horizontalBorder, x + index * this.horizontalBorder.getWidth(), y + height - this.horizontalBorder
                    .getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        for (index = 0; index < rows; ++index) {
            g.drawImage(verticalBorder, x, y + index * verticalBorder.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawImage(verticalBorder, x + width - verticalBorder.getWidth(), y + index * verticalBorder.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        int offset = 0;
        // When inset, corners move inward by the vertical border width and only the two top
        // corners are drawn.
        if (inset) {
            offset = verticalBorder.getWidth();
        }
        g.drawImage(this.cornerImage, x + offset, y + offset, Graphics.TOP | Graphics.LEFT);
        if (!inset) {
            g.drawImage(this.cornerImage, x + offset, y + height - this.cornerImage.getHeight() - offset, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(this.cornerImage, x + width - offset - this.cornerImage.getWidth(), y + offset, Graphics.TOP | Graphics.LEFT);
        if (!inset) {
            g.drawImage(this.cornerImage, x + width - offset - this.cornerImage.getWidth(), y + height - offset - this.cornerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fills only column 0 of levelData, one byte per level. DataInputStream.read returns -1 once
     * the data runs out, and any exception just leaves the rest of the rows as they were.
     */
    public final void loadDifficulty() {
        try {
            byte[] bytes = ImageCache.getInstance().getBytes("diffi.dat");
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
            DataInputStream input = new DataInputStream(byteStream);
            for (int level = 0; level < 20; ++level) {
                this.levelData[level][0] = input.read();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The byte order here must match loadSettings and saveMusicFlag. write keeps only the low
     * byte, so difficulty must stay within 0..255.
     */
    public final void saveSettings() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            output.write(musicOn ? 1 : 0);
            output.write(vibrateOn ? 1 : 0);
            output.write(difficulty);
            output.writeUTF(this.alias);
            writeRecordStore("sudokuOption", byteStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the options record with a new music flag, keeping the stored vibrate flag,
     * difficulty and alias. With no readable record it writes vibrate off, difficulty 1 and the
     * current alias. The static musicOn field is not changed.
     */
    public final void saveMusicFlag(boolean music) {
        try {
            DataInputStream input = null;
            try {
                input = openRecordStream("sudokuOption");
            } catch (Exception e) {
            }
            boolean vibrate = false;
            int storedDifficulty = 1;
            if (input != null) {
                // the stored music flag is skipped and replaced by the new value
                input.read();
                vibrate = input.read() == 1;
                storedDifficulty = input.read();
                this.alias = input.readUTF();
                input.close();
            }
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            output.write(music ? 1 : 0);
            output.write(vibrate ? 1 : 0);
            output.write(storedDifficulty);
            output.writeUTF(this.alias);
            writeRecordStore("sudokuOption", byteStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A short record makes read return -1 and then readUTF throw, so the catch branch restores the
     * same defaults as a missing record. Note that these defaults set difficulty to 1 while the
     * field starts at 0.
     */
    public final void loadSettings() {
        try {
            DataInputStream input = openRecordStream("sudokuOption");
            if (input != null) {
                musicOn = input.read() == 1;
                vibrateOn = input.read() == 1;
                difficulty = input.read();
                this.alias = input.readUTF();
                input.close();
            } else {
                musicOn = true;
                vibrateOn = false;
                difficulty = 1;
                this.alias = "";
            }
        } catch (Exception e) {
            musicOn = true;
            vibrateOn = false;
            difficulty = 1;
            this.alias = "";
        }
    }

    /**
     * Layout: four ints, a long and an int, then 80 ints row by row, 348 bytes in all;
     * loadProgress reads the same order. totalTime and levelsPlayed are not stored, since
     * isNewBest recomputes them.
     */
    public final void saveProgress() {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteStream);
            output.writeInt(this.gamesPlayed);
            output.writeInt(this.gamesWon);
            output.writeInt(this.filledCells);
            output.writeInt(this.bestFilled);
            output.writeLong(this.sentTime);
            output.writeInt(this.sentLevels);
            for (int level = 0; level < 20; ++level) {
                output.writeInt(this.levelData[level][0]);
                output.writeInt(this.levelData[level][1]);
                output.writeInt(this.levelData[level][2]);
                output.writeInt(this.levelData[level][3]);
            }
            writeRecordStore("sudokuInfo", byteStream);
        } catch (Exception e) {
            System.out.println("e");
            e.printStackTrace();
        }
    }

    /**
     * Recomputes filledCells, totalTime and levelsPlayed from columns 3 and 2 of levelData. When
     * scores are disabled the totals stay zero and the result is false. The total counts as a new
     * best only if it strictly exceeds bestFilled.
     */
    public final boolean isNewBest() {
        boolean newBest = false;
        this.filledCells = this.totalTime = this.levelsPlayed = 0;
        if (!GameConfig.scoresEnabled) {
            return false;
        }
        for (int level = 0; level < 20; ++level) {
            this.filledCells += this.levelData[level][3];
            this.totalTime += this.levelData[level][2];
            // A level counts as played when either of columns 2 or 3 is positive.
            if (this.levelData[level][2] > 0 || this.levelData[level][3] > 0) {
                ++this.levelsPlayed;
            }
        }
        // bestFilled itself is not updated here.
        if (this.filledCells > this.bestFilled) {
            newBest = true;
        }
        return newBest;
    }

    /**
     * With no store or record, column 0 is seeded from diffi.dat and a fresh record is written
     * with the current values, all zero on first run. If a read throws partway, the values read so
     * far are kept, then column 0 is reseeded and everything is saved again.
     */
    public final void loadProgress() {
        try {
            DataInputStream input = openRecordStream("sudokuInfo");
            if (input != null) {
                this.gamesPlayed = input.readInt();
                this.gamesWon = input.readInt();
                this.filledCells = input.readInt();
                this.bestFilled = input.readInt();
                this.sentTime = input.readLong();
                this.sentLevels = input.readInt();
                for (int level = 0; level < 20; ++level) {
                    this.levelData[level][0] = input.readInt();
                    this.levelData[level][1] = input.readInt();
                    this.levelData[level][2] = input.readInt();
                    this.levelData[level][3] = input.readInt();
                }
            } else {
                this.loadDifficulty();
                this.saveProgress();
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.loadDifficulty();
            this.saveProgress();
        }
    }

    /**
     * Each level whose column 1 is 2 becomes 1 if its column 2 is positive, otherwise 0; other
     * values are left alone.
     */
    public final void clearPendingHints() {
        for (int level = 0; level < 20; ++level) {
            if (this.levelData[level][1] == 2) {
                this.levelData[level][1] = this.levelData[level][2] > 0 ? 1 : 0;
            }
        }
    }

    /**
     * Opens without creating, so a missing store or an empty one both give false.
     */
    public static boolean recordStoreExists(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.numRecords() <= 0) {
                store.closeRecordStore();
                return false;
            } else {
                store.closeRecordStore();
                return true;
            }
        } catch (RecordStoreNotFoundException e) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes every record but keeps the store itself. Errors, including a missing store, are only
     * printed.
     */
    public static void clearRecordStore(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                store.deleteRecord(records.nextRecordId());
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("err");
            e.printStackTrace();
        }
    }

    /**
     * Creates the store if needed, deletes all existing records, then adds one, so the store
     * always ends with at most one record. The stream is closed only after a successful write.
     */
    public static void writeRecordStore(String name, ByteArrayOutputStream data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                store.deleteRecord(records.nextRecordId());
            }
            byte[] bytes = data.toByteArray();
            store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
            data.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first record the enumeration yields; with one record per store that is the saved
     * data. A missing store, an empty store or any read error gives null, which callers treat as
     * "no saved data". Closing the store is fine here because the bytes are already copied into
     * the stream.
     */
    public static DataInputStream openRecordStream(String name) {
        DataInputStream input = null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            input = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
            store.closeRecordStore();
        } catch (Exception e) {
            input = null;
        }
        return input;
    }

    @Override
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    /**
     * destroyApp is empty, so this only tells the platform the MIDlet has ended.
     */
    public final void quit() {
        try {
            this.destroyApp(true);
            this.notifyDestroyed();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pauseApp() {
        // playScreen is set only once state 2 has run.
        if (this.playScreen != null) {
            this.playScreen.pause();
        }
    }

    @Override
    public void startApp() {
        // On resume the shared Screen display is shown again.
        this.display.setCurrent(Screen.display);
    }

    @Override
    public void run() {
        while (true) {
            // Checked once per pass, so a cleared running flag takes effect only after the current
            // screen call returns.
            if (!this.running) {
                this.quit();
                return;
            }
            switch (this.state) {
                case 0:
                    // A new LoaderScreen is built each time state 0 is entered.
                    this.loaderScreen = new LoaderScreen(this);
                    this.loaderScreen.runSplash();
                    break;
                case 1:
                    // Music from a previous game is stopped before returning to the menu.
                    if (this.playScreen != null) {
                        SoundPlayer.getInstance().stopAll();
                    }
                    // The first entry loads the menu assets; later entries reuse the screen and
                    // must switch the shared display back to it with setScreen.
                    if (this.gameScreen == null) {
                        this.gameScreen = new GameScreen(this);
                        this.gameScreen.loadAssets();
                        this.gameScreen.enterState(this.menuState);
                        // Settings are reloaded on every menu entry, so the static flags match the
                        // stored record.
                        this.loadSettings();
                    } else {
                        this.gameScreen.enterState(this.menuState);
                        this.loadSettings();
                        Screen.setScreen(this.gameScreen);
                    }
                    this.gameScreen.prepare();
                    Screen.display.serviceRepaints();
                    // Blocks until the menu loop ends; the next pass then acts on whatever state
                    // it left.
                    this.gameScreen.runLoop();
                    break;
                case 2:
                    boolean showHints = false;
                    int levelIndex = 0;
                    boolean music = true;
                    boolean resumeSaved = false;
                    boolean vibrate = false;
                    // Without a menu screen the game starts at level 0 with music on, vibration
                    // and hints off, and no resume. Hints are shown only when difficulty is 0.
                    if (this.gameScreen != null) {
                        levelIndex = this.gameScreen.levelIndex;
                        resumeSaved = this.gameScreen.resumeRequested;
                        vibrate = vibrateOn;
                        music = musicOn;
                        showHints = difficulty == 0;
                        SoundPlayer.getInstance().stopAll();
                    }
                    Image background;
                    if (this.playScreen == null) {
                        this.playScreen = new PlayScreen(this);
                        MenuBar menuBar = new MenuBar(this.playScreen, 8, 108, this.gameData[0], this.smallFont);
                        // The menu's background is reused when present; otherwise menubg.png is
                        // loaded.
                        if (this.gameScreen != null && this.gameScreen.backgroundImage != null) {
                            background = this.gameScreen.backgroundImage;
                        } else {
                            background = ImageCache.getInstance().loadImage("menubg.png");
                        }
                        menuBar.image = background;
                        this.playScreen.reset();
                        this.playScreen.showHints = showHints;
                        this.playScreen.vibrate = vibrate;
                        // A resume request restores the saved game; otherwise play starts at the
                        // level chosen on the menu.
                        if (resumeSaved) {
                            this.playScreen.loadSaved();
                        } else {
                            this.playScreen.startAt(levelIndex);
                        }
                        // On the first entry musicOn is set before init runs, and music starts
                        // only after setup and garbage collection.
                        this.playScreen.musicOn = music;
                        this.playScreen.init();
                        menuBar.stop();
                        System.gc();
                        if (music) {
                            SoundPlayer.getInstance().play(this.playScreen.musicIds[0]);
                        }
                    } else {
                        // Re-entry repeats the setup on the existing PlayScreen but skips init.
                        MenuBar menuBar = new MenuBar(this.playScreen, 8, 108, this.gameData[0], this.smallFont);
                        if (this.gameScreen != null && this.gameScreen.backgroundImage != null) {
                            background = this.gameScreen.backgroundImage;
                        } else {
                            background = ImageCache.getInstance().loadImage("menubg.png");
                        }
                        menuBar.image = background;
                        this.playScreen.reset();
                        this.playScreen.showHints = showHints;
                        this.playScreen.vibrate = vibrate;
                        if (resumeSaved) {
                            this.playScreen.loadSaved();
                        } else {
                            // setActive(true) is called only for a new game, not when restoring a
                            // saved one.
                            this.playScreen.setActive(true);
                            this.playScreen.startAt(levelIndex);
                        }
                        // Here music starts before musicOn is copied to the screen, the reverse of
                        // the first-entry order.
                        if (music) {
                            SoundPlayer.getInstance().play(this.playScreen.musicIds[0]);
                        }
                        this.playScreen.musicOn = music;
                        menuBar.stop();
                        System.gc();
                    }
                    // Runs for both branches; when it returns the loop reads state again.
                    this.playScreen.finish();
                    break;
            }
        }
    }
}
