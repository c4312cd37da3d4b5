/*
 * Tests how the app keeps its user record in the Realtime Database under
 * android/isokratisgold/<userId>: the first run creates it, later runs update appVer, the counters
 * rise with use, and lockStatus drives locking. The helpers write and read that record through the
 * same FirebaseDatabase API the app uses. read registers a single-value listener and idles so its
 * callback runs. startWith seeds a record and launches the app, so the app meets it as an existing
 * user.
 */
package com.belritia.common.firebase;

import static com.belritia.TestSupport.idle;
import static com.belritia.TestSupport.launch;
import static com.belritia.TestSupport.openPlayer;
import static com.belritia.TestSupport.reset;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;

import com.belritia.common.AppState;
import com.belritia.common.MyApplication;
import com.belritia.isokratis.PlayerActivity;
import com.belritia.isokratisgold.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;


/** Jobs 10-12: the user record in the database stand-in and the remote lock. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseWrapperTest {

	@Before
	public void setUp() {
		reset();
	}

	private static SharedPreferences prefs() {
		return MyApplication.getInstance().getPreferences();
	}

	private static DatabaseReference ref(String child) {
		return FirebaseDatabase.getInstance().getReference().child("android/isokratisgold/" + AppState.userId + "/" + child);
	}

	private static Object read(String child) {
		// The array lets the listener hand back the value; it stays null if no callback ran.
		Object[] value = {null};
		ref(child).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				// Whole numbers come back as Long, hence the expected 5L, 0L and 1L.
				value[0] = snapshot.getValue();
			}

			@Override
			public void onCancelled(DatabaseError error) {
			}
		});
		// Ten milliseconds of looper time lets the posted callback run before the value is
		// returned.
		idle(10);
		return value[0];
	}

	/** Writes a record as an earlier run (or the server) left it, then starts the app. */
	private static View startWith(String lockStatus) throws Exception {
		Map<String, Object> record = new TreeMap<>();
		record.put("idApp", AppState.userId);
		// An appVer unlike the app's own shows whether the run rewrites it; countDemo 5 shows
		// whether the other fields are kept.
		record.put("appVer", "0.0-old");
		record.put("lockStatus", lockStatus);
		record.put("countDemo", 5);
		ref("").setValue(record);
		View keyButton = launch().get().findViewById(R.id.key_button);
		// Three seconds lets the app read the record and apply its lock status before the caller
		// checks the key button.
		idle(3000);
		return keyButton;
	}

	/** Job 10: the first run writes a new user record with lockStatus NONE. */
	@Test
	public void firstRunWritesUserRecord() throws Exception {
		launch();
		// A second lets the first run's record write complete.
		idle(1000);
		assertEquals(AppState.userId, read("idApp"));
		assertEquals("NONE", read("lockStatus"));
		assertEquals(MyApplication.getInstance().appVersion, read("appVer"));
	}

	/** Job 10: a later run keeps the stored record and updates its old appVer. */
	@Test
	public void laterRunUpdatesAppVer() throws Exception {
		startWith("NONE");
		assertEquals(MyApplication.getInstance().appVersion, read("appVer"));
		// countDemo survives the start, so the app updates single fields instead of replacing the
		// record.
		assertEquals(5L, read("countDemo"));
	}

	/** Job 11: a demo launch counts one demo, network news in the player add none; play and premium rise to 1. */
	@Test
	public void countersAndPremium() throws Exception {
		// The broadcast gives the open player news of the network; the counts below show that it
		// adds no demo.
		openPlayer().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(3000);
		assertEquals(1L, read("countDemo"));
		assertEquals(0L, read("countPlay"));
		// Called directly on the wrapper to check that each field rises from 0 to 1 without
		// touching countDemo.
		AppState.firebaseWrapper.increasePlayCounter();
		AppState.firebaseWrapper.updatePremium();
		assertEquals(1L, read("countPlay"));
		assertEquals(1L, read("premium"));
		assertEquals(1L, read("countDemo"));
	}

	/** Job 12: the server writing LOCK_DO: record LOCK_OK, stored key cleared, player closed. */
	@Test
	public void serverLockDoLocksUser() throws Exception {
		PlayerActivity player = openPlayer();
		idle(3000);
		// Written the way the server would, while the app listens on the record.
		ref("lockStatus").setValue("LOCK_DO");
		idle(100);
		assertEquals("LOCK_OK", read("lockStatus"));
		// The stored key is set to an empty string rather than removed, so getString returns ""
		// and not the null default.
		assertEquals("", prefs().getString("key", null));
		assertTrue(player.isFinishing());
	}

	/** Job 12: the stored status at start: LOCK_OK hides the key button, NONE shows it, LOCK_DO locks. */
	@Test
	public void storedLockStatusAtStart() throws Exception {
		assertEquals(View.GONE, startWith("LOCK_OK").getVisibility());
		assertTrue(prefs().getBoolean("lock_forever", false));
		reset();
		assertEquals(View.VISIBLE, startWith("NONE").getVisibility());
		// Preferences persist within a test, so the NONE start must clear the lock_forever that
		// the LOCK_OK start set.
		assertFalse(prefs().getBoolean("lock_forever", true));
		reset();
		// A key is stored first so the LOCK_DO start can be seen clearing it.
		MyApplication.getInstance().putString("key", "x");
		startWith("LOCK_DO");
		assertEquals("LOCK_OK", read("lockStatus"));
		assertEquals("", prefs().getString("key", null));
	}

	/** Job 12: the lock-check resets UNLOCK_OK to NONE (a stored, wrong key keeps UNLOCK_DO out). */
	@Test
	public void lockCheckResetsUnlockOk() throws Exception {
		// The stored key is not a valid one, so only the reset of UNLOCK_OK to NONE can happen,
		// and the key is left as it was.
		MyApplication.getInstance().putString("key", "x");
		startWith("UNLOCK_OK");
		assertEquals("NONE", read("lockStatus"));
		assertEquals("x", prefs().getString("key", null));
	}
}
