package app.ui;

/**
 * Turns key presses and releases into a ring buffer of (mode, char) entries, where mode 0 is a
 * press and mode 1 a release, or in composing mode builds multi-tap text in a StringBuffer.
 */
public final class TextEntry {

	// values for the selected mode
	public byte currentMode;
	public char currentChar;

	private int lastKey = -1;
	public boolean keysEnabled = true;
	public boolean numericEnabled = true;
	public boolean hasPending = false;

	// multitap related
	public StringBuffer text;
	private char[][] keyChars;
	private long lastPressTime;

	// internal keyboard entry buffers
	private short readIndex;
	private short writeIndex;
	private byte[] modes;
	private char[] chars;

	public TextEntry(String keys) {
		loadKeys(keys);
	}

	// load the keys definition
	private void loadKeys(String keys) {

		// Only the first ten '^'-separated groups are used, one per digit key; fewer than ten
		// groups throws ArrayIndexOutOfBoundsException.
		char[][] keyChars = new char[10][];
		String[] array = TextUtils.split(keys, '^');

		for (int i = 0; i < keyChars.length; i++) {
			String element = array[i];
			// split turns empty groups into null, so an empty group leaves that digit with no
			// letters and cycleKey ignores it.
			if (element != null) {
				keyChars[i] = new char[element.length()];
				for (int j = 0; j < element.length(); j++)
					keyChars[i][j] = element.charAt(j);

			} else
				keyChars[i] = new char[0];
		}

		// The 60-slot buffer holds at most 59 unread entries, since a write that catches up with
		// readIndex makes the buffer read as empty.
		setup(keyChars, 60);

		composing = false;
		cycleIndex = 0;
		text = null;
	}

	// setup character entry
	private void setup(char[][] keys, int bufferSize) {
		keyChars = keys;
		writeIndex = readIndex = 0;
		modes = new byte[bufferSize];
		chars = new char[bufferSize];
		hasPending = false;
	}

	// read the next entry on the buffer
	public final synchronized char next() {
		if (hasPending) {
			currentMode = modes[readIndex];
			currentChar = chars[readIndex];
			advance();
			return currentChar;
		}
		// A backspace here means nothing was queued; callers check hasPending first.
		return '\b'; // return backspace
	}

	public final synchronized void press(int key) {

		if (!keysEnabled)
			return;

		if (composing) {

			// in composing mode digits cycle the multi-tap
			// letters, other keys get inserted
			pressComposing(key);

		} else {

			// in normal mode the key is queued as a press (mode 0)

			int index;

			if ((index = keyToDigit(key)) != -1)
				enqueue((byte) 0, "0123456789".charAt(index));
			else {
				char c;
				// Keys the mapper turns into '\b' are dropped rather than queued.
				if ((c = KeyMapper.toChar(key)) == '\b')
					return;
				enqueue((byte) 0, c);
			}

		}
	}

	public final synchronized void release(int key) {

		// Releases are queued only while numericEnabled is set and never while composing.
		if (!numericEnabled | composing)
			return;

		// the key is queued as a release (mode 1)

		int index;

		if ((index = keyToDigit(key)) != -1)
			enqueue((byte) 1, "0123456789".charAt(index));
		else {
			char c;
			if ((c = KeyMapper.toChar(key)) == '\b')
				return;
			enqueue((byte) 1, c);
		}
	}

	private synchronized void pressComposing(int key) {

		int index;

		// number keys cycle the multi-tap
		if ((index = keyToDigit(key)) != -1)
			cycleKey(index);

		// other key presses get inserted
		else {
			char c;
			if ((c = KeyMapper.toChar(key)) == '\b')
				return;
			enqueue((byte) 0, c);
		}
	}

	// returns the key index (0x30 to 0x39 => 0 to 9) if pressed.
	private static int keyToDigit(int key) {
		switch (key) {
		case 0x30:
			return 0;

		case 0x31:
			return 1;

		case 0x32:
			return 2;

		case 0x33:
			return 3;

		case 0x34:
			return 4;

		case 0x35:
			return 5;

		case 0x36:
			return 6;

		case 0x37:
			return 7;

		case 0x38:
			return 8;

		case 0x39:
			return 9;
		}

		return -1;
	}

	private void cycleKey(int key) {

		long now = System.currentTimeMillis();
		// Digits whose group is empty, or out of range, are ignored and leave lastKey and the
		// timer unchanged.
		if (key < 0 || key >= keyChars.length || keyChars[key].length <= 0)
			return;

		// if the last keypress is within a second, cycle the current key
		if (key == lastKey) {
			// A repeat of the same digit within 1000 ms replaces the last letter with the next
			// one; for "ABC2" presses go A, B, C, 2, A.
			if (lastPressTime + 1000 > now && keyChars[key].length > 1) {
				deleteLast();
				cycleIndex = (cycleIndex + 1) % keyChars[key].length;
				text.append(keyChars[key][cycleIndex]);
			} else if (text.length() >= 8)
				return;
			else {
				cycleIndex = 0;
				text.append(keyChars[key][cycleIndex]);
			}
		} else if (text.length() >= 8)
			return;
		else {
			cycleIndex = 0;
			text.append(keyChars[key][cycleIndex]);
		}
		// The timer restarts on every accepted press, so a steady run of taps keeps cycling the
		// same letter.
		lastPressTime = now;
		lastKey = key;

	}

	private void deleteLast() {
		if (text.length() > 0) {
			text.deleteCharAt(text.length() - 1);
		}
	}

	// queues an entry on the ring buffer
	private void enqueue(byte mode, char c) {

		modes[writeIndex] = mode;
		chars[writeIndex++] = c;

		// The write index wraps at the array end and is not checked against readIndex, so a full
		// buffer overwrites unread entries.
		if (writeIndex == chars.length)
			writeIndex = 0;

		hasPending = true;
	}

	private void advance() {
		if (++readIndex == chars.length)
			readIndex = 0;

		// The buffer is empty exactly when the read index catches up with the write index.
		hasPending = readIndex != writeIndex;
	}

	private boolean composing = false;
	private int cycleIndex = 0;

	public final void setComposing(boolean status) {
		composing = status;
		// Turning composing on always starts with an empty text; turning it off keeps the old
		// text.
		if (composing)
			text = new StringBuffer();
	}
}
