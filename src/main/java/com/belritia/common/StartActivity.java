/*
 * Runs the launch screen: a splash with a progress bar plays while the application waits for its
 * user id, then the activity decides whether to start the main product at once or show the unlock
 * screen. Startup runs onCreate, then onAppUidReady, then decideStart, then checkAndLaunch, which
 * either calls launchApp and finishes or calls setupViews to reveal the purchase, key and email
 * controls. A key saved under "key" in preferences that equals AppState.userKey, or a remote
 * unlock from the Firebase listener, leads to launch; billing callbacks and network changes only
 * switch which purchase and status views are visible. Shared state lives in AppState, the
 * MyApplication preferences and the application handler, where most deferred work is posted.
 */
package com.belritia.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.belritia.common.billing.BillingClientLifecycle;
import com.belritia.common.firebase.FirebaseListener;
import com.belritia.common.firebase.FirebaseWrapper;
import com.belritia.common.firebase.LockStatus;
import com.belritia.common.util.NetworkStateReceiver;
import com.belritia.common.views.BaseRoundCornerProgressBar;
import com.belritia.common.views.RoundCornerProgressBar;
import com.belritia.isokratis.PlayerActivity;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.belritia.isokratisgold.R;

import purchases.PurchaseListener;

import ads.AdsHelper;

import com.belritia.common.util.Logger;

import java.util.List;

@SuppressWarnings({"ResultOfMethodCallIgnored", "SameReturnValue"})
public class StartActivity extends Activity implements NetworkStateReceiver.NetworkListener {

	@SuppressWarnings("FieldCanBeLocal")
	private LinearLayout purchaseLayout;
	private LinearLayout internetStatusLayout;
	@SuppressWarnings("FieldCanBeLocal")
	private FrameLayout splashLayout;
	private FrameLayout mainLayout;
	// Zero puts the first back press always in the toast branch, since 0 is less than the current
	// time minus 4000.
	private long lastBackPressTime = 0;
	// Set in onCreate and read by the static canDrawOverlays, so that method needs an activity to
	// have been created first.
	private static Context appContext;
	private NetworkStateReceiver networkReceiver;
	private Display display;
	// Pixel size of the default display, filled once in onCreate from Display.getSize.
	public int screenWidth;
	public int screenHeight;
	public boolean keyValid = false;
	public boolean premium = false;
	private boolean startupDone = false;
	// Base splash timing in milliseconds: with 3600 the splash fades in over 1200 ms (a third) and
	// the progress bar fills over 2520 ms (0.7 of it).
	private static int animDuration = 3600;
	// Kept so onAppUidReady can tell whether the splash progress is still running and wait for its
	// end.
	private ObjectAnimator progressAnimator;
	private Button upgradeButton;
	private Button emailButton;
	private Button keyButton;


	// Held only while a key dialog is built and shown; onDestroy drops the reference.
	private AlertDialog.Builder alertDialogBuilder;

	private TextView uidText;
	// Starts Firebase with the current user name and id and attaches this activity's listener; it
	// runs on the application handler, so it first checks that the activity is not finishing.
	private Runnable firebaseInitRunnable = new Runnable() {
		@Override public void run() {
			if (isFinishing()) return;

			AppState.firebaseWrapper.initFirebase(AppState.userName, AppState.userId);
			AppState.firebaseWrapper.addListener(firebaseListener);
		}
	};

	// Receives remote lock commands: LOCK_DO locks this user and UNLOCK_DO unlocks it, both
	// through onForceLockStatus; other statuses are only logged.
	FirebaseListener firebaseListener = new FirebaseListener() {
		@Override public void onLockStatusUpdate(LockStatus stat) {
			Logger.debug("StartActivity", "onLockStatusUpdate: " + stat);

			if (stat == LockStatus.LOCK_DO) {
				onForceLockStatus(false);
			} else if (stat == LockStatus.UNLOCK_DO) {
				onForceLockStatus(true);
			}
		}

		// Hides the key button when the "lock_forever" preference is true, treating a missing
		// value as true, and shows it otherwise; the null checks cover calls that arrive before
		// setupViews has found the button.
		@Override public void updateUi() {
			boolean lockForever = MyApplication.getInstance().getPreferences().getBoolean("lock_forever", true);
			if (lockForever) {
				if (keyButton!=null)keyButton.setVisibility(View.GONE);
			} else {
				if (keyButton!=null)keyButton.setVisibility(View.VISIBLE);
			}
		}
	};

