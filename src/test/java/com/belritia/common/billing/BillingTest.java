/*
 * Exercises the start screen's billing through BillingClient. Purchases are staged or made owned
 * before launch through static BillingClient calls, and reset clears them before each test. The
 * tests read the upgrade, please-wait, restore and thanks views, the "premium" preference and the
 * BillingLifecycle log lines to see what the lifecycle did.
 */
package com.belritia.common.billing;

import static android.os.Looper.getMainLooper;
import static android.view.View.*;
import static com.belritia.TestSupport.*;
import static com.belritia.common.MyApplication.PRODUCT_UNLOCK;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.belritia.common.MyApplication;
import com.belritia.common.StartActivity;
import com.belritia.isokratisgold.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	@Before
	public void setUp() {
		reset();
	}

	private static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static boolean premiumStored() {
		return MyApplication.getInstance().getPreferences().getBoolean("premium", false);
	}

	/** Job 7: "please wait" while billing connects, then upgrade and restore. */
	@Test
	public void pleaseWaitUntilBillingReady() {
		BillingClientLifecycle.getInstance(getApplication()).destroy(); // as the last start screen's onDestroy
		// Only create runs, so the looper is stepped by hand below.
		Activity a = Robolectric.buildActivity(StartActivity.class).create().get();
		View main = a.findViewById(R.id.main_layout);
		// Steps tasks one by one, at most 999, until the main layout shows, so the screen is
		// caught before billing reports ready.
		for (int n = 0; n < 999 && main.getVisibility() != VISIBLE; n++) shadowOf(getMainLooper()).runOneTask();
		assertEquals(VISIBLE, shown(a, R.id.please_wait_text));
		assertEquals(GONE, shown(a, R.id.upgrade_button));
		// A further second lets the connection finish, which swaps the wait text for the upgrade
		// button and the restore text.
		idle(1000);
		assertEquals(GONE, shown(a, R.id.please_wait_text));
		assertEquals(VISIBLE, shown(a, R.id.upgrade_button));
		assertEquals(VISIBLE, shown(a, R.id.restore_text));
	}

	/** Job 8: Upgrade launches the unlock product's flow; the stand-in's cancel leaves it unpaid. */
	@Test
	public void upgradeLaunchesFlowAnsweredUnpaid() throws Exception {
		Activity a = launch().get();
		a.findViewById(R.id.upgrade_button).performClick();
		idle(1000);
		// Joins every message logged under the BillingLifecycle tag into one string so the checks
		// can search it.
		String log = ShadowLog.getLogsForTag("BillingLifecycle").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
		assertTrue(log.contains("launchBillingFlow: sku: " + PRODUCT_UNLOCK));
		assertTrue(log.contains("onPurchasesUpdated: 1 cancelled"));
		// The flow ends cancelled, so premium stays unset, the thanks text stays hidden and
		// Upgrade stays offered.
		assertFalse(premiumStored());
		assertEquals(GONE, shown(a, R.id.thanks_text));
		assertEquals(VISIBLE, shown(a, R.id.upgrade_button));
	}

	/** Job 9: a bought purchase is acknowledged, thanks show and premium is stored. */
	@Test
	public void purchaseIsAcknowledgedThenThanks() throws Exception {
		// Created unacknowledged (false), so acknowledging it is left to the app after the flow
		// returns it.
		Purchase p = new Purchase(PRODUCT_UNLOCK, "token1", false);
		// Staged purchases are returned by the next purchase flow, while addPurchase makes a
		// purchase already owned when the app queries at start.
		BillingClient.stagePurchase(p);
		Activity a = launch().get();
		assertEquals(GONE, shown(a, R.id.thanks_text));
		a.findViewById(R.id.upgrade_button).performClick();
		idle(1000);
		// The purchase object itself records the acknowledgement.
		assertTrue(p.isAcknowledged());
		assertTrue(premiumStored());
		assertEquals(VISIBLE, shown(a, R.id.thanks_text));
		assertEquals(GONE, shown(a, R.id.upgrade_button));
	}

	/** Job 9: an acknowledged purchase found on query restores premium. */
	@Test
	public void ownedPurchaseRestoresPremium() throws Exception {
		// Owned and acknowledged before launch, so the start screen's query finds it without any
		// click.
		BillingClient.addPurchase(new Purchase(PRODUCT_UNLOCK, "token2", true));
		Activity a = launch().get();
		assertEquals(VISIBLE, shown(a, R.id.thanks_text));
		assertEquals(GONE, shown(a, R.id.upgrade_button));
	}
}
