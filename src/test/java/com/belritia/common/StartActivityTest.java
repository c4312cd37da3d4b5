/*
 * Covers StartActivity's jobs: the splash progress, the main screen's labels, the Demo button, the
 * key dialog, the email chooser, the back-to-quit timing and the reaction to connectivity. Most
 * tests go through TestSupport.launch and then inspect views, started intents, toasts and stored
 * preferences. reset runs before each test so state from an earlier test does not leak in.
 */
package com.belritia.common;

import static android.os.Looper.getMainLooper;
import static android.view.KeyEvent.*;
import static android.view.View.*;
import static com.belritia.TestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belritia.common.views.BaseRoundCornerProgressBar;
import com.belritia.isokratis.PlayerActivity;
import com.belritia.isokratisgold.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Before
	public void setUp() {
		reset();
	}

	/** Job 1: the launcher shows the splash with the bar filling, then Ver, UID and the buttons. */
	@Test
	public void startShowsSplashThenMainScreen() {
		Intent i = getApplication().getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
		assertEquals(StartActivity.class.getName(), i.getComponent().getClassName());
		// Only create is run here, so the splash can be inspected before start and resume.
		ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class, i).create();
		Activity a = c.get();
		BaseRoundCornerProgressBar bar = a.findViewById(R.id.progress_bar);
		// Steps the looper one task at a time, at most 99 tasks, until the bar first moves, so it
		// is caught part-way rather than full.
		for (int n = 0; n < 99 && bar.getProgress() == 0; n++) shadowOf(getMainLooper()).runOneTask();
		assertTrue(bar.getProgress() > 0 && bar.getProgress() < 100);
		assertEquals(GONE, a.findViewById(R.id.main_layout).getVisibility());
		c.start().resume().visible();
		// Four seconds of looper time after becoming visible lets the splash finish and the main
		// layout appear.
		idle(4000);
		assertTrue(visibleTexts(a.getWindow().getDecorView()).containsAll(
				asList("Ver: 1.0", "UID: " + AppState.userId, "Email UID", "Enter key", "Demo", "Upgrade")));
	}

	/** Job 2: Demo opens the player in demo mode. */
	@Test
	public void demoOpensPlayerInDemoMode() throws Exception {
		Activity a = launch().get();
		a.findViewById(R.id.demo_button).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("demo", false));
	}

	/** Job 3: a wrong key is refused and not stored; Cancel and Back cancel. */
	@Test
	public void keyDialogRefusesWrongKeyAndCancels() throws Exception {
		Activity a = launch().get();
		AlertDialog d = keyDialog(a);
		((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).setText("0000");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals("Wrong key", getTextOfLatestToast());
		// The refused key is not written under "key" in the app's preferences.
		assertNull(MyApplication.getInstance().getPreferences().getString("key", null));
		keyDialog(a).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertEquals("Key cancelled", getTextOfLatestToast());
		// Clearing the toasts ensures that the next check sees a toast raised by Back, not the one
		// left by Cancel.
		ShadowToast.reset();
		d = keyDialog(a);
		// Both down and up are sent because a dialog acts on Back at key up.
		d.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_BACK));
		assertEquals("Key cancelled", getTextOfLatestToast());
		assertFalse(d.isShowing());
	}

	/**
	 * Each call opens a new dialog through the key button and returns the most recently shown one.
	 */
	private static AlertDialog keyDialog(Activity a) {
		a.findViewById(R.id.key_button).performClick();
		idle(100);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Job 4: Email UID sends the UID to the serial address through a chooser. */
	@Test
	public void emailSendsUidToSerialAddress() throws Exception {
		Activity a = launch().get();
		a.findViewById(R.id.email_button).performClick();
		Intent c = shadowOf(a).getNextStartedActivity();
		// The send intent is wrapped in a chooser, so the SEND intent is read from the chooser's
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		Intent s = c.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, s.getAction());
		assertArrayEquals(new String[] {"serial@support.example"}, s.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(s.getStringExtra(Intent.EXTRA_TEXT).contains(AppState.userId));
	}

	/** Job 5: back once hints, again after 4 s hints again, twice within 4 s quits. */
	@Test
	public void backTwiceWithinFourSecondsQuits() throws Exception {
		Activity a = launch().get();
		// Calls onKeyDown directly, so each run of back is exactly one press.
		Runnable back = () -> a.onKeyDown(KEYCODE_BACK, new KeyEvent(ACTION_DOWN, KEYCODE_BACK));
		// -1 means the first press did not exit and only showed the hint.
		assertEquals(-1, exitStatus(back));
		assertEquals("Press back again to quit", getTextOfLatestToast());
		Thread.sleep(4100); // the app reads System.currentTimeMillis, which idling does not move
		// After the wait the first press has expired, so this press only hints again; the press
		// right after it falls inside the window and exits with status 0.
		assertEquals(-1, exitStatus(back));
		assertEquals(0, exitStatus(back));
	}

	/** Job 6: started offline, the internet bar shows and email is off; online hides it and starts Firebase. */
	@Test
	public void internetStateUpdatesScreen() throws Exception {
		ConnectivityManager cm = getApplication().getSystemService(ConnectivityManager.class);
		// The connected state is kept so it can be restored later through network.
		NetworkInfo on = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity a = launch().get();
		View bar = a.findViewById(R.id.internet_status_layout), email = a.findViewById(R.id.email_button);
		assertEquals(VISIBLE, bar.getVisibility());
		assertFalse(email.isEnabled());
		// firebaseWrapper already exists after an offline start, but it is not set up until a
		// network appears.
		assertFalse(AppState.firebaseWrapper.getHasSetUp());
		network(cm, on);
		assertEquals(GONE, bar.getVisibility());
		assertTrue(email.isEnabled());
		assertTrue(AppState.firebaseWrapper.getHasSetUp());
		network(cm, null);
		assertEquals(VISIBLE, bar.getVisibility());
	}

	/**
	 * Sets the active network, sends the CONNECTIVITY_ACTION broadcast the app listens for, then
	 * idles a second so the screen reflects the change.
	 */
	private static void network(ConnectivityManager cm, NetworkInfo info) {
		shadowOf(cm).setActiveNetworkInfo(info);
		getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(1000);
	}
}