	// Asks Firebase to re-send the lock status once it is set up; while the wrapper does not exist
	// it reschedules itself every 2 seconds, and when the wrapper exists but is not set up it does
	// nothing further.
	private Runnable lockCheckRunnable = new Runnable() {
		@Override
		public void run() {
			if (AppState.firebaseWrapper==null ) {
				MyApplication.getInstance().handler.postDelayed(lockCheckRunnable, 2000);
			} else if (AppState.firebaseWrapper.getHasSetUp()) {
				AppState.firebaseWrapper.lockedLockStatusUpdate();
			}
		}
	};
	// Posted by hasValidKey after a match; it reports USER_KEY to Firebase only when the saved key
	// came from the key dialog, which the "byUser" preference marks.
	private Runnable userKeyUpdater = ()->{
		Logger.debug("StartActivity", "run: updUserKeyLockStatus");
		boolean propKey = MyApplication.getInstance().getPreferences().getBoolean("byUser", false);
			if (propKey) {
			// the user entered a valid key in the dialog, so mark the key as in use
				if (AppState.firebaseWrapper.getHasSetUp()) {
					AppState.firebaseWrapper.updateLockStatus(LockStatus.USER_KEY);
				}else {
					//try again..
					MyApplication.getInstance().handler.postDelayed(lockCheckRunnable, 2000);
				}
			}
	};

	// Billing results; the listener is set in setupViews, so each callback finds purchaseLayout
	// and the buttons already looked up, and UI changes go through runOnUiThread so they run on
	// the main thread whatever thread delivers the callback.
	private PurchaseListener billingListener = new PurchaseListener() {
		@Override
		public void onPurchasesLoaded(List<Purchase> purchases) {
			if (purchases != null && !purchases.isEmpty()) {
				for (Purchase purchase : purchases) {
					// Only the first product id of each purchase is read, and only for the log.
					String sku = purchase.getSkus().get(0);
					String token = purchase.getPurchaseToken();
					Logger.info("StartActivity", "Register purchase with sku: " + sku);

					// Acknowledge unacknowledged purchases
					if (!purchase.isAcknowledged()) {
						BillingClientLifecycle.getInstance(MyApplication.getInstance()).acknowledgePurchase(token);
					}
					// The flag is checked again on the same purchase object; only a purchase that
					// reports itself acknowledged turns premium on, and a restored premium state
					// is shown but, unlike in onPurchaseCompleted, not written to the "premium"
					// preference.
					if (purchase.isAcknowledged()) {
						premium = true;
						runOnUiThread(() -> showPremiumAfterRestore());
					}
				}
			}
		}

		@Override
		public void onPurchasesEmpty() {
			// Query the purchases again
			BillingClientLifecycle.getInstance(MyApplication.getInstance()).queryPurchases();
			// The free-state buttons are drawn at once while the purchase query started just above
			// runs again.
			runOnUiThread(()->showFreeState());
		}

		// A new purchase is saved to the "premium" preference so decideStart reads it on the next
		// start, then reported to Firebase before the buttons switch to the thank-you state.
		@Override
		public void onPurchaseCompleted() {
			premium = true;
			MyApplication.getInstance().putBoolean("premium",premium );
			AppState.firebaseWrapper.updatePremium();
			runOnUiThread(() -> showPremiumAfterPurchase());

		}

		private void showPremiumAfterPurchase() {
			updatePremiumButtons(true);
		}

		private void showFreeState() {
			updatePremiumButtons(false);
		}
		private void showPremiumAfterRestore() {
			updatePremiumButtons(true);
		}
	};



	private void reloadViews() {
		setupViews();
	}



	// The purchase flow starts only when billing is ready and the device is online; otherwise the
	// click has no visible effect.
	private void onUpgradeClick(View v) {
		Logger.info("StartActivity", "Upgrade button clicked; launching purchase flow for upgrade.");
		launchPurchaseFlow();
	}

	// The demo starts only when the overlay check passes; when it fails, the check has already
	// opened the permission settings and this click ends there.
	private void onDemoClick(View v) {
		if (checkOverlayPermission(true))launchApp(true);

	}

