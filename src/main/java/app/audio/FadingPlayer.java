/*
 * Keeps one MediaPlayer and moves its volume between silence and full. PAUSED goes by FADE_IN to
 * PLAYING, and PLAYING goes by FADE_OUT back to PAUSED; RELEASED and ERROR end all fades.
 * startFade posts a Ramp on a Handler. Each Ramp step sets level, and applyVolume writes level
 * times maxVolume to the player. All changes happen under this object's lock, and only the Ramp
 * held in ramp may act. Any IllegalStateException from the player goes through fail.
 */
package app.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.belritia.common.util.Logger;

/**
 * A prepared MediaPlayer whose volume is ramped in or out. A ramp steps on a Handler of the
 * looper that started it (DualPlayerWrapper's MessageLoop thread), so it works on any looper
 * thread. The player's volume is the ramp level times the stream level.
 */
public class FadingPlayer {

	public enum PlayerState {
		/** Prepared but not sounding: before the first fade-in and after each fade-out. */
		PAUSED,
		FADE_IN,
		PLAYING,
		FADE_OUT,
		RELEASED,
		ERROR
	}

	private static final String TAG = "FadingPlayer";
	/**
	 * A 500 ms fade takes about 33 steps. Each step sets the level from the elapsed time, not from
	 * the step count.
	 */
	private static final int STEP_MS = 15;

	private final MediaPlayer player;
	private final AudioManager audioManager;
	private PlayerState state = PlayerState.PAUSED;
	/** Ramp level, 0..1. */
	private float level;
	/** Stream level, 0..1, that caps the player's volume. */
	private float maxVolume;
	private Handler fadeHandler;
	private Ramp ramp;

	public FadingPlayer(MediaPlayer player, AudioManager audioManager) {
		this.player = player;
		this.audioManager = audioManager;
		// level starts at 0, so the constructor leaves the player silent until the first fade-in.
		maxVolume = readStreamLevel();
		try {
			applyVolume();
		} catch (IllegalStateException e) {
			fail(e);
		}
	}

	/**
	 * Ramps the volume to full (FADE_IN) or to silence (FADE_OUT) over ms. A fade-in starts a
	 * paused player and ends PLAYING; a fade-out ends paused, rewound and PAUSED. A fade towards
	 * where the player already is or is heading, or on a RELEASED or ERROR player, does nothing.
	 */
	public synchronized void startFade(PlayerState fade, int ms) {
		if (state == PlayerState.RELEASED || state == PlayerState.ERROR) {
			return;
		}
		if (fade == PlayerState.FADE_IN) {
			if (state == PlayerState.FADE_IN || state == PlayerState.PLAYING) {
				return;
			}
			// Only a paused player is restarted from silence. A fade-in that interrupts a FADE_OUT
			// keeps the player running and reverses from the current level.
			if (state == PlayerState.PAUSED) {
				level = 0f;
				try {
					applyVolume();
					player.start();
				} catch (IllegalStateException e) {
					fail(e);
					return;
				}
			}
		} else if (fade == PlayerState.FADE_OUT) {
			if (state == PlayerState.FADE_OUT || state == PlayerState.PAUSED) {
				return;
			}
		} else {
			return;
		}
		// The state changes before the old ramp is dropped, and the new Ramp reads level when it
		// is built. So a fade-out that interrupts a fade-in at level 0.6, with ms 500, moves 0.6
		// to 0 over the full 500 ms.
		state = fade;
		cancelRamp();
		// A thread with no looper, where Looper.myLooper() is null, gets its steps run on the main
		// looper.
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		if (fadeHandler == null || fadeHandler.getLooper() != looper) {
			fadeHandler = new Handler(looper);
		}
		ramp = new Ramp(fade == PlayerState.FADE_IN ? 1f : 0f, ms);
		fadeHandler.post(ramp);
	}

