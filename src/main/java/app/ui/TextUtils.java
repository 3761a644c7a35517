/*
 * Static helpers for text, PNG palettes and bevelled boxes. loadLines and split turn byte or
 * string data into arrays, and replace substitutes substrings. patchPngPalette rewrites palette
 * entries in a PNG byte array and recomputes the chunk CRC with crc32. drawBox uses shadeColor to
 * derive its highlight and shadow colors.
 */
package app.ui;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextUtils {

	public static String[] lines;

	static {
		new Random();
	}

	public static boolean loadLines(String location) {

		lines = null;
		// Bytes come from ImageCache and are decoded with the platform default encoding; the
		// static lines array then gets one entry per '\n'-separated line.
		String result = new String(ImageCache.getInstance()
				.getBytes(location));

		StringSplitter splitter = new StringSplitter(result, '\n');

		lines = new String[splitter.remaining];

		for (int i = 0; i < lines.length; i++) {
			lines[i] = splitter.next();

			// remove the pesky \r
			if (lines[i].endsWith("\r"))
				lines[i] = lines[i].substring(0, lines[i].length() - 1);
		}

		return true;
	}

	// replaces a string on another
	public static String replace(String str, String key, String entry) {

		// Empty input or an empty key returns str unchanged; otherwise every match is replaced
		// left to right.
		if (str.length() == 0)
			return str;

		// text without changes
		StringBuffer result = new StringBuffer();

		int key_length;
		int replace_pos;

		key_length = key.length();

		if (key_length == 0)
			return str;

		// For example, replace("a¬b¬", "¬", "\n") appends "a\n", then "b\n", then the empty rest,
		// giving "a\nb\n".
		while ((replace_pos = str.indexOf(key)) != -1) {

			// replace_pos - key_length + key.length() equals replace_pos, so this appends the text
			// before the match followed by entry.
			if (replace_pos != 0)
				result.append(str.substring(0, replace_pos - key_length
						+ key.length())
						+ entry);
			else
				result.append(entry);

			// Cutting past the match means inserted text is never scanned again.
			str = str.substring(replace_pos + key_length);
		}

		result.append(str);

		return result.toString();
	}

	public static String[] split(String data, char divider) {
		Vector array = new Vector();

		int start = 0;
		int end = data.indexOf(divider);

		while (end >= 0) {
			String cadena = data.substring(start, end);

			// Empty pieces become null, so split("a^^b^", '^') gives {"a", null, "b", null}.
			if (cadena.equals(""))
				cadena = null;

			array.addElement(cadena);

			// advance
			start = end + 1;
			end = data.indexOf(divider, start);
		}

		String cadena = data.substring(start, data.length());

		if (cadena.equals("")) {
			cadena = null;
		}

		array.addElement(cadena);

		String[] result = new String[array.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = (String) array.elementAt(i);

		return result;
	}

	// patches out a png palette
	public static boolean patchPngPalette(byte[] buffer, short[][] colorEntries) {

		// Starts past the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, the
		// data and a 4-byte CRC, so other chunks are skipped by 8 + l + 4.
		int pos = 8;

		// walk the chunks looking for the palette chunk
		verify: for (;;) {

			// if there is no more place to look for
			if (pos >= buffer.length)
				return false;

			// get the length of each chunk
			int l = buffer[pos] << 24;
			l += (buffer[pos + 1] & 0xFF) << 16;
			l += (buffer[pos + 2] & 0xFF) << 8;
			l += buffer[pos + 3] & 0xFF;

			boolean is_palette = false;

			// compare it against PLTE
			if (buffer[pos + 4] == (byte) 'P' && buffer[pos + 5] == (byte) 'L'
					&& buffer[pos + 6] == (byte) 'T'
					&& buffer[pos + 7] == (byte) 'E')
				is_palette = true;

			// we found the palette chunk
			if (is_palette) {

				// patch the each palette entry with new values
				int palette_buffer = pos + 8;
				for (int i = 0; i < colorEntries.length; i++) {
					// Each colorEntries row is {palette index, red, green, blue}; entries are 3
					// bytes, so index 2 starts 6 bytes into the data.
					int entryPos = palette_buffer + colorEntries[i][0] * 3;

					// write the three colors into each
					buffer[entryPos] = (byte) (colorEntries[i][1] & 0xFF);
					buffer[entryPos + 1] = (byte) (colorEntries[i][2] & 0xFF);
					buffer[entryPos + 2] = (byte) (colorEntries[i][3] & 0xFF);
				}

				// update the crc for the whole palette block
				long crc = crc32(buffer, pos + 4, l + 4);

				// write CRC32 as integer
				int crc_position = pos + 8 + l;
				// The CRC covered the chunk type and data, starting at pos + 4 for l + 4 bytes,
				// and is stored big-endian right after the data.
				buffer[crc_position] = (byte) ((crc & 0xFF000000L) >> 24);
				buffer[crc_position + 1] = (byte) ((crc & 0x00FF0000L) >> 16);
				buffer[crc_position + 2] = (byte) ((crc & 0x0000FF00L) >> 8);
				buffer[crc_position + 3] = (byte) (crc & 0x00FFL);

				break verify;
			}

			// else skip to next block
			pos = pos + 8 + l + 4;
		}

		return true;
	}

	// quick crc calc
	private static int crcTable[];

	private static long crc32(byte[] buffer, int pos, int len) {

		// pre-compute table (if needed)
		if (crcTable == null) {
			// The 256-entry table for the reflected CRC-32 polynomial is built once, on first use.
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				int k = 8;
				while (--k >= 0)
					if ((c & 1) != 0)
						c = 0xEDB88320 ^ (c >>> 1);
					else
						c >>>= 1;
				crcTable[n] = c;
			}
		}
		// reflected crc calculation
		int crc = 0xffffffff;
		while (--len >= 0) {
			// Table-driven CRC-32 starts at all ones, folds in each byte and inverts at the end;
			// the final mask returns it as a non-negative long.
			crc = crcTable[(crc ^ buffer[pos++]) & 0xff] ^ (crc >>> 8);
		}
		crc = crc ^ 0xffffffff;

		return 0xffffffffL & crc;
	}

	public static void drawBox(Graphics G, int x, int y, int width, int height,
			int color, int depth) {

		G.setColor(color);
		G.fillRect(x, y, width, height);

		// The highlight is 50 lighter and the shadow 100 darker per channel, so 0xC0C0C0 gives
		// 0xF2F2F2 and 0x5C5C5C.
		int highlight = shadeColor(color, 50);
		int shadow = shadeColor(color, -100);

		G.setColor(highlight);
		G.fillRect(x, y, depth, height);
		G.fillRect(x, y, width, depth);

		// Shadow edges are drawn last, so the top-right and bottom-left corners take the shadow
		// color.
		G.setColor(shadow);
		G.fillRect(x, y + height - depth, width, depth);
		G.fillRect(x + width - depth, y, depth, height);
	}

	/**
	 * Adds amount to each of red, green and blue, clamps each to 0..255 and forces full alpha; any
	 * input alpha is dropped.
	 */
	public static int shadeColor(int color, int amount) {

		int blue = (0x0000FF & color);
		int green = (0x00FF00 & color) >> 8;
		int red = (0xFF0000 & color) >> 16;

		blue += amount;
		green += amount;
		red += amount;

		if (blue > 0xFF)
			blue = 0xFF;

		if (blue < 0)
			blue = 0;

		if (green > 0xFF)
			green = 0xFF;

		if (green < 0)
			green = 0;

		if (red > 0xFF)
			red = 0xFF;

		if (red < 0)
			red = 0;

		return 0xFF000000 | (0x0000FF & red) << 16
				| (0x0000FF & green) << 8 | (0x0000FF & blue);
	}

}