	// Composes an email carrying the app name, the user id and a fixed body, and lets the user
	// pick a mail client through a chooser; with no client installed the user gets a message and
	// the exception goes to Crashlytics.
	private void sendSerialEmail(View mview) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"serial@support.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - Serial Number");
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + " - Serial Number" + "\n"
			+ AppState.userId
			+ " \n\n"
			+ getString(R.string.email_body));
		try {
			startActivity(Intent.createChooser(intent, "Send mail..."));
		} catch (ActivityNotFoundException ex) {
			MyApplication.getInstance().showMessage("There are no email clients installed.", true, this);
			FirebaseCrashlytics.getInstance().recordException(ex);
		}
	}

	// Only the splash is visible at first; the main layout stays gone until setupViews fades it in
	// after the start decision.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_start);


		//Get layouts
		splashLayout = (FrameLayout) findViewById(R.id.splash_layout);
		mainLayout = (FrameLayout) findViewById(R.id.main_layout);
		splashLayout.setVisibility(View.VISIBLE);
		mainLayout.setVisibility(View.GONE);

		// Writing the system window animation scale throws without the settings-write permission,
		// so a failure is logged and startup goes on.
		try {
			Settings.System.putInt(getContentResolver(), Settings.System.WINDOW_ANIMATION_SCALE, 0);
		} catch (RuntimeException e) {
			Logger.error("StartActivity", "onCreate: ", e);
		}

		appContext = getApplicationContext();
		// The wrapper is created here, before the user id arrives, so later runnables that test
		// AppState.firebaseWrapper for null find an instance from now on.
		AppState.firebaseWrapper = new FirebaseWrapper();
		MyApplication.getInstance().handler.post(() -> connectBilling());
		// Startup continues only when the application delivers its user id to onAppUidReady.
		MyApplication.getInstance().appUid.observe((key_appUID) -> onAppUidReady(key_appUID));
		// The receiver gets its listener here but is registered for connectivity broadcasts only
		// in setupViews.
		networkReceiver = new NetworkStateReceiver();
		networkReceiver.addListener(this);
		display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		// Logged only; the value plays no part in startup.
		Logger.verbose("StartActivity", "free space: " + getFreeSpace());
		startSplashAnimation();

		// Init Ads Stuff
		AdsHelper.init(this);
		// Ads are set up now so decideStart can ask whether one should be shown when startup
		// completes.
		AdsHelper.AdsRequest request = new AdsHelper.AdsRequest(3, 5);
		AdsHelper.requestAds(request);
	}

	// Makes the start decision wait for the splash: while the progress animation runs, Firebase
	// init and decideStart are run from its end listener; if it has ended or never started, they
	// run at once. A user id delivered at 1 second waits for the 2520 ms progress to end, while
	// one delivered at 3 seconds proceeds immediately.
	private void onAppUidReady(String value) {
		if (progressAnimator != null && progressAnimator.isStarted()) {
			progressAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					startupDone = true;
					MyApplication.getInstance().handler.post(firebaseInitRunnable);
					runOnUiThread(() -> decideAfterAnimation());
					Logger.debug("StartActivity", "onCreate key_appUID: " + value);
				}

				private void decideAfterAnimation() {
					decideStart();
				}
			});
		} else {
			startupDone = true;
			MyApplication.getInstance().handler.post(firebaseInitRunnable);
			runOnUiThread(() -> runDecider());
			Logger.debug("StartActivity", "onCreate key_appUID: " + value);
		}
	}

	private void runDecider() {
		decideStart();
	}


	// Refreshes premium from the "premium" preference and checks the key once, then passes that
	// result to checkAndLaunch, either directly or after the ad; ready, failed and closed ads all
	// lead to the same call, so a failed ad never blocks the start.
	private void decideStart() {
		Logger.debug("StartActivity", "myDecider()");
		premium = MyApplication.getInstance().getPreferences().getBoolean("premium", false);
		boolean keyOk = hasValidKey();

		if (AdsHelper.shouldShowAd(this)) {

			AdsHelper.showAd(new AdsHelper.AdsCallback() {
				@Override
				public void onAdReady() {
					checkAndLaunch(keyOk);
				}

				@Override
				public void onAdFailed() {
					checkAndLaunch(keyOk);
				}

				@Override
				public void onAdClosed() {
					checkAndLaunch(keyOk);
				}
			});
		} else {
			checkAndLaunch(keyOk);
		}
	}


	@Override
	public void onDestroy() {
		Logger.info("StartActivity", "Destroying.");
		// The receiver is registered only in setupViews, which never runs when a valid key
		// launches the app directly, so unregistering can throw and the error is ignored.
		try {
			unregisterReceiver(networkReceiver);
		} catch (Exception e) {
		}
		BillingClientLifecycle.getInstance(MyApplication.getInstance()).destroy();

		if (alertDialogBuilder != null) alertDialogBuilder = null;
		try {
			AppState.firebaseWrapper.removeListener(firebaseListener);
		} catch (Exception e) {
			Logger.error("StartActivity", "onDestroy: ", e);
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	// The first animator, with zero duration, sets the alpha to 0 at once, so the fade-in that
	// follows always starts from transparent.
	private void startSplashAnimation() {
		splashLayout.setVisibility(View.VISIBLE);

		ObjectAnimator.ofFloat(splashLayout, "alpha", 0f).setDuration(0).start();
		ObjectAnimator.ofFloat(splashLayout, "alpha", 0f, 1f).setDuration(animDuration / 3).start();

		BaseRoundCornerProgressBar progress1 = (RoundCornerProgressBar) findViewById(R.id.progress_bar);

		progress1.setProgress(0);
		// The bar goes from 0 to 100 over 0.7 of animDuration, and this animator's end is what
		// onAppUidReady waits for.
		progressAnimator = ObjectAnimator.ofFloat(progress1, "progress", 0, 100).setDuration((long) (animDuration * 0.7f));
		progressAnimator.start();
		((TextView) findViewById(R.id.splash_text)).setTypeface(MyApplication.getInstance().titleTypeface);
	}

	// Shows the main screen: fades the splash out and the main layout in over 333 ms, schedules
	// the lock check 2 seconds later, finds and styles the views, wires the buttons and starts
	// billing; it is reached only through reloadViews when no valid key is saved.
	private void setupViews() {
		//Hide splash
		ObjectAnimator.ofFloat(splashLayout, "alpha", 1f, 0f).setDuration(333).start();

		//Show actual contents
		mainLayout.setVisibility(View.VISIBLE);
		ObjectAnimator.ofFloat(mainLayout, "alpha", 0f).setDuration(0).start();
		ObjectAnimator.ofFloat(mainLayout, "alpha", 0f, 1f).setDuration(333).start();

		//check the lock status of the user
		MyApplication.getInstance().handler.postDelayed(lockCheckRunnable, 2000);

		purchaseLayout = (LinearLayout) findViewById(R.id.purchase_layout);
		internetStatusLayout = (LinearLayout) findViewById(R.id.internet_status_layout);
		// Both layouts start hidden; updatePremiumButtons and updateInternetUi reveal the one that
		// fits.
		purchaseLayout.setVisibility(View.GONE);
		internetStatusLayout.setVisibility(View.GONE);

		TextView tv = (TextView) findViewById(R.id.version_text);
		tv.setTypeface(MyApplication.getInstance().regularTypeface);
		// When the package info cannot be read, the version line is hidden instead of left blank.
		try {
			tv.setText("Ver: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException ex) {
			tv.setVisibility(View.GONE);
			ex.printStackTrace();
		}

		((TextView) findViewById(R.id.title_text)).setTypeface(MyApplication.getInstance().titleTypeface);
		((TextView) findViewById(R.id.info_text)).setTypeface(MyApplication.getInstance().regularTypeface);
		((TextView) findViewById(R.id.details_text)).setTypeface(MyApplication.getInstance().regularTypeface);
		((TextView) findViewById(R.id.hint_text)).setTypeface(MyApplication.getInstance().regularTypeface);
		((TextView) findViewById(R.id.thanks_text)).setTypeface(MyApplication.getInstance().regularTypeface);
		((TextView) findViewById(R.id.please_wait_text)).setTypeface(MyApplication.getInstance().regularTypeface);
		upgradeButton = (Button) findViewById(R.id.upgrade_button);
		upgradeButton.setOnClickListener(this::onUpgradeClick);
		Button buttonDemo = (Button) findViewById(R.id.demo_button);
		buttonDemo.setTypeface(MyApplication.getInstance().regularTypeface);
		buttonDemo.setOnClickListener(this::onDemoClick);

		uidText = (TextView) findViewById(R.id.uid_text);
		uidText.setTypeface(MyApplication.getInstance().regularTypeface);
		emailButton = (Button) findViewById(R.id.email_button);
		emailButton.setTypeface(MyApplication.getInstance().regularTypeface);
		keyButton = (Button) findViewById(R.id.key_button);
		keyButton.setTypeface(MyApplication.getInstance().regularTypeface);
		keyButton.setOnClickListener(createKeyClickListener());
		emailButton.setOnClickListener(this::sendSerialEmail);

		// The buttons start in the free state; billing callbacks switch them to premium later.
		updateUidViews();
		updatePremiumButtons(false);


		// Registering here means network callbacks, which touch the layouts found above, only
		// begin after these views exist.
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(networkReceiver, filter);



		BillingClientLifecycle.getInstance(MyApplication.getInstance()).startConnection();
		BillingClientLifecycle.getInstance(MyApplication.getInstance()).setListener(billingListener);

		// When offline at this point, the internet bar shows at once instead of waiting for a
		// broadcast.
		if (!MyApplication.isOnline()) {
			updateInternetUi();
		}
	}

	// With no user name, the email and key buttons are hidden and the id line reads "Error";
	// otherwise both show with the user id. The "lock_forever" preference, read here with a
	// default of false, hides the key button in either case.
	private void updateUidViews() {
		if (AppState.userName == null) {
			emailButton.setVisibility(View.GONE);
			keyButton.setVisibility(View.GONE);
			uidText.setText("Error");
		} else {
			emailButton.setVisibility(View.VISIBLE);
			keyButton.setVisibility(View.VISIBLE);
			uidText.setText("UID: " + AppState.userId);
		}
		if (MyApplication.getInstance().getPreferences().getBoolean("lock_forever", false)) {
			keyButton.setVisibility(View.GONE);
		}
	}

	// Needs API level 23 and the appContext set in onCreate; callers test the SDK level first.
	public static boolean canDrawOverlays() {
		return (Settings.canDrawOverlays(appContext));
	}

	/**
	 * Checks the overlay permission that the Analogion edition needs.
	 *
	 * @param request whether to ask for the permission when it is missing
	 * @return true if the app may start
	 */
	private boolean checkOverlayPermission(boolean request) {
		// Below API 23, and for any edition other than the one that runs the floating service, the
		// check always passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (MyApplication.getInstance().edition == AppState.Edition.ANALOGION) {
				if (!canDrawOverlays()) {
					if (request) requestOverlayPermission();
					return false;
				}
			}
		}
		return true;
	}

	// Empty here; the key dialog calls it on every cancel path and after a wrong key.
	public void onDialogCancelled() {

	}

	// Request code 226 ties this settings screen to the matching branch in onActivityResult.
	public void requestOverlayPermission() {
		startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + MyApplication.getInstance().getPackageName())), 226);
	}

	// Available bytes are blocks times block size, computed in long: 1,000,000 blocks of 4096
	// bytes give 4,096,000,000, which would overflow an int.
	public long getFreeSpace() {
		StatFs stat = new StatFs(Environment.getDownloadCacheDirectory().getPath());
		return ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());
	}

	protected void showToast(int id) {
		MyApplication.getInstance().showMessage(id, true, this);
	}


	@Override
	public void onInternetAvailable() {
		Logger.info("StartActivity", "I have internet!");
		updateInternetUi();
	}

	@Override
	public void onInternetLost() {
		Logger.info("StartActivity", "I dont have internet");
		updateInternetUi();
	}

	// Offline: hides the purchase area, shows the internet bar and disables the email button.
	// Online: starts Firebase if it is not set up, hides the bar, redraws the purchase buttons for
	// the current premium flag and enables email.
	private void updateInternetUi() {
		Logger.debug("StartActivity", "uiConnectedToInternet: ");
		if (!MyApplication.isOnline()) {
			purchaseLayout.setVisibility(View.GONE);
			setInternetBarVisible(true);
			emailButton.setEnabled(false);
		} else {
			// Stops before posting work or changing views when the activity is already finishing.
			if (this.isFinishing()) return;
			if (AppState.userId != null) {
				MyApplication.getInstance().handler.post(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) return;

						// When setup has not completed, for example after an offline start,
						// regaining the connection runs the same init as firebaseInitRunnable; the
						// setup check prevents a second init.
						if (AppState.firebaseWrapper != null && !AppState.firebaseWrapper.getHasSetUp()) {
							AppState.firebaseWrapper.initFirebase(AppState.userName, AppState.userId);
							AppState.firebaseWrapper.addListener(firebaseListener);
						}

					}
				});
			}
			setInternetBarVisible(false);
			updatePremiumButtons(premium);
			emailButton.setEnabled(true);

		}
	}

	private void setInternetBarVisible(boolean visible) {
		if (visible) {
			internetStatusLayout.setVisibility(View.VISIBLE);
		} else {
			internetStatusLayout.setVisibility(View.GONE);
		}
	}

	// Handles the return from the overlay settings screen: with the permission granted, Firebase
	// is started if it is not set up yet, otherwise the key is checked and the app launched when
	// it is valid; a refusal is only logged.
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {


		Logger.info("StartActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		super.onActivityResult(requestCode, resultCode, data);

		// Returning from the overlay permission screen
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (requestCode == 226) {
				if (Settings.canDrawOverlays(this)) {
					Logger.warn("StartActivity", "Permission Granted");
					if (!AppState.firebaseWrapper.getHasSetUp()) {
						MyApplication.getInstance().handler.post(firebaseInitRunnable);
					} else {
						checkAndLaunch(hasValidKey());
					}
				} else {
					Logger.warn("StartActivity", "Permission Denied");
				}
			}
		}
	}

	/**
	 * Creates the billing client instance.
	 */
	private static void connectBilling() {
		// getInstance is called only for its effect of creating the shared billing client early.
		BillingClientLifecycle.getInstance(MyApplication.getInstance());

	}

	/**
	 * This method will start the purchase flow
	 *
	 */
	private void launchPurchaseFlow() {

		if (BillingClientLifecycle.getInstance(MyApplication.getInstance()).isReady() && MyApplication.isOnline()) {
			try {
				BillingClientLifecycle.getInstance(MyApplication.getInstance()).launchBillingFlow(this, MyApplication.PRODUCT_UNLOCK);
			} catch (Exception e) {
				Logger.error("StartActivity", "buyItem: ", e);
			}
		}
	}

	// Three states: premium shows only the thank-you text; not premium with billing ready shows
	// the restore text and the upgrade button; not premium before billing is ready shows only the
	// please-wait text. The parameter hides the field of the same name, so the caller picks the
	// state.
	private void updatePremiumButtons(boolean premium) {
		TextView tnx = (TextView) findViewById(R.id.thanks_text);
		TextView restore = (TextView) findViewById(R.id.restore_text);
		TextView pls_wait = (TextView) findViewById(R.id.please_wait_text);

		purchaseLayout.setVisibility(View.VISIBLE);

		if (!premium) {
			if (BillingClientLifecycle.getInstance(MyApplication.getInstance()).isReady()) {
				restore.setVisibility(View.VISIBLE);
				upgradeButton.setVisibility(View.VISIBLE);
				tnx.setVisibility(View.GONE);
				pls_wait.setVisibility(View.GONE);
			} else {
				restore.setVisibility(View.GONE);
				upgradeButton.setVisibility(View.GONE);
				tnx.setVisibility(View.GONE);
				pls_wait.setVisibility(View.VISIBLE);
			}
		} else {
			restore.setVisibility(View.GONE);
			upgradeButton.setVisibility(View.GONE);
			tnx.setVisibility(View.VISIBLE);
			pls_wait.setVisibility(View.GONE);
		}
	}

	// A valid key launches the full app, which finishes this activity; otherwise the main screen
	// is built on the UI thread, since this can be reached from an ad callback.
	private void checkAndLaunch(boolean keyOk) {
		if (keyOk) {
			Logger.debug("StartActivity", "checker: OK");
			launchApp(false);
		} else {
			Logger.debug("StartActivity", "checker: nop!");
			runOnUiThread(() -> reloadViews());
		}
	}

	// Unlock saves AppState.userKey as the stored key, so the closing decideStart finds a match in
	// hasValidKey and launches. Lock clears the key and the "byUser" flag, so the next start shows
	// the unlock screen. Both return early until Firebase is set up.
	private void onForceLockStatus(Boolean isToUnlock) {
		if (isToUnlock) { // forced unlock

			if (!AppState.firebaseWrapper.getHasSetUp()) return;
			//tell firebase that i am unlocked
			AppState.firebaseWrapper.updateLockStatus(LockStatus.UNLOCK_OK);

			Logger.info("StartActivity","onForceUnlock I ll Unlock this user!!!");
			//store the user key as the entered key
			MyApplication.getInstance().putString("key", AppState.userKey);
			keyValid = true;
			// The key-accepted toast appears only when "thankYouMsg" is 0; setting it to 1 right
			// after keeps it from showing on later unlocks.
			if (MyApplication.getInstance().getPreferences().getInt("thankYouMsg",1) == 0 ) {
				showToast(R.string.key_accepted);
			}
			MyApplication.getInstance().putInt("thankYouMsg",1);
			decideStart();
		} else {
			if (!AppState.firebaseWrapper.getHasSetUp()) return;
			//tell firebase that i am locked
			AppState.firebaseWrapper.updateLockStatus(LockStatus.LOCK_OK);

			Logger.info("StartActivity","onForceLock I ll lock this user!!!");
			//clear the key
			MyApplication.getInstance().putString("key", "");
			//the key no longer comes from the user
			MyApplication.getInstance().putBoolean("byUser", false);
			keyValid = false;

		}
	}

	/**
	 * Launches the app: the floating service for Analogion, the player otherwise.
	 */
	private void launchApp(boolean asDemo) {
		// The demo flag is attached to crash reports, and the counter is posted before any
		// permission check, so a launch is counted even when it stops for the overlay request.
		FirebaseCrashlytics.getInstance().setCustomKey("demo", asDemo);
		MyApplication.getInstance().handler.post(new CounterRunnable(asDemo));

		// On API 23 and up, the floating-service edition needs overlay permission; without it the
		// settings screen opens and launch stops here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (MyApplication.getInstance().edition == AppState.Edition.ANALOGION) {
				if (!canDrawOverlays()) {
					requestOverlayPermission();
					return;
				}
				try {
					getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					// The service class is looked up by name at run time, so this activity
					// compiles without it; when it is absent the error is printed and the activity
					// stays open.
					Intent serviceIntent = new Intent(this, Class.forName("com.belritia.analogion.service.ServiceFloating"));
					serviceIntent.putExtra("Demo", asDemo);

					startService(serviceIntent);
					moveTaskToBack(true);
					finish();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				return;
			}
		}

		// Below API 23 overlays need no runtime grant, so the floating service starts directly;
		// other editions open PlayerActivity with the demo flag and finish this screen.
		if (MyApplication.getInstance().edition == AppState.Edition.ANALOGION) {
			try {
				Logger.debug("StartActivity","LOAD ANALOGION");
				getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				Class<?> serviceClass = Class.forName("com.belritia.analogion.service.ServiceFloating");

				Intent serviceIntent = new Intent(this, serviceClass);
				serviceIntent.putExtra("Demo", asDemo);

				startService(serviceIntent);
				moveTaskToBack(true);
				finish();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

		} else {
			Logger.debug("StartActivity","LOAD ISOKRATIS");
			Intent intent = new Intent(StartActivity.this, PlayerActivity.class);
			intent.putExtra("demo", asDemo);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (isFinishing()) return false;
		if (event == null) return false;

		// Two back presses within 4000 ms end the process: a press at 10000 ms shows the toast and
		// stores 10000; a second at 12500 fails 10000 < 8500 and exits, while one at 15000 passes
		// 10000 < 11000 and shows the toast again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// a second back press within 4 seconds quits the app
			if (lastBackPressTime < System.currentTimeMillis() - 4000) {
				showToast(R.string.press_back_again);
				lastBackPressTime = System.currentTimeMillis();
			} else {
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
				super.onBackPressed();
			}


		} else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			// Volume keys are reported as handled, so the default volume handling is skipped on
			// this screen.
			return true;
		}
		return false;
	}

	// Gives the same result as the overlay branch of onActivityResult for code 226; a cancelled
	// request arrives with empty arrays and counts as denied, and other codes go to the
	// superclass.
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 226: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Logger.warn("StartActivity", "Permission Granted");
					if (!AppState.firebaseWrapper.getHasSetUp()) {
						MyApplication.getInstance().handler.post(firebaseInitRunnable);
					} else {
						checkAndLaunch(hasValidKey());
					}
				} else {
					Logger.warn("StartActivity", "Permission Denied");

				}
				return;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/*
	Protected so subclasses can override it
	 */
	protected View.OnClickListener createKeyClickListener() {
		// The default listener opens the key dialog.
		return new View.OnClickListener() {
			public void onClick(View v) {
				showKeyDialog(v);
			}

		};
	}

	/**
	 * This will update {@link #keyValid}
	 *
	 * @return If the key is ok
	 */
	protected boolean hasValidKey() {
		// A missing saved key fails at once. A saved key equal to AppState.userKey sets keyValid
		// and posts userKeyUpdater; a different key returns false without touching keyValid. If
		// AppState.userKey is null, compareTo throws, and the catch turns that into keyValid false
		// and a false result.
		String uidKey = MyApplication.getInstance().sharedPreferences.getString("key", null);
		if (uidKey == null) return false;
		try {
			if (uidKey.length() > Integer.MAX_VALUE) {
				showToast(R.string.invalid_key);
				return false;
			}
			if (uidKey.compareTo(AppState.userKey) == 0) {
				keyValid = true;

				//report the user key as in use
				MyApplication.getInstance().handler.post(userKeyUpdater);
				return true;
			}
		} catch (Exception e) {
			keyValid = false;
			Logger.warn("StartActivity", "Key error!!!" + e.toString());
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Shows the dialog for entering the unlock key
	 */
	private void showKeyDialog(View mView) {


		// Builds a dialog with one single-line text field; the text entered must equal
		// AppState.userKey to be accepted.
		alertDialogBuilder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		alertDialogBuilder.setTitle(getString(R.string.app_name));
		alertDialogBuilder.setMessage(getString(R.string.enter_key_message));
		alertDialogBuilder.setCancelable(true);
		LinearLayout mll = new LinearLayout(this);
		mll.setOrientation(LinearLayout.VERTICAL);
		mll.setGravity(Gravity.CENTER_HORIZONTAL);
		final EditText input = new EditText(this);
		input.setSingleLine(true);
		mll.setPadding(20, 0, 20, 0);
		mll.addView(input);
		alertDialogBuilder.setView(mll);
		// set positive button: Yes message
		alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// A matching key is saved with "byUser" set, so the hasValidKey call below
				// succeeds and also reports USER_KEY through userKeyUpdater before the app
				// launches.
				String userKey = input.getText().toString();
				if (userKey.compareTo(AppState.userKey) == 0) {
					try {

						MyApplication.getInstance().putString("key", userKey);
						MyApplication.getInstance().putBoolean("byUser", true);
						keyValid = true;
						showToast(R.string.key_accepted);

						if (hasValidKey()) {
							launchApp(false);
						}


					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					showToast(R.string.wrong_key);
					onDialogCancelled();
				}
			}
		});
		// set negative button: No message
		alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showToast(R.string.key_cancelled);
				onDialogCancelled();
			}
		});
		// Back and search keys show the cancelled toast, but the listener returns false, so the
		// dialog still handles the key itself.
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					showToast(R.string.key_cancelled);
					onDialogCancelled();
				}
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					showToast(R.string.key_cancelled);
					onDialogCancelled();
				}

				return false;

			}
		});
		alertDialogBuilder.show();
	}

	// Counts a launch once Firebase is set up, retrying every 2 seconds with a fresh instance
	// while the wrapper is missing or not set up; asDemo chooses the demo counter or the play
	// counter.
	private class CounterRunnable implements Runnable {
		boolean asDemo;

		public CounterRunnable(boolean demo) {
			asDemo = demo;
		}

		@Override
		public void run() {
			if (AppState.firebaseWrapper == null) {
				MyApplication.getInstance().handler.postDelayed(new CounterRunnable(asDemo), 2 * 1000);
			} else if (!AppState.firebaseWrapper.getHasSetUp()) {
				MyApplication.getInstance().handler.postDelayed(new CounterRunnable(asDemo), 2 * 1000);
			} else {
				if (asDemo) {
					AppState.firebaseWrapper.increaseDemoCounter();
				} else {
					AppState.firebaseWrapper.increasePlayCounter();
				}
			}

		}
	}
}
