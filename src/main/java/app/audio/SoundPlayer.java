/*
 * Keeps two static slots, each holding at most one DualPlayerWrapper for one note file. play stops
 * the slot's old wrapper, builds and starts a new one, and flags the slot's next fade call as the
 * fade-in. fade ignores that first call and treats every later one as a stop. The static methods
 * and the instance methods' blocks all lock SoundPlayer.class, so slot state changes under one
 * lock.
 */
package app.audio;

import android.media.AudioManager;

/**
 * MediaPlayer fallback for notes when MyPlayer is not available: two slots, each a
 * DualPlayerWrapper looping one note file. The slots are static, like MyPlayer's.
 */
public class SoundPlayer {

	/** Fades at least this long are user stops and use the wrapper's slower stop fade. */
	private static final int SLOW_STOP_MS = 500;

	private static final DualPlayerWrapper[] slots = new DualPlayerWrapper[2];
	private static final boolean[] fadeInPending = new boolean[2];

	private final MainPlayerController host;

	public SoundPlayer(MainPlayerController host) {
		this.host = host;
	}

	public void playOnPlayer1(AudioManager audioManager, String path) {
		play(0, audioManager, path);
	}

	public void playOnPlayer2(AudioManager audioManager, String path) {
		play(1, audioManager, path);
	}

	/** Throws IllegalStateException, leaving the slot empty, if the file cannot be loaded. */
	private void play(int index, AudioManager audioManager, String path) {
		synchronized (SoundPlayer.class) {
			// The slot is cleared first, so on a load failure below it stays empty, and the old
			// wrapper has already begun fading out.
			stopSlot(index, false);
			DualPlayerWrapper wrapper = new DualPlayerWrapper(host, audioManager, path);
			if (wrapper.getPlayerA() == null) {
				// A wrapper without player A is not kept; its primary MediaPlayer, if one was
				// made, is released here.
				if (wrapper.primaryPlayer != null) {
					wrapper.primaryPlayer.release();
				}
				throw new IllegalStateException("Cannot load " + path);
			}
			wrapper.startFader();
			slots[index] = wrapper;
			fadeInPending[index] = true;
		}
	}

	/** A slot is active from its play call until it is faded out or released. */
	public static synchronized boolean isPlayer1Active() {
		return slots[0] != null;
	}

	public static synchronized boolean isPlayer2Active() {
		return slots[1] != null;
	}

	/**
	 * The first fade after playOnPlayer1/2 on that slot is its fade-in, which the wrapper already
	 * runs, so it does nothing; any later fade stops the slot: it is inactive at once, and its
	 * wrapper fades out (the slower stop fade when ms >= 500) and releases itself. Slot is 1 or 2.
	 */
	public static synchronized void fade(int slot, int ms) {
		int index = slot - 1;
		// Example: after playOnPlayer1, fade(1, 300) only clears the flag, and a later fade(1,
		// 600) calls stopSlot(0, true). Slot numbers other than 1 and 2 are ignored.
		if (index < 0 || index > 1 || slots[index] == null) {
			return;
		}
		if (fadeInPending[index]) {
			fadeInPending[index] = false;
			return;
		}
		stopSlot(index, ms >= SLOW_STOP_MS);
	}

	/** Applies the current stream level to the active slots. */
	public void updateVolume() {
		synchronized (SoundPlayer.class) {
			for (DualPlayerWrapper wrapper : slots) {
				if (wrapper == null) {
					continue;
				}
				// A wrapper may not have made player B yet, so each player is checked for null.
				if (wrapper.getPlayerA() != null) {
					wrapper.getPlayerA().updateVolume();
				}
				if (wrapper.getPlayerB() != null) {
					wrapper.getPlayerB().updateVolume();
				}
			}
		}
	}

	/** Stops both slots; each wrapper fades out and releases itself. */
	public void release() {
		synchronized (SoundPlayer.class) {
			stopSlot(0, false);
			stopSlot(1, false);
		}
	}

	private static void stopSlot(int index, boolean slow) {
		DualPlayerWrapper wrapper = slots[index];
		// The slot is cleared before the wrapper is told to stop, so isPlayer1Active and
		// isPlayer2Active turn false at once while the fade-out runs. Callers hold the
		// SoundPlayer.class lock.
		slots[index] = null;
		fadeInPending[index] = false;
		if (wrapper != null) {
			wrapper.stopFader(slow);
		}
	}
}
