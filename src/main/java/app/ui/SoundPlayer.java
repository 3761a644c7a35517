package app.ui;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Caches up to 12 realized players and keeps at most one of them playing.
 */
public final class SoundPlayer {

	private static SoundPlayer instance;
	private boolean enabled = true;

	// volume parameter
	public static int volume = 100;

	// real player cache
	private static Player[] players;
	private static int[] playerTypes;
	private static int count;		// sound count

	// limited to one playing at the same time!
	private static int currentPlayer = -1;

	private SoundPlayer() {
		players = new Player [ 12 ];
		playerTypes = new int [ 12 ];
		count = -1;
	}

	public static SoundPlayer getInstance() {
		if (instance == null)
			instance = new SoundPlayer();
		return instance;
	}

	// play one shot!
	public final void play(int index) {
		playInternal(index, false);
	}

	private void playInternal(int index, boolean loop) {

		// Indices 12 and up, and -1, are ignored silently.
		if (index >= 12 || index == -1)
			return;

		// return if sound is disabled
		if (!enabled)
			return;

		// when looping, a playing sound with a higher index takes priority
		if (loop) {
			refreshCurrent();
			// A looping request does not replace a still-playing sound with a higher index.
			if (currentPlayer > index)
				return;
		}

		// limit to one player at the same time
		stop(currentPlayer);

		// play it!
		switch (playerTypes[index]) {

		case 2: // Real player
			VolumeControl vC = (VolumeControl) players[index]
					.getControl("VolumeControl");
			if (vC != null) {
				// value in percent!
				vC.setLevel(volume);
			}

			// retry starting up to five times
			boolean started = false;
			int i = 0;
			// Each start is tried up to five times; MediaException failures are only logged.
			while (!started && i < 5) {
				try {
					players[index].start();
					currentPlayer = index;
					started = true;
				} catch (MediaException e) {
					e.printStackTrace();
					i++;
				}
			}
			break;
		}
	}

	public static void stop(int index) {

		if (index >= 12 || index == -1)
			return;

		if (index < 0 || index > playerTypes.length)
			return;

		switch (playerTypes[index]) {

		case 2: // Real player
			boolean stopped = false;
			// The stop call is repeated until it no longer throws.
			while (!stopped) {
				try {
					players[index].stop();
					stopped = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}

		currentPlayer = -1;
	}

	// load a sound resource
	public static int load(String resource_location) {

		// The slot counter advances before any checks, so a rejected load still uses up a slot
		// index.
		count++;

		if (resource_location == null)
			return -1;

		if (count == 12)
			return -1;

		String extension;
		extension = resource_location.substring(resource_location
				.lastIndexOf('.'));
		extension = extension.toLowerCase();

		if (!(extension.equals(".wav") || extension.equals(".amr")
				|| extension.equals(".mid"))) {
			return -1;
		}

		byte[] soundBytes = ImageCache.getInstance().getBytes(
				resource_location);
		if (soundBytes == null)
			return -1;

		try {

			Player player;
			ByteArrayInputStream is;

			is = new ByteArrayInputStream(soundBytes);

			if (extension.equals(".mid")) {
				player = Manager.createPlayer(is, "audio/midi");
			} else {
				player = Manager.createPlayer(is, "audio/"
						+ extension.substring(1));
			}

			player.realize();
			players[count] = player;

			playerTypes[count] = 2;
			return count;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	private static int refreshCurrent() {
		if (currentPlayer == -1)
			return -1;
		switch (playerTypes[currentPlayer]) {
		case 2: // Real player
			// Any state but STARTED means the tracked sound has finished.
			if (players[currentPlayer].getState() != Player.STARTED)
				currentPlayer = -1;
			break;

		}
		return currentPlayer;
	}

	// stops all loaded players
	public final void stopAll() {
		for (int i = 0; i <= count; i++)
			stop(i);
	}

}
