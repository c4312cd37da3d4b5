/*
 * Runs the note-playing screen, wiring its note views, position-shift buttons, volume buttons and
 * a panel of voice and scale buttons to their click handlers. A ScaleSet for the chosen scale
 * turns the current position and a note index into a note name. That note's encrypted asset is
 * decrypted into a Parse folder in the cache directory at startup, on voice changes and on scale
 * changes during auto-play, and is played from there. Playback uses two player slots of the native
 * MyPlayer when it is available and of SoundPlayer otherwise; a new note starts on the idle slot
 * while the other slot is faded. Callers attach an activity, call setupPanel before panel buttons
 * are used and resizeViews to size and reveal the notes, then start the animator from
 * createDestroyAnimator to fade out, release resources and delete the decrypted files.
 */
package app.audio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belritia.common.AppState;
import com.belritia.common.MyApplication;
import com.belritia.common.views.NoteView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nikos.player.MyPlayer;

import com.belritia.isokratisgold.R;

import crypto.NativeLibLoader;
import crypto.SoundDecrypter;

import com.belritia.common.util.Logger;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class MainPlayerController {
	private Activity activity;
	/**
	 * Index into the scale's positions and position labels; the shift buttons keep it between 0
	 * and positions.length - 2.
	 */
	private int currentPosition;
	private Button shiftDown1Button, shiftDown2Button, shiftDown6Button;
	private Button shiftUp1Button, shiftUp2Button, shiftUp6Button;
	private Button voiceButtons[];
	private Button scaleButtons[];
	/**
	 * Set through setAutoPlaying; while true, position shifts and some note keys are refused and
	 * decryption covers only the current position's notes.
	 */
	private boolean isSequencePlaying = false;
	protected Handler handler;
	private ImageView logoView;
	private View rootView;
	private int currentVolume = 0;
	private AudioManager audioManager;
	private ProgressDialog progressDialog;
	private int maxStreamVolume;
	/**
	 * Levels shown to the user run from 0 to this value and are scaled to and from the stream's
	 * own maximum.
	 */
	private int maxVolumeLevel = 15;
	private Button volumeDownButton, volumeUpButton;
	private SoundDecrypter soundDecrypter;
	private SoundPlayer sequencePlayer;
	private NoteView[] noteViews;
	/**
	 * Index of the note view whose sound was last started, or -1 when none has been.
	 */
	private int pressedNoteIndex = -1;
	private ScaleSet scale;
	private TextView titleView, volumeLabel;
	private int selectedScaleIndex = 0;
	protected Context context;
	/**
	 * Chosen once in the constructor from MyPlayer.available; every playback, stop and volume path
	 * branches on it.
	 */
	private boolean useNativePlayer = true;
	/**
	 * Note size from the last resizeViews call; it stays 0 until then, and updateScale applies it
	 * only when positive.
	 */
	private int noteScale;
	/**
	 * Output sample rate and buffer size as strings, parsed on each native note start; the
	 * constructor falls back to 44100 and 512 when the platform gives none.
	 */
	private String sampleRate = null, framesPerBuffer = null;
	/**
	 * Moves the position by 1, 2 or 6 steps down or up, clamped to the valid range.
	 */
	private View.OnClickListener octaveClickListener = new View.OnClickListener() {
		private static void enableView(View view) {
			view.setEnabled(true);
		}

		@Override
		public void onClick(View v) {
			if (isSequencePlaying) {
				showToast(R.string.autoPlayActive);
				return;
			}
			int newPos = currentPosition;
			if (v == shiftDown6Button || v == shiftDown2Button
					|| v == shiftDown1Button) {
				if (v == shiftDown6Button) {
					newPos = currentPosition - 6;
				} else if (v == shiftDown2Button) {
					newPos = currentPosition - 2;
				} else if (v == shiftDown1Button) {
					newPos = currentPosition - 1;
				}
				// A step past the bottom lands on 0, for example position 3 shifted down by 6
				// gives -3 and becomes 0; a clamped click returns before the button is briefly
				// disabled below.
				if (newPos < 0) {
					setPosition(0);
					return;
				}
				setPosition(newPos);
			} else if (v == shiftUp6Button || v == shiftUp2Button
					|| v == shiftUp1Button) {
				if (v == shiftUp6Button) {
					newPos = currentPosition + 6;
				} else if (v == shiftUp2Button) {
					newPos = currentPosition + 2;
				} else if (v == shiftUp1Button) {
					newPos = currentPosition + 1;
				}
				// The highest allowed position is length - 2, so with 20 positions a shift up from
				// 16 by 6 stops at 18.
				if (newPos > scale.getPositions().length - 2) {
					setPosition(scale.getPositions().length - 2);
					return;
				}
				setPosition(newPos);
			}
			// Disabling the button for 200 ms stops rapid repeated shifts; only unclamped moves
			// reach this.
			v.setEnabled(false);
			v.postDelayed(() -> enableView(v), 200);
		}
	};
	/**
	 * Starts, stops or switches the note whose view was tapped, alternating between the two player
	 * slots.
	 */
	private View.OnClickListener noteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The view id is the note's index 0 to 8, because bindViews replaces each note view's
			// id with its index.
			int key = v.getId();
			if (isSequencePlaying) {
				if (key == 6 || key == 7 || key == 8 || key == 0 || key == 4) {
					showToast(R.string.autoPlayActive);
					return;
				}
			}
			// Note names containing "0-1" have no sound; decryptAllRunnable skips the same names,
			// so no file exists for them.
			if (scale.getNoteName(currentPosition, key).contains("0-1")) {
				return;
			}

			if (activity != null) {
				if (activity.isFinishing()) {
					return;
				}
			}


			Logger.debug("MainPlayer", "play note: " + scale.getNoteName(currentPosition, key));


			// Every note view is disabled for 500 ms after any accepted tap, even when the player
			// checks below then return without playing.
			for (int i = 0; i < noteViews.length; i++) {
				noteViews[i].setEnabled(false);
				int finalI1 = i;
				noteViews[i].postDelayed(new Runnable() {

					@Override
					public void run() {
						if (noteViews[finalI1] != null) {
							noteViews[finalI1].setEnabled(true);
						}
					}
				}, 500);
			}

			if (useNativePlayer) {
				// With both native slots still active no new note can start, so the tap is
				// ignored.
				if (MyPlayer.isPlayer1Active() && (MyPlayer.isPlayer2Active())) {
					Logger.error("nik", "both are playing return!");
					return;
				}
				// A second tap on the sounding note stops it, unless the position changed since it
				// started: setPosition marks that view as temporary, which sends the tap to the
				// start branch to play the note at the new position.
				if ((key == pressedNoteIndex)
						&& (MyPlayer.isPlayer1Active() || MyPlayer.isPlayer2Active())
						&& (noteViews[pressedNoteIndex]
						.isTmpNoteView() == false)) {
					noteViews[pressedNoteIndex].setPressed(false);
					noteViews[key].setIsNotPlaying(300);
					if (MyPlayer.isPlayer1Active()) {
						MyPlayer.fade(1, 700);
					} else {
						MyPlayer.fade( 2, 700);
					}

				} else {
					// Before a new note starts, the previous view loses its temporary mark and, if
					// that note is enabled in the scale, its pressed and playing look.
					if (pressedNoteIndex != -1) {
						noteViews[pressedNoteIndex].setIsTmpNoteView(false);
						if (scale.isNoteDisabled(selectedScaleIndex,
								pressedNoteIndex) == false) {
							noteViews[pressedNoteIndex].setPressed(false);
							noteViews[pressedNoteIndex].setIsNotPlaying(300);
						}
					}

					try {
						// A sample rate or buffer size that is not a number makes parseInt throw,
						// which the catch below reports, so nothing is played.
						long arr[] = {Integer.parseInt(sampleRate),
								Integer.parseInt(framesPerBuffer)};

						// The new note goes to slot 1 when it is idle, otherwise to slot 2; the
						// new slot gets a 360 ms fade call and the other slot, if active, a 300 ms
						// one.
						if (MyPlayer.isPlayer1Active() == false) {
							// The file path matches the one decryptAllRunnable writes: cache
							// directory, "/Parse/", note name, ".dac".
							MyPlayer.Sp1(
									context.getPackageResourcePath(), arr,
									context.getCacheDir() + "/Parse/"
											+ scale.getNoteName(currentPosition, key)
											+ ".dac");

							MyPlayer.fade(1, 360);
							pressedNoteIndex = key;

							if (MyPlayer.isPlayer2Active()) {
								MyPlayer.fade( 2, 300);
							}
							noteViews[key].setPressed(true);
							noteViews[key].setIsPlaying(300);
						} else {
							MyPlayer.Sp2(
									context.getPackageResourcePath(), arr,
									context.getCacheDir() + "/Parse/"
											+ scale.getNoteName(currentPosition, key)
											+ ".dac");

							MyPlayer.fade( 2, 360);
							pressedNoteIndex = key;
							if (MyPlayer.isPlayer1Active()) {
								MyPlayer.fade(1, 300);
							}
							noteViews[key].setPressed(true);
							noteViews[key].setIsPlaying(300);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// Unlike the native path, the fallback fades both busy slots over 300 ms before
				// ignoring the tap.
				if ((SoundPlayer.isPlayer1Active() && SoundPlayer.isPlayer2Active())) {
					Logger.error("nik", "both are playing return!");
					SoundPlayer.fade( 1, 300);
					SoundPlayer.fade( 2, 300);
					return;
				}
				// Same stop, release and slot-choice rules as the native branch, played through
				// sequencePlayer.
				if (key == pressedNoteIndex && (SoundPlayer.isPlayer1Active() || SoundPlayer.isPlayer2Active())
						&& noteViews[pressedNoteIndex].isTmpNoteView() == false) {
					noteViews[pressedNoteIndex].setPressed(false);
					noteViews[key].setIsNotPlaying(300);


					if (SoundPlayer.isPlayer1Active()) {
						SoundPlayer.fade( 1, 700);
					} else {
						SoundPlayer.fade( 2, 700);
					}
				} else {
					if (pressedNoteIndex != -1) {
						noteViews[pressedNoteIndex].setIsTmpNoteView(false);
						if (scale.isNoteDisabled(selectedScaleIndex,
								pressedNoteIndex) == false) {
							noteViews[pressedNoteIndex].setPressed(false);
							noteViews[pressedNoteIndex].setIsNotPlaying(300);
						}
					}

					try {
						if (SoundPlayer.isPlayer1Active() == false) {
							sequencePlayer.playOnPlayer1(audioManager,
									context.getCacheDir() + "/Parse/"
											+ scale.getNoteName(currentPosition, key)
											+ ".dac");
							SoundPlayer.fade( 1, 360);
							pressedNoteIndex = key;
							if (SoundPlayer.isPlayer2Active()) {
								SoundPlayer.fade( 2, 300);
							}
							noteViews[key].setPressed(true);
							noteViews[key].setIsPlaying(300);
						} else {
							sequencePlayer.playOnPlayer2(audioManager,
									context.getCacheDir() + "/Parse/"
											+ scale.getNoteName(currentPosition, key)
											+ ".dac");
							SoundPlayer.fade( 2, 360);
							pressedNoteIndex = key;
							if (SoundPlayer.isPlayer1Active()) {
								SoundPlayer.fade( 1, 300);
							}
							noteViews[key].setPressed(true);
							noteViews[key].setIsPlaying(300);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}
	};

	/**
	 * Creates the scale, restores saved state once, binds and fills the views, then queues
	 * decryption and reads the audio output properties.
	 */
	public MainPlayerController(Context context, View root, Handler handler, AudioManager audioManager, int selectedVoice) {
		this.rootView = root;
		this.context = context;
		this.handler = handler;
		this.audioManager = audioManager;
		if (MyPlayer.available) {
			useNativePlayer = true;
		} else {
			useNativePlayer = false;
		}
		// asPlayerHost returns this controller, so the fallback player is built around it.
		sequencePlayer = new SoundPlayer(asPlayerHost());

		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		currentVolume = 8;
		maxStreamVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The level is converted to stream units, rounded up so that it reads back as the same
		// level. With a stream maximum of 25, level 8 becomes 14, and 14 * 15 / 25 reads back 8.
		audioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC,
				(currentVolume * maxStreamVolume + maxVolumeLevel - 1) / maxVolumeLevel,
				0);
		// The decrypter, note view array and scale must exist before bindViews, which reads the
		// scale's position labels and fills the array.
		soundDecrypter = new SoundDecrypter(context);
		NativeLibLoader.load();
		noteViews = new NoteView[9];
		scale = new ScaleSet(selectedScaleIndex);
		// Starts in the middle; with 21 positions this is (21 - 1) / 2 = 10.
		currentPosition = (scale.getPositions().length - 1) / 2;
		// Saved position and scale are restored only when the restore flag is set, and the flag is
		// cleared so later launches start fresh.
		boolean b = MyApplication.getInstance().getPreferences()
				.getBoolean(AppState.KEY_RESTORE_STATE, false);
		if (b) {
			currentPosition = MyApplication.getInstance().getPreferences()
					.getInt(AppState.KEY_POSITION, currentPosition);
			selectedScaleIndex = MyApplication.getInstance().getPreferences()
					.getInt(AppState.KEY_SCALE, 0);
			MyApplication.getInstance().putBoolean(AppState.KEY_RESTORE_STATE, false);
		}
		// bindViews must precede updateScale, which writes to the note views and shift buttons it
		// finds; updateScale then applies any restored scale index.
		bindViews();
		updateScale(selectedScaleIndex);
		// With reset true this only persists the current voice index.
		selectVoice(selectedVoice, true);

		// Decryption is only queued here, so the sample rate and buffer size below are set before
		// the queued work or any tap can need them.
		handler.post(decryptAllRunnable);
		// The output-property queries exist only from API 17, so older devices always use the
		// defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

			sampleRate = audioManager
					.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			framesPerBuffer = audioManager
					.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
		}
		if (sampleRate == null) {
			sampleRate = "44100";
		}
		if (framesPerBuffer == null) {
			framesPerBuffer = "512";
		}
	}

	/**
	 * Stores and persists the position and shows its label; newPos must be a valid index into the
	 * position labels.
	 */
	private void setPosition(int newPos) {
		currentPosition = newPos;
		MyApplication.getInstance().putInt(AppState.KEY_POSITION, currentPosition);
		// Marking the sounding view as temporary makes its next tap start the note at the new
		// position instead of stopping it.
		if (pressedNoteIndex != -1) {
			noteViews[pressedNoteIndex].setIsTmpNoteView(true);
		}
		titleView.setText(scale.getPositionLabels()[currentPosition]);
	}

	/**
	 * Highlights the button whose index equals AppState.selectedIndex; voiceButtons must already
	 * be filled by setupPanel.
	 */
	private void highlightVoiceButtons() {
		for (int voice = 0; voice < voiceButtons.length; voice++) {
			if (voice == AppState.selectedIndex) {
				voiceButtons[voice]
						.setBackgroundResource(R.drawable.button_selected);
			} else {
				voiceButtons[voice]
						.setBackgroundResource(R.drawable.button_normal);
			}
		}
	}

	/**
	 * Asset subfolder of the selected voice, used to build each encrypted file path.
	 */
	private String getVoiceFolder() {
		return AppState.voices.get(AppState.selectedIndex).folder;
	}

	/**
	 * Prefers the attached activity's UI thread and falls back to the handler; with neither set,
	 * the runnable is dropped.
	 */
	private void postToUi(Runnable runnable) {
		if (activity != null) {
			activity.runOnUiThread(runnable);
		} else if (handler != null) {
			handler.post(runnable);
		}
	}

	/**
	 * Decrypts the note assets of the current voice into the cache's Parse folder, where note taps
	 * later read them.
	 */
	private Runnable decryptAllRunnable = new Runnable() {
		public void run() {
			Logger.info("MainPlayer",
					"decryptAllRunnable " + getVoiceFolder() + " cacheDir: "
							+ context.getCacheDir());
			// mkdir's result is ignored, so an existing folder is simply reused.
			File f = new File(context.getCacheDir() + "/Parse");
			f.mkdir();
			String[] notes;
			// During auto-play only the notes at the current position are decrypted; otherwise
			// every note of the scale is.
			if (isSequencePlaying) {
				notes = scale.getNotesAt(currentPosition);
			} else {
				notes = scale.getAllNotes();
			}
			try {
				postToUi(emptyStartRunnable);
				long nanoTime1 = System.nanoTime();
				for (int i = 0; i < notes.length; i++) {
					try {

						if (notes[i].contains("0-1")) {
							continue;
						}

						// Each "soundfiles/<voice folder>/<note>.sec" asset is written to
						// "<cache>/Parse/<note>.dac", overwriting any earlier file of that name.
						soundDecrypter.decrypt("soundfiles/"
										+ getVoiceFolder() + "/" + notes[i]
										+ ".sec",
								context.getCacheDir() + "/Parse/" + notes[i]
										+ ".dac");

					} catch (Exception e) {
						// A failure on one note is reported to the crash reporter and the loop
						// goes on with the next note.
						FirebaseCrashlytics.getInstance().recordException(e);
						e.printStackTrace();
					}
				}
				long nanoTime2 = System.nanoTime();

				Logger.info(
						"MainPlayer",
						"decryptAllRunnable dec ms: "
								+ TimeUnit.NANOSECONDS
								.toMillis(nanoTime2 - nanoTime1));
				postToUi(emptyEndRunnable);
			} catch (Exception e2) {
				Logger.error("MainPlayer", "decryptAllRunnable decrypt ex: "
						+ e2);
				FirebaseCrashlytics.getInstance().recordException(e2);
				e2.printStackTrace();
				// Only errors outside the per-note handling reach here and show the decrypt-failed
				// message.
				showToast(R.string.decryptFailed);
			} finally {
				postToUi(emptyEndRunnable);
			}

		}
	};
	private Runnable emptyStartRunnable = new Runnable() {
		@Override
		public void run() {

		}
	};
	private Runnable emptyEndRunnable = new Runnable() {

		@Override
		public void run() {

		}
	};
	/**
	 * Steps the displayed volume level by one and writes it back to the music stream.
	 */
	private View.OnClickListener volumeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Integer division rounds down: with a stream maximum of 25 and stream volume 14, the
			// level is 14 * 15 / 25 = 8.
			int currentVolume2 = (audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC) * maxVolumeLevel)
					/ maxStreamVolume;

			// The stored level follows the stream, which the system slider may have changed.
			MainPlayerController.this.currentVolume = currentVolume2;
			// Down is allowed from level 1 and up until level 15; at the ends the level is
			// unchanged and nothing is written.
			if (MainPlayerController.this.currentVolume >= 1
					&& MainPlayerController.this.currentVolume <= maxVolumeLevel
					&& v == volumeDownButton) {
				MainPlayerController.this.currentVolume = currentVolume2 - 1;
			} else if (MainPlayerController.this.currentVolume >= 0
					&& MainPlayerController.this.currentVolume < maxVolumeLevel
					&& v == volumeUpButton) {
				MainPlayerController.this.currentVolume = currentVolume2 + 1;

			}

			// Example: from level 8 the up button gives 9, written as (9 * 25 + 14) / 15 = 15
			// stream units, which reads back as 9.
			if (currentVolume2 != MainPlayerController.this.currentVolume) {
				volumeLabel.setText(String
						.valueOf(MainPlayerController.this.currentVolume));
				audioManager
						.setStreamVolume(
								AudioManager.STREAM_MUSIC,
								(MainPlayerController.this.currentVolume
										* maxStreamVolume + maxVolumeLevel - 1) / maxVolumeLevel,
								0);
				updatePlayerVolume();
			}
		}
	};

	/**
	 * Posts to the handler, so the message appears on whatever thread that handler runs.
	 */
	private void showToast(int messageId) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				MyApplication.getInstance().showMessage(
						context.getString(messageId), true, context);
			}
		});
	}

	/**
	 * Selects the scale whose index is stored in the clicked button's tag.
	 */
	View.OnClickListener scaleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Logger.error("MainPlayer",
					"btnScaleButtonClickListener: " + v.getTag());
			// Clicking the already selected scale does nothing.
			if (selectedScaleIndex == (Integer) v.getTag()) {
				return;
			}
			// Auto-play decrypts only one position's notes, so a scale change queues decryption
			// again.
			if (isSequencePlaying) {
				handler.post(decryptAllRunnable);
			}
			// Every scale button is disabled for 1 s; the clicked one pulses and is highlighted,
			// the others are reset.
			for (int i = 0; i < scaleButtons.length; i++) {
				Logger.debug("MainPlayer",
						"onClick: " + scale.scaleNames[(Integer) v.getTag()]);
				scaleButtons[i].setEnabled(false);
				int finalI = i;
				scaleButtons[i].postDelayed(new Runnable() {
					@Override
					public void run() {
						scaleButtons[finalI].setEnabled(true);
					}
				}, 1000);
				// if is the selected scale button
				if (i == (Integer) v.getTag()) {
					if (selectedScaleIndex == (Integer) v
							.getTag()) {
						continue;
					}

					ObjectAnimator.ofFloat(scaleButtons[i], "scaleX",
							1.0f, 1.07f, 1.02f, 1.0f)
							.setDuration(800L).start();

					ObjectAnimator.ofFloat(scaleButtons[i], "scaleY",
							1.0f, 1.07f, 1.02f, 1.0f)
							.setDuration(800L).start();
					scaleButtons[i]
							.setBackgroundResource(R.drawable.button_selected);
					// The new index is stored before updateScale, which reads selectedScaleIndex
					// for the title, and is then persisted.
					selectedScaleIndex = (Integer) v
							.getTag();
					updateScale(selectedScaleIndex);
					MyApplication.getInstance().putInt(
							AppState.KEY_SCALE, selectedScaleIndex);
				} else {
					scaleButtons[i]
							.setBackgroundResource(R.drawable.button_normal);

				}
			}
		}
	};
	/**
	 * Pulses the clicked voice button, switches to that voice and re-highlights the buttons.
	 */
	View.OnClickListener voiceClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is an index into AppState.voices, set in setupPanel.
			int voice = (Integer) v.getTag();
			if (AppState.selectedIndex == voice) {
				return;
			}
			ObjectAnimator.ofFloat(voiceButtons[voice], "scaleX",
					1.0f, 1.07f, 1.02f, 1.0f)
					.setDuration(800L).start();

			ObjectAnimator.ofFloat(voiceButtons[voice], "scaleY",
					1.0f, 1.07f, 1.02f, 1.0f)
					.setDuration(800L).start();

			selectVoice(voice, false);

			highlightVoiceButtons();
		}
	};
	/**
	 * Enables every bound note view and clears its temporary mark; null entries from teardown are
	 * skipped.
	 */
	Runnable enableNotesRunnable = new Runnable() {

		@Override
		public void run() {
			for (int i = 0; i < noteViews.length; i++) {
				if (noteViews[i] != null) {
					noteViews[i].setEnabled(true);
					noteViews[i].setIsTmpNoteView(false);
				}
			}
		}
	};
	/**
	 * Disables every bound note view, doing nothing when the array is missing.
	 */
	Runnable disableNotesRunnable = new Runnable() {

		@Override
		public void run() {

			if (noteViews == null)
				return;

			for (int i = 0; i < noteViews.length; i++) {
				if (noteViews[i] != null) {
					noteViews[i].setEnabled(false);
				}
			}
		}
	};

	/**
	 * With reset true, only the current voice index is persisted and the voice argument is not
	 * used.
	 */
	private void selectVoice(int voice, boolean reset) {

		// Does nothing once the attached activity is finishing.
		if (activity != null) {
			if (activity.isFinishing()) {
				return;
			}
		}
		if (reset) {
			MyApplication.getInstance().putInt("voices", AppState.selectedIndex);
		} else {
			if (voice == AppState.selectedIndex) {
				Logger.info("MainPlayer", "setFwnes same value!");
			}
			if (voice == AppState.selectedIndex) {
				return;
			}

			// The new index is set first because stopAllSounds, updateScale and decryption all
			// read the selected voice.
			AppState.selectedIndex = voice;
			if (pressedNoteIndex != -1 && noteViews != null) {
				noteViews[pressedNoteIndex].setIsNotPlaying(700);
			}
			// Sounds are stopped before the files they play are overwritten by the new voice's
			// decryption.
			stopAllSounds(true);
			MyApplication.getInstance().putInt("voices", AppState.selectedIndex);
			updateScale(selectedScaleIndex);
			// Disabling is requested before the decryption is queued and enabling after it, in
			// that order.
			postToUi(disableNotesRunnable);

			handler.post(decryptAllRunnable);

			postToUi(enableNotesRunnable);
		}
	}

	/**
	 * Finds and wires the views in rootView; it needs the scale and the note view array to exist.
	 */
	private void bindViews() {

		shiftDown1Button = (Button) rootView.findViewById(R.id.shiftDown1);
		shiftDown2Button = (Button) rootView.findViewById(R.id.shiftDown2);
		shiftDown6Button = (Button) rootView.findViewById(R.id.shiftDown6);

		shiftUp6Button = (Button) rootView.findViewById(R.id.shiftUp6);
		shiftUp2Button = (Button) rootView.findViewById(R.id.shiftUp2);
		shiftUp1Button = (Button) rootView.findViewById(R.id.shiftUp1);

		shiftDown1Button.setOnClickListener(octaveClickListener);
		shiftDown2Button.setOnClickListener(octaveClickListener);
		shiftDown6Button.setOnClickListener(octaveClickListener);
		shiftUp1Button.setOnClickListener(octaveClickListener);
		shiftUp2Button.setOnClickListener(octaveClickListener);
		shiftUp6Button.setOnClickListener(octaveClickListener);

		titleView = (TextView) rootView.findViewById(R.id.positionTitle);
		titleView.setTypeface(MyApplication.getInstance().titleTypeface);
		titleView.setText(scale.getPositionLabels()[currentPosition]);

		logoView = (ImageView) rootView.findViewById(R.id.logo);

		volumeDownButton = (Button) rootView.findViewById(R.id.volumeDown);
		volumeUpButton = (Button) rootView.findViewById(R.id.volumeUp);
		volumeLabel = (TextView) rootView.findViewById(R.id.volumeLabel);
		volumeLabel.setText(String.valueOf(currentVolume));
		volumeDownButton.setOnClickListener(volumeClickListener);
		volumeUpButton.setOnClickListener(volumeClickListener);
		// Layout ids in note order, so note view i is the view with note id i.
		int noteKeys[] = new int[]{R.id.note0,
				R.id.note1, R.id.note2, R.id.note3, R.id.note4,
				R.id.note5, R.id.note6, R.id.note7,
				R.id.note8};
		for (int i = 0; i < noteViews.length; i++) {
			noteViews[i] = ((NoteView) (rootView.findViewById(noteKeys[i])));
			// A zero-length animation sets each note view fully transparent; resizeViews later
			// fades them in.
			ObjectAnimator.ofFloat(noteViews[i], "alpha", 0.0f)
					.setDuration(0).start();
			noteViews[i].setClickable(true);

			noteViews[i].setOnClickListener(noteClickListener);
			// After this the note views answer to ids 0 to 8, which the note click listener reads
			// as note indexes.
			noteViews[i].setId(i);
		}

		updatePlayerVolume();
	}

	/**
	 * Moves the music stream one system step up or down with the system UI and re-reads the
	 * displayed level; other key codes are ignored.
	 */
	public void onVolumeKey(int keycode, KeyEvent event) {
		switch (keycode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				// Reading back rounds down, so a system step can leave the displayed level
				// unchanged, for example stream 13 of 25 still reads 13 * 15 / 25 = 7.
				currentVolume = (audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC) * maxVolumeLevel)
						/ maxStreamVolume;
				volumeLabel.setText(String.valueOf(currentVolume));
				updatePlayerVolume();
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				currentVolume = (audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC) * maxVolumeLevel)
						/ maxStreamVolume;
				volumeLabel.setText(String.valueOf(currentVolume));
				updatePlayerVolume();
				break;
		}
	}

	/**
	 * Only acts once a note has been started and only on the SoundPlayer path.
	 */
	private void updatePlayerVolume()
	{
		if (pressedNoteIndex == -1) {
			return;
		}

		if (useNativePlayer) {

		} else {

			sequencePlayer.updateVolume();
		}
	}

	/**
	 * Deletes every file in the Parse folder; any failure, including a missing folder for which
	 * File.list returns null, ends in the catch.
	 */
	public void deleteCachedFiles() {
		try {
			File f = new File(context.getCacheDir() + "/Parse/");
			String[] ar = f.list();
			for (int i = 0; i < ar.length; i++) {
				File file = new File(f, ar[i]);
				file.delete();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops sound, releases the pressed view and returns a 750 ms fade-out of the root view that
	 * the caller must start.
	 */
	public ObjectAnimator createDestroyAnimator() {
		stopAllSounds(true);
		stopPressedNote();
		ObjectAnimator destroyAnimator = ObjectAnimator.ofFloat(rootView,
				"alpha", 1, 0);
		destroyAnimator.setDuration(750L);
		// When the fade ends, the fallback player is released, references are cleared and the
		// decrypted files are deleted.
		destroyAnimator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				Logger.debug("MainPlayer", "destroyAnimator.Start!");
				try {
					if (!useNativePlayer) {
						sequencePlayer.release();
						stopAllSounds(true);
					}
					if (handler != null) {
						handler = null;
					}
					if (soundDecrypter != null) {
						soundDecrypter = null;
					}
					// Only array entries are cleared, so later loops see null elements and not a
					// null array.
					for (int j = 0; j < noteViews.length; j++) {
						if (noteViews[j] != null) {
							noteViews[j] = null;
						}
					}

					// Runs last, after the players have been stopped and released.
					deleteCachedFiles();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(
							e);
				}

			}

			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);

			}
		});

		return destroyAnimator;
	}

	/**
	 * The button toggles the panel's visibility and the panel's OK button hides it.
	 */
	public void setupPanel(View button, View panel) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (panel.getVisibility() == View.VISIBLE) {
					panel.setVisibility(View.GONE);
				} else {
					panel.setVisibility(View.VISIBLE);
				}
			}
		});

		Button okBtn = (Button) panel
				.findViewById(R.id.panelOk);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				panel.setVisibility(View.GONE);
			}
		});

		int voiceKeys[] = new int[]{R.id.voice0,
				R.id.voice1, R.id.voice2,
				R.id.voice3, R.id.voice4,
				R.id.voice5, R.id.voice6,
				R.id.voice7, R.id.voice8};
		// Nine voice slots; only the first AppState.voices.size() are tagged, titled and listened
		// to.
		this.voiceButtons = new Button[voiceKeys.length];
		for (int j = 0; j < this.voiceButtons.length; j++) {
			this.voiceButtons[j] = ((Button) panel.findViewById(voiceKeys[j]));
			// Voice slots beyond the number of voices are hidden and left without tag or
			// listener.
			if (j < AppState.voices.size()) {
				this.voiceButtons[j].setTag(j);
				this.voiceButtons[j]
						.setOnClickListener(voiceClickListener);
				this.voiceButtons[j]
						.setText(AppState.voices.get(j).title);

			} else {
				this.voiceButtons[j].setVisibility(View.GONE);
			}
		}

		// Fourteen scale buttons tagged 0 to 13, the indexes passed to ScaleSet and updateScale.
		int scaleKeys[] = new int[]{R.id.scale0, R.id.scale1,
				R.id.scale2, R.id.scale3, R.id.scale4, R.id.scale5, R.id.scale6,
				R.id.scale7, R.id.scale8, R.id.scale9,
				R.id.scale10, R.id.scale11, R.id.scale12, R.id.scale13};

		scaleButtons = new Button[scaleKeys.length];
		for (int i = 0; i < scaleButtons.length; i++) {
			scaleButtons[i] = ((Button) panel.findViewById(scaleKeys[i]));
			scaleButtons[i].setTag(Integer.valueOf(i));
			scaleButtons[i].setOnClickListener(scaleClickListener);
		}
		// Only the current scale is highlighted here; the other buttons keep their layout
		// background.
		scaleButtons[selectedScaleIndex]
				.setBackgroundResource(R.drawable.button_selected);
		highlightVoiceButtons();
	}

	/**
	 * The activity is used for finishing checks and UI-thread posting.
	 */
	public void attachActivity(Activity activity, ProgressDialog p) {
		this.activity = activity;
		progressDialog = p;
	}

	/**
	 * Fades each active slot of the current backend over 700 ms.
	 */
	public void stopAllSounds(Boolean m) {
		if (useNativePlayer) {
			if (MyPlayer.isPlayer1Active()) {
				MyPlayer.fade(1, 700);
			}
			if (MyPlayer.isPlayer2Active()) {
				MyPlayer.fade(2, 700);
			}
		} else {
			if (SoundPlayer.isPlayer1Active()) {
				SoundPlayer.fade( 1, 700);
			}
			if (SoundPlayer.isPlayer2Active()) {
				SoundPlayer.fade(2, 700);
			}
		}
	}

	/**
	 * Only stores the flag; the listeners and decryption read it.
	 */
	public void setAutoPlaying(boolean isPlaying) {
		isSequencePlaying = isPlaying;
	}

	/**
	 * Shows the pressed view as not playing over 700 ms without touching the players.
	 */
	public void stopPressedNote() {
		if (pressedNoteIndex != -1 && noteViews != null) {
			if (noteViews[pressedNoteIndex] != null) {
				noteViews[pressedNoteIndex].setIsNotPlaying(700);
			}
		}
	}

	public MainPlayerController asPlayerHost() {
		return this;
	}

	/**
	 * Replaces the scale, stops sound, resets every note view and updates titles and shift-button
	 * visibility for the current voice.
	 */
	public void updateScale(int scaleIndex) {
		scale = new ScaleSet(scaleIndex);
		stopAllSounds(true);

		String[] noteTitles = {"\u00cd\u00c7", "\u00d0\u00c1", "\u00c2\u00cf\u00d5", "\u00c3\u00c1", "\u00c3\u00c1",
				"\u00c4\u00c9", "\u00ca\u00c5", "\u00c6\u00bf", "\u00c6\u00bf"};
		String[] latinTitles = {"DO", "RE", "MI", "FA", "FA", "SOL", "LA", "SI",
				"SI"};
		// Note views must be bound, since every element is written here.
		for (int i = 0; i < noteViews.length; i++) {
			noteViews[i].setIsNotPlaying(200);
			noteViews[i].setIsTmpNoteView(false);
			Logger.debug("MainPlayer", "updateKlimaka: " + i
					+ " " + scale.isNoteDisabled(scaleIndex, i));
			noteViews[i].setNoteEnabled(!scale.isNoteDisabled(scaleIndex, i));
			// Each title set has nine entries, entry i labelling note view i; scale indexes 10 to
			// 13 use the Latin syllables.
			if (scaleIndex >= 10 && scaleIndex <= 13) {
				noteViews[i].setTitle(latinTitles[i]);
			} else {
				noteViews[i].setTitle(noteTitles[i]);
			}

			if (noteScale > 0) {
				noteViews[i].setNoteSize(noteScale);
			}

		}

		// Shows the voice title on one line, its line breaks turned into spaces, followed by the
		// scale name on a second line.
		final TextView textView = ((TextView) rootView
				.findViewById(R.id.selectionTitle));

		textView.setText(AppState.voices.get(AppState.selectedIndex).title
				.replace("\n", " ")
				+ "\n" + scale.scaleNames[selectedScaleIndex]);

		// Voices without single steps hide the one-step buttons and allow only even positions.
		if (AppState.voices.get(AppState.selectedIndex).hasSingleSteps) {
			shiftDown1Button.setVisibility(View.VISIBLE);
			shiftUp1Button.setVisibility(View.VISIBLE);
		} else {
			shiftDown1Button.setVisibility(View.GONE);
			shiftUp1Button.setVisibility(View.GONE);
			// An odd position moves to an even neighbour: 35 becomes 36 and 37 becomes 36.
			if (currentPosition < 36 && currentPosition % 2 == 1) {
				setPosition(currentPosition + 1);
			} else if (currentPosition > 36 && currentPosition % 2 == 1) {
				setPosition(currentPosition - 1);
			}

		}

	}

	/**
	 * Sizes the shift, volume, logo and title views from the note width, applies the note size and
	 * fades the notes in.
	 */
	public void resizeViews(int noteSize, int noteWidth, int height) {
		noteScale = noteSize;
		// With a note width of 100, buttons become 92 px square with 55.2 px text.
		int newW = (int) (noteWidth * 0.92f);
		float newTextSize = newW * 0.60f;
		// All six shift buttons share this one LayoutParams object.
		ViewGroup.LayoutParams params = shiftDown1Button.getLayoutParams();
		params.height = newW;
		params.width = newW;

		for (int k = 0; k < noteViews.length; k++) {
			if (noteViews != null && noteViews[k] != null) {
				noteViews[k].setNoteSize(noteSize);
			}
		}

		shiftDown1Button.setLayoutParams(params);
		shiftDown1Button.setTextSize(
				TypedValue.COMPLEX_UNIT_PX, newTextSize);
		shiftDown1Button.setTypeface(MyApplication.getInstance().buttonTypeface);
		shiftDown2Button.setLayoutParams(params);
		shiftDown2Button.setTextSize(
				TypedValue.COMPLEX_UNIT_PX, newTextSize);
		shiftDown2Button.setTypeface(MyApplication.getInstance().buttonTypeface);
		shiftDown6Button.setLayoutParams(params);
		shiftDown6Button.setTextSize(
				TypedValue.COMPLEX_UNIT_PX, newTextSize);
		shiftDown6Button.setTypeface(MyApplication.getInstance().buttonTypeface);

		shiftUp6Button.setLayoutParams(params);
		shiftUp6Button.setTextSize(
				TypedValue.COMPLEX_UNIT_PX, newTextSize);
		shiftUp6Button.setTypeface(MyApplication.getInstance().buttonTypeface);

		shiftUp2Button.setLayoutParams(params);
		shiftUp2Button.setTextSize(
				TypedValue.COMPLEX_UNIT_PX, newTextSize);
		shiftUp2Button.setTypeface(MyApplication.getInstance().buttonTypeface);

		shiftUp1Button.setLayoutParams(params);
		shiftUp1Button.setTextSize(
				TypedValue.COMPLEX_UNIT_PX, newTextSize);
		shiftUp1Button.setTypeface(MyApplication.getInstance().buttonTypeface);

		// With newW 92, volume buttons are 92 high and 101 wide and share one LayoutParams object.
		params = volumeDownButton.getLayoutParams();
		params.height = newW;
		params.width = (int) (newW * 1.10f);
		volumeDownButton.setLayoutParams(params);
		volumeDownButton.setTextSize(
				TypedValue.COMPLEX_UNIT_PX, newTextSize);
		volumeUpButton.setLayoutParams(params);
		volumeUpButton.setTextSize(
				TypedValue.COMPLEX_UNIT_PX, newTextSize);

		volumeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				newTextSize * 0.6f);
		volumeLabel.setTypeface(MyApplication.getInstance().buttonTypeface);
		FrameLayout.LayoutParams paramLogo = (FrameLayout.LayoutParams) logoView
				.getLayoutParams();
		// With newW 92, the logo is 52 px square, the title 111 px wide with 49.68 px text and the
		// volume label text 33.12 px.
		paramLogo.width = paramLogo.height = (int) (newW * 0.57f);
		logoView.setLayoutParams(paramLogo);
		params = titleView.getLayoutParams();

		params.height = newW;
		params.width = (int) (newW * 1.21f);
		titleView.setLayoutParams(params);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				newTextSize * 0.90f);

		// For the edition tested here each note gets side margins of 1.7% of the height, 17 px at
		// 1000 px.
		if (MyApplication.getInstance().edition == AppState.Edition.ISOKRATIS) {
			for (NoteView p : noteViews) {
				if (noteViews != null && p != null) {
					LinearLayout.LayoutParams paramsNotes = (LinearLayout.LayoutParams) p
							.getLayoutParams();
					paramsNotes.leftMargin = paramsNotes.rightMargin = (int) ((height) * 0.017f);
					p.setLayoutParams(paramsNotes);
					// This fade-in makes the notes visible after bindViews set them transparent.
					ObjectAnimator.ofFloat(p, "alpha", 0, 1)
							.setDuration(390L)
							.start();
				}
			}
		} else {
			for (NoteView p : noteViews) {
				if (noteViews != null && p != null) {
					ObjectAnimator.ofFloat(p, "alpha", 0, 1)
							.setDuration(333L)
							.start();
				}
			}
		}
	}
}
