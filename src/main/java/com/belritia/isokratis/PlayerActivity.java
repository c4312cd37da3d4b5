/*
 * Full-screen player screen that hands a RotateLayout to a MainPlayerController, sizes its control
 * panels once the first layout pass is done, and turns the layout 180 degrees as the device is
 * turned over. A network receiver drives one-time Firebase setup with play or demo counters, and a
 * LOCK_DO update blanks the stored "key" preference and closes the screen. The controller is built
 * in a runnable posted from onCreate, so the key, stop and close paths check it for null. Demo
 * runs close themselves after one minute, and destroying the activity ends the whole process.
 */
package com.belritia.isokratis;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belritia.common.AppState;
import com.belritia.common.MyApplication;
import com.belritia.common.StartActivity;
import com.belritia.common.firebase.FirebaseListener;
import com.belritia.common.firebase.FirebaseWrapper;
import com.belritia.common.firebase.LockStatus;
import com.belritia.common.util.NetworkStateReceiver;
import com.belritia.isokratisgold.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.audio.MainPlayerController;

import com.belritia.common.util.Logger;

public class PlayerActivity extends Activity implements NetworkStateReceiver.NetworkListener {

	/**
	 * Kept from onCreate so that layoutUpdater can read the current display width later.
	 */
	private Display display;
	private int screenWidth;
	private int screenHeight;

	private MainPlayerController playerController;
	private ProgressDialog progressDialog;
	private RotateLayout rotateLayout;

	/**
	 * Time of the last back press that showed the exit hint; 0 makes the first press always show
	 * it.
	 */
	protected long lastBackPressTime = 0;

	/**
	 * Set from the "demo" intent extra, and forced true in onCreate when no "key" preference is
	 * stored.
	 */
	private boolean isDemoMode = false;

	/**
	 * Exactly one of these is true; together they keep the orientation listener from setting the
	 * same angle again on every sensor reading.
	 */
	private boolean upright = true, flipped = false;

	private NetworkStateReceiver networkReceiver;
	private OrientationEventListener orientationListener;

	/**
	 * Registered with the shared Firebase wrapper in onCreate and again on first setup, and
	 * removed in onDestroy.
	 */
	FirebaseListener firebaseListener = new FirebaseListener() {

		@Override
		public void updateUi() {
		}

		@Override
		public void onLockStatusUpdate(LockStatus newStatus) {
			// Sets the remote status back to LOCK_OK before clearing the preference and finishing,
			// so the lock request is acted on once.
			if (newStatus == LockStatus.LOCK_DO) {

				Logger.info("PlayerActivity", "onForceLock I ll lock this user!!!");

				AppState.firebaseWrapper.updateLockStatus(LockStatus.LOCK_OK);

				MyApplication.getInstance().putString("key", "");

				PlayerActivity.this.finish();

			} else if (newStatus == LockStatus.UNLOCK_DO) {
			}
		}
	};

