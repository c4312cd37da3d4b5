/*
 * Provides shared helpers for the Robolectric tests. launch resolves the manifest's launcher
 * activity and runs it through its lifecycle, and demoIntent and openPlayer build on launch to
 * reach the player. idle advances the paused main looper, visibleTexts walks a view tree, and
 * exitStatus turns a System.exit into a returned code. Tests call reset in @Before because static
 * state in AppState and the libraries otherwise carries from one test into the next.
 */
package com.belritia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belritia.common.AppState;
import com.belritia.isokratis.PlayerActivity;
import com.belritia.isokratisgold.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does and drives its main looper; catches System.exit. */
public final class TestSupport {

	private TestSupport() {
	}

	/** The manifest's launcher intent, started and shown, with the splash let finish. */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class comes from the manifest rather than a constant, so the helper follows whatever
		// activity is declared as launcher.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible in order.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
		// Four seconds of looper time lets the splash's delayed work run before the caller
		// inspects the screen.
		idle(4000);
		return controller;
	}

	/** Clears what the app and the stand-ins keep for the process, and lets MediaPlayer prepare. */
	public static void reset() {
		com.google.firebase.database.FirebaseDatabase.reset();
		com.android.billingclient.api.BillingClient.reset();
		ads.AdsHelper.reset();
		AppState.firebaseWrapper = null;
		AppState.selectedIndex = 0;
		// Every MediaPlayer source is reported as 1500 ms long with no preparation delay, so
		// players can prepare under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
	}

	/** Starts the app, taps Demo and returns the intent it starts the player with. */
	public static Intent demoIntent() throws ClassNotFoundException {
		Activity start = launch().get();
		start.findViewById(R.id.demo_button).performClick();
		// Returns null if the click started no activity.
		return shadowOf(start).getNextStartedActivity();
	}

	/** Opens the player that Demo asks for, as the app does. */
	public static PlayerActivity openPlayer() throws ClassNotFoundException {
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, demoIntent()).setup().get();
		// A further second lets the player's posted startup work run before tests inspect it.
		idle(1000);
		return player;
	}

	public static void idle(long ms) {
		// Runs every main-looper task falling due within ms of simulated time; callers use it
		// wherever the app posts delayed work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The texts of the shown TextViews and Buttons below root, in layout order. */
	public static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<>();
		// A fully transparent view hides its whole subtree, so nothing below it is collected, even
		// views that are themselves shown.
		if (root.getAlpha() == 0f) return texts;
		// isShown also requires every ancestor to be VISIBLE, so texts inside GONE or INVISIBLE
		// containers are skipped even though the recursion still visits them.
		if (root instanceof TextView && root.isShown() && ((TextView) root).getText().length() > 0) {
			texts.add(((TextView) root).getText().toString());
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				texts.addAll(visibleTexts(((ViewGroup) root).getChildAt(i)));
			}
		}
		return texts;
	}

	/** Runs the action and returns the status it passed to System.exit, or -1 if it did not exit. */
	public static int exitStatus(Runnable action) {
		// A one-element array lets the anonymous SecurityManager hand the code back to this
		// method.
		int[] status = {-1};
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int code) {
				status[0] = code;
				// Throwing keeps the JVM from exiting and unwinds the action to the catch below.
				throw new SecurityException("exit " + code);
			}

			@Override
			public void checkPermission(Permission permission) {
			}
		});
		try {
			action.run();
		} catch (RuntimeException e) {
			// A runtime exception with no exit behind it is rethrown. After an exit, any runtime
			// exception is swallowed, including the SecurityException thrown above.
			if (status[0] == -1) throw e;
		} finally {
			// The manager is restored even when the action throws, so later code exits normally.
			System.setSecurityManager(previous);
		}
		return status[0];
	}
}
