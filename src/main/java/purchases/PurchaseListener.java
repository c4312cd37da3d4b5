/*
 * Three callbacks, one per billing outcome. Only onPurchasesLoaded carries data, the list of
 * Purchase objects found.
 */
package purchases;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Tells the start screen what billing found: purchases loaded, billing ready with nothing to
 * restore yet, and a purchase acknowledged.
 */
public interface PurchaseListener {

	void onPurchasesLoaded(List<Purchase> purchases);

	void onPurchasesEmpty();

	void onPurchaseCompleted();
}