	public boolean isPlaying() {
		if (getState() == PlayerState.RELEASED) {
			return false;
		}
		try {
			return player.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	/** Stops any ramp and pauses where the player is. */
	public synchronized void pause() {
		// The ramp is dropped before the RELEASED/ERROR check, so those states also lose any
		// pending step. level is kept; a later fade-in from PAUSED resets it to 0 and resumes from
		// the paused position.
		cancelRamp();
		if (state == PlayerState.RELEASED || state == PlayerState.ERROR) {
			return;
		}
		try {
			if (player.isPlaying()) {
				player.pause();
			}
			state = PlayerState.PAUSED;
		} catch (IllegalStateException e) {
			fail(e);
		}
	}

	/** Milliseconds, or 0 if the player cannot tell. */
	public int getDuration() {
		try {
			return player.getDuration();
		} catch (IllegalStateException e) {
			return 0;
		}
	}

	/** Milliseconds, or 0 if the player cannot tell. */
	public int getCurrentPosition() {
		try {
			return player.getCurrentPosition();
		} catch (IllegalStateException e) {
			return 0;
		}
	}

	public synchronized PlayerState getState() {
		return state;
	}

	/** RELEASED and ERROR also stop any ramp. */
	public synchronized void setState(PlayerState state) {
		this.state = state;
		if (state == PlayerState.RELEASED || state == PlayerState.ERROR) {
			cancelRamp();
		}
	}

	/** Rereads the stream level and applies it to the current volume. */
	public synchronized void updateVolume() {
		// maxVolume is reread even for a RELEASED or ERROR player; only the write to the player is
		// skipped.
		maxVolume = readStreamLevel();
		if (state == PlayerState.RELEASED || state == PlayerState.ERROR) {
			return;
		}
		try {
			applyVolume();
		} catch (IllegalStateException e) {
			fail(e);
		}
	}

	private float readStreamLevel() {
		if (audioManager == null) {
			return 1f;
		}
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		if (max <= 0) {
			return 1f;
		}
		// Example: stream volume 9 of maximum 15 gives 0.6. The min keeps the result at most 1.
		return Math.min(1f, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) max);
	}

	private void applyVolume() {
		float v = level * maxVolume;
		player.setVolume(v, v);
	}

	private void cancelRamp() {
		if (ramp != null && fadeHandler != null) {
			fadeHandler.removeCallbacks(ramp);
		}
		// Clearing the field also stops a step that is already dequeued and waiting for the lock,
		// since Ramp.run returns once it is no longer the current ramp.
		ramp = null;
	}

	/** The player was released under us or broke: stop ramping and mark it, keeping RELEASED. */
	private void fail(IllegalStateException e) {
		Logger.warn(TAG, "player unusable: " + e);
		cancelRamp();
		// RELEASED is kept, so a player its owner released is not reported as ERROR.
		if (state != PlayerState.RELEASED) {
			state = PlayerState.ERROR;
		}
	}

	/** One fade: moves level from where it was to target linearly over ms, one step at a time. */
	private final class Ramp implements Runnable {
		private final float from;
		private final float target;
		private final int ms;
		private final long startTime;

		Ramp(float target, int ms) {
			this.from = level;
			this.target = target;
			this.ms = ms;
			this.startTime = SystemClock.uptimeMillis();
		}

		@Override
		public void run() {
			synchronized (FadingPlayer.this) {
				if (ramp != this) {
					return;
				}
				long elapsed = SystemClock.uptimeMillis() - startTime;
				// Example: ms 500, from 0, target 1. A step at elapsed 150 gives t 0.3 and level
				// 0.3; a late step jumps to its time's level. An ms of 0 or less finishes in one
				// step.
				float t = ms <= 0 ? 1f : Math.min(1f, elapsed / (float) ms);
				level = from + (target - from) * t;
				try {
					applyVolume();
					if (t < 1f) {
						fadeHandler.postDelayed(this, STEP_MS);
						return;
					}
					// On finishing, a fade-in becomes PLAYING. A fade-out pauses and rewinds with
					// seekTo(0), so the next fade-in starts the file from its beginning.
					ramp = null;
					if (state == PlayerState.FADE_IN) {
						state = PlayerState.PLAYING;
					} else {
						if (player.isPlaying()) {
							player.pause();
						}
						player.seekTo(0);
						state = PlayerState.PAUSED;
					}
				} catch (IllegalStateException e) {
					fail(e);
				}
			}
		}
	}
}
