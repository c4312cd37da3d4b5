/*
 * Drives PlayerActivity, opened through the start screen's Demo intent, and checks its jobs:
 * playback and crossfade, position shifts, volume, the settings panel, voices, scales, rotation,
 * landscape layout, the demo time limit and crash restart. Each test stores its player in p, which
 * the helpers key, text, click, tap, press and field all read, so p must be set before any of them
 * is used. Demo mode blocks some actions, so tests that need them turn auto play off on the
 * private playerController, read by reflection.
 */
package com.belritia.isokratis;

import static com.belritia.TestSupport.exitStatus;
import static com.belritia.TestSupport.idle;
import static com.belritia.TestSupport.openPlayer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.TextView;

import com.belritia.TestSupport;
import com.belritia.common.AppState;
import com.belritia.common.MyApplication;
import com.belritia.common.StartActivity;
import com.belritia.common.views.NoteView;
import com.belritia.isokratisgold.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.audio.MainPlayerController;
import app.audio.ScaleSet;
import app.audio.SoundPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

	/**
	 * Labels of scale 0's 73 positions; the position title is compared against these by index,
	 * e.g. 36 for the starting middle position.
	 */
	private static final String[] LABELS = new ScaleSet(0).getPositionLabels();
	/**
	 * Captured when the test instance is built, before a player installs its own handler.
	 */
	private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
	private PlayerActivity p;

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	/** The player sets its crash handler, which exits: put the previous one back. */
	@After
	public void restoreCrashHandler() {
		Thread.setDefaultUncaughtExceptionHandler(previous);
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception {
		// Reads a private PlayerActivity field of p by name; the unchecked cast means a wrong type
		// only fails where the value is used.
		Field f = PlayerActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(p);
	}

	/** Auto play off through the controller's own API (no way past demo without a key). */
	private void autoPlayOff() throws Exception {
		this.<MainPlayerController>field("playerController").setAutoPlaying(false);
	}

	private NoteView key(int i) {
		// Keys are looked up inside the rotatable layout by ids 0 to 8, the same indexes the tests
		// use for keys.
		return p.findViewById(R.id.rotateableLayout).findViewById(i);
	}

	private String text(int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		p.findViewById(id).performClick();
		// A second of looper time after each click lets animations and posted work run before
		// checks.
		idle(1000);
	}

	private void tap(int k) {
		key(k).performClick();
		// 600 ms lets the tap's sound start or stop before the play state is checked.
		idle(600);
	}

	private boolean playing() {
		// Either of the two players being active counts as playing.
		return SoundPlayer.isPlayer1Active() || SoundPlayer.isPlayer2Active();
	}

	private boolean press(int code) {
		return p.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	private SharedPreferences prefs() {
		return MyApplication.getInstance().getPreferences();
	}

	private String toast(int id) {
		return p.getString(id);
	}

	private byte[] dac(String note) throws Exception {
		// Decrypted sounds are read back from the cache's Parse folder by note name with a .dac
		// suffix.
		return Files.readAllBytes(new File(p.getCacheDir(), "Parse/" + note + ".dac").toPath());
	}

	/** Job 13: nine keys, middle position, voice and scale title, the position's sounds decrypted. */
	@Test
	public void opensWithKeysTitlesAndDecryptedSounds() throws Exception {
		p = openPlayer();
		// Shown and fully opaque means each of the nine keys has finished appearing.
		for (int i = 0; i < 9; i++) assertTrue(key(i).isShown() && key(i).getAlpha() == 1f);
		assertEquals(LABELS[36], text(R.id.positionTitle));
		assertEquals("Tenor\nDiatonic", text(R.id.selectionTitle));
		for (String n : new ScaleSet(0).getNotesAt(36)) {
			// Names containing '-' are skipped; every other note of position 36 must decrypt to a
			// file starting with the ASCII bytes RIFF.
			if (!n.contains("-")) assertEquals("RIFF", new String(Arrays.copyOf(dac(n), 4), "US-ASCII"));
		}
	}

	/** Job 14: a tap plays, another key crossfades, a second tap stops; keys 0,4,6,7,8 blocked in demo. */
	@Test
	public void tapPlaysCrossfadesAndSecondTapStops() throws Exception {
		p = openPlayer();
		tap(1);
		assertTrue(SoundPlayer.isPlayer1Active() && key(1).isSelected());
		// Tapping key 2 while key 1 plays moves the sound to the second player and deselects key
		// 1.
		tap(2);
		assertTrue(SoundPlayer.isPlayer2Active() && key(2).isSelected());
		assertFalse(SoundPlayer.isPlayer1Active() || key(1).isSelected());
		// Tapping the selected key again stops all sound.
		tap(2);
		assertFalse(playing() || key(2).isSelected());
		// In demo mode these keys only raise the auto-play toast and play nothing; resetting the
		// toasts before each tap ensures the toast seen came from that tap.
		for (int k : new int[]{0, 4, 6, 7, 8}) {
			ShadowToast.reset();
			tap(k);
			assertEquals(toast(R.string.autoPlayActive), ShadowToast.getTextOfLatestToast());
			assertFalse(playing());
		}
	}

	/** Job 15: blocked in demo; the shifts move, clamp at 0 and length-2, retitle and store. */
	@Test
	public void shiftsMoveClampAndStore() throws Exception {
		p = openPlayer();
		// In demo mode the shift is refused with the same toast and the position stays at 36.
		click(R.id.shiftUp6);
		assertEquals(toast(R.string.autoPlayActive), ShadowToast.getTextOfLatestToast());
		assertEquals(LABELS[36], text(R.id.positionTitle));
		autoPlayOff();
		// Each pair is a button and the position expected after it, starting from 36: up 6 gives
		// 42, down 1 gives 41, up 2 gives 43, up 1 gives 44, down 2 gives 42 and down 6 gives 36.
		// Each new position is also stored under KEY_POSITION.
		int[][] steps = {{R.id.shiftUp6, 42}, {R.id.shiftDown1, 41}, {R.id.shiftUp2, 43}, {R.id.shiftUp1, 44},
				{R.id.shiftDown2, 42}, {R.id.shiftDown6, 36}};
		for (int[] s : steps) {
			click(s[0]);
			assertEquals(LABELS[s[1]], text(R.id.positionTitle));
			assertEquals(s[1], prefs().getInt(AppState.KEY_POSITION, -1));
		}
		// Seven down-6 steps from 36 would reach -6, so the position clamps at 0, and a further
		// down 1 keeps it there.
		for (int i = 0; i < 7; i++) click(R.id.shiftDown6);
		click(R.id.shiftDown1);
		assertEquals(LABELS[0], text(R.id.positionTitle));
		assertEquals(0, prefs().getInt(AppState.KEY_POSITION, -1));
		// Thirteen up-6 steps from 0 would reach 78; the position clamps at 71, two below the 73
		// positions, and up 1 keeps it there.
		for (int i = 0; i < 13; i++) click(R.id.shiftUp6);
		click(R.id.shiftUp1);
		assertEquals(LABELS[71], text(R.id.positionTitle));
		assertEquals(71, prefs().getInt(AppState.KEY_POSITION, -1));
	}

	/** Job 16: volume keys and buttons step the shown level, the buttons within 0..15. */
	@Test
	public void volumeStepsAndShows() throws Exception {
		p = openPlayer();
		// The label starts at 8; the volume keys are consumed (onKeyDown returns true) and move it
		// by one step.
		assertEquals("8", text(R.id.volumeLabel));
		assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals("9", text(R.id.volumeLabel));
		assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals("8", text(R.id.volumeLabel));
		click(R.id.volumeUp);
		assertEquals("9", text(R.id.volumeLabel));
		// Seven more ups from 9 would give 16, but the label stops at 15; sixteen downs stop it at
		// 0.
		for (int i = 0; i < 7; i++) click(R.id.volumeUp);
		assertEquals("15", text(R.id.volumeLabel));
		for (int i = 0; i < 16; i++) click(R.id.volumeDown);
		assertEquals("0", text(R.id.volumeLabel));
		// A stream maximum of 25, and a mute from the system slider.
		ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class,
				TestSupport.demoIntent()).create();
		// The stream maximum is changed after create but before start, resume and visible.
		AudioManager audio = (AudioManager) c.get().getSystemService(Context.AUDIO_SERVICE);
		shadowOf(audio).setStreamMaxVolume(25);
		p = c.start().resume().visible().get();
		idle(1000);
		click(R.id.volumeUp);
		// With a maximum of 25, one step up from the start still shows 9.
		assertEquals("9", text(R.id.volumeLabel));
		// The stream is muted through AudioManager directly; one down then one up shows 1, so the
		// buttons step from the stream's current level.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		click(R.id.volumeDown);
		click(R.id.volumeUp);
		assertEquals("1", text(R.id.volumeLabel));
	}

	/** Job 17: the settings button toggles the panel, OK closes it. */
	@Test
	public void settingsPanelTogglesAndOkCloses() throws Exception {
		p = openPlayer();
		View panel = p.findViewById(R.id.optionsView);
		// The same button opens and closes the panel.
		click(R.id.btnSettings);
		assertEquals(View.VISIBLE, panel.getVisibility());
		click(R.id.btnSettings);
		assertEquals(View.GONE, panel.getVisibility());
		click(R.id.btnSettings);
		click(R.id.panelOk);
		assertEquals(View.GONE, panel.getVisibility());
	}

	/** Job 18: a voice stops sound, retitles, decrypts its files; no single steps: ±1 hidden, odd positions to 36. */
	@Test
	public void voiceStopsRetitlesDecryptsAndEvensPosition() throws Exception {
		p = openPlayer();
		// The tenor's decrypted bytes for n36 are kept for comparison after voice changes.
		byte[] tenor = dac("n36");
		tap(1);
		click(R.id.btnSettings);
		click(R.id.voice1);
		// Changing voice while key 1 plays must silence it.
		assertFalse(playing());
		assertEquals("Bass\nDiatonic", text(R.id.selectionTitle));
		// The bass voice rewrites n36 with different bytes.
		assertFalse(Arrays.equals(tenor, dac("n36")));
		// Both single-step shift buttons are hidden for the bass voice.
		assertEquals(View.GONE, p.findViewById(R.id.shiftUp1).getVisibility());
		assertEquals(View.GONE, p.findViewById(R.id.shiftDown1).getVisibility());
		autoPlayOff();
		// For each single step, the voice goes back to tenor (n36 returns to the saved bytes) and
		// shifts to an odd position, 35 or 37. Choosing bass again then moves the position back to
		// 36 and stores it.
		for (int shift : new int[]{R.id.shiftDown1, R.id.shiftUp1}) {
			click(R.id.voice0);
			assertArrayEquals(tenor, dac("n36"));
			click(shift);
			click(R.id.voice1);
			assertEquals(LABELS[36], text(R.id.positionTitle));
			assertEquals(36, prefs().getInt(AppState.KEY_POSITION, -1));
		}
	}

	/** Job 19: each of the 14 scales disables its unused keys, retitles (Latin for 10..13) and is stored. */
	@Test
	public void scaleDisablesUnusedKeysRetitlesAndStores() throws Exception {
		p = openPlayer();
		// The key labels expected for scales 10 to 13.
		String[] latin = {"DO", "RE", "MI", "FA", "FA", "SOL", "LA", "SI", "SI"};
		int[] ids = {R.id.scale0, R.id.scale1, R.id.scale2, R.id.scale3, R.id.scale4, R.id.scale5, R.id.scale6,
				R.id.scale7, R.id.scale8, R.id.scale9, R.id.scale10, R.id.scale11, R.id.scale12, R.id.scale13};
		ScaleSet rules = new ScaleSet(0);
		// Since s = n % 14, scales 1 to 13 come first and scale 0 last (n = 14 gives s = 0), so
		// starting from scale 0 every click is a real change.
		for (int n = 1; n <= 14; n++) {
			int s = n % 14;
			click(ids[s]);
			// The title is the voice name over the scale button's own text.
			assertEquals("Tenor\n" + text(ids[s]), text(R.id.selectionTitle));
			assertEquals(s, prefs().getInt(AppState.KEY_SCALE, -1));
			for (int i = 0; i < 9; i++) {
				// isNoteDisabled is given the scale index s, so one ScaleSet serves every scale
				// here.
				assertEquals(!rules.isNoteDisabled(s, i), key(i).isEnabled());
				// Only scales 10 to 13 label the keys with the Latin names.
				assertEquals(s >= 10, latin[i].equals(key(i).getText().toString()));
			}
		}
		// Key 3 is playing when scale 2 is chosen and onStop runs; key 3 must stay disabled
		// through both.
		tap(3);
		click(R.id.scale2);
		p.onStop();
		assertFalse(key(3).isEnabled());
	}

	/** Job 20: upside down turns the layout 180°, upright back to 0; readings between keep it. */
	@Test
	public void upsideDownRotatesAndBack() throws Exception {
		p = openPlayer();
		RotateLayout layout = p.findViewById(R.id.rotateableLayout);
		OrientationEventListener listener = field("orientationListener");
		// Pairs of orientation reading in degrees and expected angle: 100 keeps 0, 200 turns to
		// 180, 120 and 300 keep 180, 30 turns back to 0 and 160 keeps 0.
		for (int[] t : new int[][]{{100, 0}, {200, 180}, {120, 180}, {300, 180}, {30, 0}, {160, 0}}) {
			listener.onOrientationChanged(t[0]);
			idle(100);
			assertEquals(t[1], layout.getAngle());
			// The layout parameters of the rotated child carry the same angle as the layout.
			assertEquals(t[1], layout.getViewLayoutParams().angle);
		}
		// Halving the width and laying out again checks that the child follows the layout's new
		// width.
		layout.getLayoutParams().width = layout.getWidth() / 2;
		layout.requestLayout();
		idle(100);
		assertEquals(layout.getWidth(), layout.getView().getWidth());
	}

	/** Job 21: on a phone held sideways, panels sized from the width and faded in; keys and settings on screen. */
	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void panelsSizedFromWidthThenFadeIn() throws Exception {
		p = openPlayer();
		int width = p.getResources().getDisplayMetrics().widthPixels;
		for (int id : new int[]{R.id.ll_Top_Controls, R.id.ll_Bottom_Controls}) {
			// Each panel's height is the screen width times 0.14, truncated, then times 1.11 and
			// truncated again; e.g. a width of 1920 gives 268 and then 297.
			assertEquals((int) ((int) (width * 0.14f) * 1.11f), p.findViewById(id).getHeight());
			// Alpha 1 shows the fade-in finished within openPlayer's idle.
			assertEquals(1f, p.findViewById(id).getAlpha(), 0f);
		}
		Rect row = bounds((View) key(0).getParent());
		for (int i = 0; i < 9; i++) {
			// Every key must lie inside its row, and its text must fit its width.
			assertTrue(row.contains(bounds(key(i))));
			assertTrue(key(i).getPaint().measureText(key(i).getText().toString()) <= key(i).getWidth());
		}
		click(R.id.btnSettings);
		List<String> names = new ArrayList<>(Arrays.asList("voice0", "voice1", "panelOk"));
		for (int i = 0; i < 14; i++) names.add("scale" + i);
		for (String name : names) {
			// Ids are looked up by name so that all fourteen scale buttons fit in one loop.
			Rect button = bounds(p.findViewById(p.getResources().getIdentifier(name, "id", p.getPackageName())));
			// Each settings button must have a size and lie within the screen's width; the name
			// labels a failure.
			assertTrue(name, !button.isEmpty() && button.left >= 0 && button.right <= width);
		}
	}

	/** Where v lies on the screen. */
	private static Rect bounds(View v) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
	}

	/** Job 22: the demo ends after 60 s; back twice closes; both through the exit animation. */
	@Test
	public void demoEndsAfterMinuteAndBackTwiceCloses() throws Exception {
		p = openPlayer();
		idle(58000);
		// After 58 further seconds the demo-over toast has not shown yet; two more seconds end the
		// demo.
		assertNotEquals(toast(R.string.msg_demoversion), ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());
		idle(2000);
		assertEquals(toast(R.string.msg_demoversion), ShadowToast.getTextOfLatestToast());
		assertTrue(p.isFinishing());
		// Alpha 0 on the layout shows that the exit animation ran as the player finished.
		assertEquals(0f, p.findViewById(R.id.rotateableLayout).getAlpha(), 0f);
		p = openPlayer();
		// The first back press returns false and only hints; the second press finishes the player.
		assertFalse(press(KeyEvent.KEYCODE_BACK));
		assertEquals(toast(R.string.msg_onbackpress), ShadowToast.getTextOfLatestToast());
		idle(1000);
		assertFalse(p.isFinishing());
		press(KeyEvent.KEYCODE_BACK);
		idle(1000);
		assertTrue(p.isFinishing());
		assertEquals(0f, p.findViewById(R.id.rotateableLayout).getAlpha(), 0f);
		// Restored by Android without the start screen, so with no Firebase wrapper.
		AppState.firebaseWrapper = null;
		// The method reference runs setup immediately, outside exitStatus; only destroy runs
		// inside it, and it must exit with status 0.
		assertEquals(0, exitStatus(Robolectric.buildActivity(PlayerActivity.class).setup()::destroy));
	}

	/** Job 23: a crash stores the flag, schedules the start screen, exits 2; the next start restores once. */
	@Test
	public void crashSchedulesRestartAndNextStartRestoresOnce() throws Exception {
		p = openPlayer();
		// This is the handler the player installed when it opened.
		Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		// The handler exits with status 2; exitStatus returns the status instead of letting the
		// JVM end.
		assertEquals(2, exitStatus(() -> h.uncaughtException(Thread.currentThread(), new RuntimeException())));
		assertTrue(prefs().getBoolean(AppState.KEY_RESTORE_STATE, false));
		AlarmManager alarms = (AlarmManager) p.getSystemService(Context.ALARM_SERVICE);
		// The alarm's PendingIntent is unwrapped through its shadow to the saved intent, which
		// must target StartActivity.
		assertEquals(StartActivity.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());
		// Position 41 and scale 10 are stored so the next open shows them restored: label 41, the
		// Major title and Latin key names.
		prefs().edit().putInt(AppState.KEY_POSITION, 41).putInt(AppState.KEY_SCALE, 10).commit();
		p = openPlayer();
		assertEquals(LABELS[41], text(R.id.positionTitle));
		assertEquals("Tenor\nMajor", text(R.id.selectionTitle));
		assertEquals("DO", key(0).getText().toString());
		// The restore flag is cleared when used, so a later start does not restore again.
		assertFalse(prefs().getBoolean(AppState.KEY_RESTORE_STATE, true));
	}
}