	/**
	 * Posted from onCreate and run on the UI thread, so the sizes are applied after the views
	 * exist and have been laid out.
	 */
	Runnable layoutUpdater = new Runnable() {
		@Override
		public void run() {

			if (rotateLayout != null && rotateLayout.getVisibility() == View.VISIBLE) {

				for (int i = 0; i < 9; i++) {

					final int spacing;
					final int xSize;

					final Point size;
					size = new Point();

					display.getSize(size);

					// Sizes are fractions of the display width, e.g. 1080 px gives spacing 324 and
					// xSize 151, so the panels become 167 px high and the settings button 135 px
					// square.
					spacing = (int) (size.x * 0.30f);

					xSize = (int) (size.x * 0.14f);

					// Each listener removes itself after its first call, so the resizing and the
					// fade-in run once per registration rather than on every later layout pass.
					rotateLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							playerController.resizeViews(spacing, xSize, size.x);

							LinearLayout topPanel = (LinearLayout) findViewById(R.id.ll_Top_Controls);
							// Without the panels there is nothing to resize, so the listener is
							// dropped at once to avoid a null dereference on every layout pass.
							if (topPanel == null) {
								MyApplication.removeLayoutListener(rotateLayout, this);
								return;
							}

							LinearLayout bottomPanel = (LinearLayout) findViewById(R.id.ll_Bottom_Controls);

							// resize panels (settings panels) height
							topPanel.getLayoutParams().height = (int) (xSize * 1.11f);
							bottomPanel.getLayoutParams().height = (int) (xSize * 1.11f);

							//settings button
							ImageButton settingsButton = (ImageButton) findViewById(R.id.btnSettings);
							settingsButton.getLayoutParams().height = (int) (xSize * 0.9f);
							settingsButton.getLayoutParams().width = (int) (xSize * 0.9f);

							// The panels were made fully transparent in onCreate, so they appear
							// only after they have their final size.
							ObjectAnimator.ofFloat(topPanel, "alpha", 0f, 1f)
									.setDuration(333L).start();
							ObjectAnimator.ofFloat(bottomPanel, "alpha", 0f, 1f)
									.setDuration(333L).start();

							MyApplication.removeLayoutListener(rotateLayout, this);
						}
					});
				}
			}
		}
	};

	/*
	Start closing
	 */
	private void finishWithAnimation() {

		// When the controller has not been built yet, nothing happens and the activity stays open.
		if (playerController != null) {

			ObjectAnimator objectAnimator = playerController.createDestroyAnimator();

			// finish is called only when the destroy animation ends, so the closing animation is
			// seen in full.
			objectAnimator.getListeners().add(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					PlayerActivity.this.finish();
				}
			});
			objectAnimator.start();
		}

	}

	/**
	 * Does nothing when offline, already finishing, or when no user id is known; Firebase needs
	 * the user id and name for setup.
	 */
	private void initFirebaseWhenConnected() {
		Logger.debug("PlayerActivity", "uiConnectedToInternet: ");
		if (!MyApplication.isOnline()) {
			return;
		}

		if (isFinishing()) {
			return;
		}


		if (AppState.userId == null) {
			return;
		}

		MyApplication.getInstance().handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				/*
				 * The activity may have started finishing during the delay,
				 * so the check must be repeated here.
				 */
				if (isFinishing()) {
					return;
				}

				// Guarded by getHasSetUp, so repeated network callbacks set up Firebase and bump
				// the play or demo counter only once.
				if (!AppState.firebaseWrapper.getHasSetUp()) {
					AppState.firebaseWrapper.initFirebase(AppState.userName, AppState.userId);

					AppState.firebaseWrapper.addListener(firebaseListener);

					if (isDemoMode == false) {
						AppState.firebaseWrapper.increasePlayCounter();
					} else {
						AppState.firebaseWrapper.increaseDemoCounter();
					}
				}

			}
		}, 2000);
	}


	@Override
	public void onInternetAvailable() {
		initFirebaseWhenConnected();
	}

	@Override
	public void onInternetLost() {
		// Also routed here because initFirebaseWhenConnected checks isOnline itself and returns
		// early while offline.
		initFirebaseWhenConnected();
	}

	protected void showMessage(int id) {
		MyApplication.getInstance().showMessage(id, true, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features and flags are set before super.onCreate and setContentView, as
		// requestWindowFeature must be called before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// network listener
		networkReceiver = new NetworkStateReceiver();
		networkReceiver.addListener(this);
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// avoid screen animations
		try {
			// Writing system settings can throw when the app lacks permission to do so; the
			// failure is recorded and startup goes on.
			Settings.System.putInt(getContentResolver(), Settings.System.WINDOW_ANIMATION_SCALE, 0);
		} catch (RuntimeException re) {
			FirebaseCrashlytics.getInstance().recordException(re);
		}

		super.onCreate(savedInstanceState);

		if (getIntent().hasExtra("demo")) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				isDemoMode = extras.getBoolean("demo");
			}
			Logger.debug("PlayerActivity", "onCreate: isDemoMode: " + isDemoMode);
		}
		// A missing "key" preference always means demo mode, whatever the intent extra said.
		if (MyApplication.getInstance().getPreferences().getString("key", null) == null) {
			isDemoMode = true;
			Logger.debug("PlayerActivity", "onCreate: isDemoMode: " + isDemoMode);
		}

		display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;

		setContentView(R.layout.isokratis);

		//firebase
		FirebaseWrapper firebaseWrapper = AppState.firebaseWrapper;
		// The wrapper may not exist yet; initFirebaseWhenConnected adds the listener again when it
		// performs the setup.
		if (firebaseWrapper != null) {
			firebaseWrapper.addListener(firebaseListener);
		}

		this.rotateLayout = (RotateLayout) findViewById(R.id.rotateableLayout);
		rotateLayout.setKeepScreenOn(true); // prevents sleep

		// panels are hidden
		ObjectAnimator.ofFloat(findViewById(R.id.ll_Top_Controls), "alpha", 0f).setDuration(0L).start();
		ObjectAnimator.ofFloat(findViewById(R.id.ll_Bottom_Controls), "alpha", 0f).setDuration(0L).start();

		ImageButton settingsButton = (ImageButton) findViewById(R.id.btnSettings);
		final View optionsView = findViewById(R.id.optionsView);
		optionsView.setVisibility(View.GONE);

		// Built in a posted runnable, so it runs after onCreate returns; until then
		// playerController is null.
		MyApplication.getInstance().handler.post(new Runnable() {
			@Override
			public void run() {
				playerController = new MainPlayerController(
						getApplicationContext(),
						PlayerActivity.this.rotateLayout,
						MyApplication.getInstance().handler,
						(AudioManager) getSystemService(Context.AUDIO_SERVICE),
						MyApplication.getInstance().getPreferences().getInt("voices", AppState.selectedIndex));

				playerController.attachActivity(PlayerActivity.this, progressDialog);
				playerController.setupPanel(settingsButton, optionsView);

				// run demo for only 1' and exit
				if (isDemoMode == true) {
					// Demo sessions play by themselves and are stopped after 60000 ms with a
					// message, the sounds cut and the animated close.
					playerController.setAutoPlaying(true);

					MyApplication.getInstance().handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							showMessage(R.string.msg_demoversion);
							playerController.stopAllSounds(true);
							finishWithAnimation();
						}
					}, 60000);
				}
			}
		});

		// Angles 1 to 75 count as upright and 166 to 255 as upside down; readings in other ranges,
		// including 0 and the unknown value -1, keep the current angle. Example: a reading of 200
		// while upright sets the angle to 180.
		orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (orientation > 0 && orientation <= 75 && flipped) {
					upright = true;
					flipped = false;
					rotateLayout.setAngle(0);
				} else if (orientation > 165 && orientation <= 255 && upright) {
					upright = false;
					flipped = true;
					rotateLayout.setAngle(180);
				}
			}
		};
		// On devices without a usable sensor the layout stays at angle 0.
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		}

		// Posting to the application handler delays layoutUpdater until after onCreate, when
		// rotateLayout has its visibility and views.
		MyApplication.getInstance().handler.post(new Runnable() {

			@Override
			public void run() {
				runOnUiThread(layoutUpdater);
			}
		});

		if (!MyApplication.getInstance().crashHandlerDisabled) {
			/*     --- custom handler for uncaught exceptions ---     */
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				@Override
				public void uncaughtException(Thread thread, Throwable e) {
					MyApplication.getInstance().putBoolean(AppState.KEY_RESTORE_STATE, true);

					MyApplication.getInstance().showMessage(R.string.appCrashMsg, false, PlayerActivity.this);

					FirebaseCrashlytics.getInstance().setCustomKey("PlayerActivity", "ex");
					FirebaseCrashlytics.getInstance().recordException(e);

					e.printStackTrace();

					Intent intent = new Intent(getApplicationContext(), StartActivity.class);

					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

					PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

					AlarmManager myAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

					myAlarm.set(AlarmManager.RTC, System.currentTimeMillis() + 123, pendingIntent);

					System.exit(2);
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		Logger.debug("PlayerActivity", "onDestroy");
		super.onDestroy();
		if (AppState.firebaseWrapper != null) {
			AppState.firebaseWrapper.removeListener(firebaseListener);
		}

		// Exceptions from unregistering are ignored, so teardown continues to kill().
		try {
			unregisterReceiver(networkReceiver);
		} catch (Exception e) {
		}

		// onDestroy ends the process, so nothing after this point in the lifecycle runs.
		kill();
	}

	private void kill() {
		// Kills the current process; System.exit follows in case the kill call returns.
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
		System.exit(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Keys are ignored while the activity is closing so no sound or close animation starts
		// again.
		if (isFinishing()) {
			return false;
		}

		if (event == null) {
			return false;
		}

		// Volume keys go to the controller and return true, so they are consumed here even before
		// the controller exists.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (playerController != null) {
					playerController.onVolumeKey(keyCode, event);
				}

				return true;

			case KeyEvent.KEYCODE_VOLUME_UP:
				if (playerController != null) {
					playerController.onVolumeKey(keyCode, event);
				}

				return true;
			case KeyEvent.KEYCODE_BACK:

				// A press more than 4000 ms after the last hint shows the hint again; a press
				// within it closes. Example: press at 10000 ms shows the hint, press at 12000 ms
				// closes since 10000 is not below 8000.
				long current = System.currentTimeMillis();
				if (lastBackPressTime < (current - 4000)) {
					showMessage(R.string.msg_onbackpress);
					lastBackPressTime = current;
				} else {
					finishWithAnimation();
				}

				return false;
		}

		return false;
	}

	@Override
	protected void onStop() {
		// Leaving the screen silences both playing sounds and any held note before the activity
		// stops.
		if (playerController != null) {
			playerController.stopAllSounds(true);
			playerController.stopPressedNote();
		}
		super.onStop();
	}

}
