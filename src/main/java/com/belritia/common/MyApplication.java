/*
 * Sets up process-wide state when the application starts: the main-thread Handler, the private
 * preferences, three typefaces, the app version, the voice list in AppState and the user's ids.
 * The device id is hashed into AppState.userId at once. AppState.userKey also hashes licenceName,
 * so it is computed in a task posted to the main looper that runs after onCreate returns. That
 * task then publishes userId through appUid. The static instance gives isOnline and other callers
 * access to the application.
 */
package com.belritia.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.belritia.isokratisgold.R;

import audio.AudioItem;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The application shared by the editions: preferences, the main handler, typefaces, toasts, and
 * the user's ids. The UID is published through {@link #appUid} once the edition's licence name is
 * set, since IsokratisApplication sets it after this onCreate returns.
 */
public class MyApplication extends Application {

	/** The one in-app product: unlocking the full version. */
	public static final String PRODUCT_UNLOCK = "isokratis_unlock";

	/**
	 * Set in onCreate. isOnline dereferences it, so isOnline must not run before the application
	 * is created.
	 */
	private static MyApplication instance;

	public Handler handler;
	public SharedPreferences sharedPreferences;
	public final Observable appUid = new Observable();
	public Typeface titleTypeface;
	public Typeface regularTypeface;
	public Typeface buttonTypeface;
	public AppState.Edition edition;
	public String licenceName;
	public String appVersion;
	public boolean crashHandlerDisabled = false;

	/**
	 * A value that calls each observer with it, at once when it is already set.
	 */
	public static class Observable {

		private final List<Consumer<String>> observers = new ArrayList<>();
		private String value;

		public void observe(Consumer<String> observer) {
			observers.add(observer);
			// A late observer gets the current value at once, so registering before or after
			// setValue both deliver it.
			if (value != null) {
				observer.accept(value);
			}
		}

		void setValue(String newValue) {
			value = newValue;
			// Iterates over a copy, so an observer may register further observers during the
			// callback without disturbing the loop.
			for (Consumer<String> observer : new ArrayList<>(observers)) {
				observer.accept(newValue);
			}
		}
	}

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		handler = new Handler(Looper.getMainLooper());
		sharedPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		titleTypeface = Typeface.create(Typeface.SERIF, Typeface.BOLD);
		regularTypeface = Typeface.SANS_SERIF;
		buttonTypeface = Typeface.DEFAULT_BOLD;
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "";
		}

		// Cleared before filling, so the list holds exactly the entries of R.array.voices.
		AppState.voices.clear();
		for (String voice : getResources().getStringArray(R.array.voices)) {
			// Each entry is "folder|title|flag", split on the literal bar; the bar is escaped
			// because split takes a regex. Each entry needs three fields, and only a flag of
			// exactly "1" marks single steps.
			String[] parts = voice.split("\\|");
			AppState.voices.add(new AudioItem(parts[0], parts[1], "1".equals(parts[2])));
		}

		AppState.userName = deviceId();
		// userId is the first 10 hex digits of the SHA-256 of the device id, so the same device id
		// always gives the same userId.
		AppState.userId = digest(AppState.userName).substring(0, 10);
		// The licence name is set by the edition after this method returns.
		handler.post(() -> {
			// userKey is the first 16 hex digits of the SHA-256 of licenceName followed by userId.
			// It is set before the appUid observers run.
			AppState.userKey = digest(licenceName + AppState.userId).substring(0, 16);
			appUid.setValue(AppState.userId);
		});
	}

	/** The system's id of this device, or a random id kept in the preferences where it has none. */
	private String deviceId() {
		String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// Without a system id, a random UUID is made once and saved under "deviceId", so later
		// launches reuse it.
		if (id == null) {
			id = sharedPreferences.getString("deviceId", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				putString("deviceId", id);
			}
		}
		return id;
	}

	private static String digest(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
				// %02X prints each byte as two upper-case hex digits, a negative byte such as -1
				// as "FF". The 32 bytes give 64 digits.
				hex.append(String.format("%02X", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	public static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
	}

	public SharedPreferences getPreferences() {
		return sharedPreferences;
	}

	public void putBoolean(String key, boolean value) {
		sharedPreferences.edit().putBoolean(key, value).apply();
	}

	public void putString(String key, String value) {
		sharedPreferences.edit().putString(key, value).apply();
	}

	public void putInt(String key, int value) {
		sharedPreferences.edit().putInt(key, value).apply();
	}

	public void showMessage(int messageId, boolean longDuration, Context context) {
		showMessage(context.getString(messageId), longDuration, context);
	}

	public void showMessage(String message, boolean longDuration, Context context) {
		Toast.makeText(context, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
