/*
 * Serves named binary resources, mostly images, packed into numbered class-path files /resource.1,
 * /resource.2 and so on. Each pack starts with index entries of UTF name, char offset and char
 * size, ended by the name *EOF*; loadIndex reads every pack's index into parallel arrays the first
 * time the singleton is requested. A lookup finds a name by linear search and reads its bytes by
 * skipping to the offset inside its pack, unless preload has kept them in cache; evict drops one
 * cached entry.
 */
package app.ui;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache {

    /**
     * Number of pack files found, counted from 1 with no gaps.
     */
    private int resourceCount = 0;
    /**
     * Entries indexed across all packs; the arrays below are parallel and indexed by entry.
     */
    private int entryCount;
    public String lista[];
    /**
     * Pack number holding each entry.
     */
    private short archivo[];
    /**
     * Position of the entry's data counted from the start of its pack file.
     */
    private char offset[];
    /**
     * Entry size in bytes, at most 65535 as a char.
     */
    private char tamano[];
    /**
     * Bytes kept in memory by preload; null when not cached.
     */
    private byte cache[][];
    private static ImageCache instance;

    /**
     * Creates the instance and reads the index only on the first call.
     */
    public static final ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
            instance.loadIndex();
        }
        return instance;
    }

    private static final Image createFilledImage(final int width, final int height, final int color) {
        // Crea una Image, le aplica un color con el Graphics y la devuelve
        final Image img = Image.createImage(width, height);
        final Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        return img;
    }

    /**
     * setColor uses only the low 24 bits, so this fills black.
     */
    public final Image createBlackImage(int width, int height) {
        return createFilledImage(width, height, 0xFF000000);
    }

    /** Lee el indice de todos los archivos de recursos. */

    private void loadIndex() {

        entryCount = 0;

        // Room for 200 entries across all packs together.
        int LISTSIZE = 200;

        lista = new String[LISTSIZE];
        archivo = new short[LISTSIZE];
        offset = new char[LISTSIZE];
        tamano = new char[LISTSIZE];
        cache = new byte[LISTSIZE][];

        InputStream isIndex;
        DataInputStream bsIndex;

        int n = 1;

        short resourceId = (short) n;

        // Packs are probed in order until one is missing, so their numbering must have no gaps.
        while ((isIndex = getClass().getResourceAsStream("/resource." + n)) != null) {

            resourceCount = n;

            bsIndex = new DataInputStream(isIndex);

            // The *EOF* name is stored at entryCount without being counted, so the next pack's
            // first entry overwrites it.
            while (readEntry(resourceId, bsIndex)) {
            }

            try {
                bsIndex.close();
                bsIndex = null;
                isIndex = null;
            } catch (IOException e) {
            }
            n++;
            resourceId = (short) n;
        }

        int ENTRYCOUNT;
        // Counts names up to the first null, which includes the last pack's *EOF* slot, so the
        // trimmed arrays hold entryCount + 1 items.
        for (ENTRYCOUNT = 0; ENTRYCOUNT < lista.length; ENTRYCOUNT++) {
            if (lista[ENTRYCOUNT] == null) {
                break;
            }
        }

        short[] archivo2 = new short[ENTRYCOUNT];
        char offset2[] = new char[ENTRYCOUNT];
        char tamano2[] = new char[ENTRYCOUNT];

        for (int i = 0; i < archivo2.length; i++) {
            archivo2[i] = archivo[i];
            offset2[i] = offset[i];
            tamano2[i] = tamano[i];
        }

        // lista and cache keep all 200 slots; only the three numeric arrays are trimmed.
        archivo = archivo2;
        offset = offset2;
        tamano = tamano2;

    }

    /**
     * True after storing one complete entry; false on *EOF* or an I/O error, either of which ends
     * the pack.
     */
    private boolean readEntry(short resourceId, DataInputStream bs) {

        try {
            archivo[entryCount] = resourceId;
            lista[entryCount] = bs.readUTF();
            if (lista[entryCount].equals("*EOF*")) {
                return false;
            }
            offset[entryCount] = bs.readChar();
            tamano[entryCount] = bs.readChar();
            entryCount++;
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private byte[] readBytesByKey(String key) {

        int index = indexOf(key);

        if (index == -1) {
            return null;
        }

        return readResource(index);
    }

    /**
     * Reads every pack once and keeps the bytes of entries named in keys. Within a pack it skips
     * to the first entry's offset and then reads entries back to back, relying on their data being
     * stored contiguously in index order.
     */
    public final void preload(String[] keys) {

        byte[] buff;
        InputStream is;
        int index = 0, inicio = 0;

        for (int id = 1; id <= resourceCount; id++) {

            is = getClass().getResourceAsStream("/resource." + id);
            DataInputStream bs = new DataInputStream(is);

            try {
                bs.skipBytes(offset[inicio]);
                for (int a = inicio; a < entryCount; a++) {
                    if (lista[a].equals("*EOF*")) {
                        bs.close();
                        return;
                    }
                    if (archivo[a] > id) {
                        inicio = a;
                        break;
                    }

                    buff = new byte[tamano[a]];
                    index = bs.read(buff);
                    // read may return fewer bytes than requested, so it repeats until the entry is
                    // full.
                    while (index < tamano[a]) {
                        index += bs.read(buff, index, tamano[a] - index);
                    }

                    // Every entry is read to move the stream forward, but only the requested ones
                    // are kept.
                    if (containsString(keys, lista[a])) {
                        cache[a] = buff;
                    }

                }

                bs.close();
                bs = null;
                is = null;
            } catch (IOException ex) {
                ex.printStackTrace();
                break;
            }
        }
    }

    public final void evict(String key) {

        int index = indexOf(key);

        if (index == -1) {
            return;
        }

        cache[index] = null;
    }

    /**
     * Linear search with equals; array must not hold null elements.
     */
    private static boolean containsString(String[] array, String s) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search; returns -1 for an absent key or on reaching an unused slot.
     */
    private int indexOf(String key) {

        for (int a = 0; a < entryCount; a++) {
            if (lista[a] == null) {
                return -1;
            }
            if (key.equals(lista[a])) {
                return a;
            }
        }

        return -1;
    }

    /**
     * Returns the cached array itself if present; otherwise opens the entry's pack, skips offset
     * bytes and reads exactly tamano bytes, returning null on an I/O error.
     */
    private byte[] readResource(int i) {

        InputStream is;
        DataInputStream bs;
        byte[] buff = null;
        int index = 0;

        if (cache[i] != null) {
            return cache[i];
        }

        is = getClass().getResourceAsStream("/resource." + archivo[i]);

        bs = new DataInputStream(is);
        buff = new byte[tamano[i]];

        try {
            bs.skipBytes(offset[i]);
            index = bs.read(buff);
            while (index < tamano[i]) {
                index += bs.read(buff, index, tamano[i] - index);
            }
            bs.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        bs = null;
        is = null;
        return buff;

    }

    /**
     * key must name an indexed entry, since an unknown key yields null bytes.
     */
    public final Image loadImage(String key) {
        byte[] bs = readBytesByKey(key);
        return Image.createImage(bs, 0, bs.length);
    }

    /**
     * May hand back the cached array itself, so callers should not modify it.
     */
    public final byte[] getBytes(String key) {
        return readBytesByKey(key);
    }
}
