/*
 * Connects the app to Play Billing and passes results to one static PurchaseListener and two
 * LiveData fields. getInstance returns the single instance, and startConnection builds a fresh
 * BillingClient that reports setup to onBillingSetupFinished. That callback sends the SKU-details
 * and purchases queries and then signals readiness. Query results arrive asynchronously in
 * onSkuDetailsResponse and onQueryPurchasesResponse, new purchases arrive in onPurchasesUpdated,
 * and both purchase paths meet in processPurchases. startConnection must run before
 * queryPurchases, querySkuDetails, acknowledgePurchase or launchBillingFlow, because those use
 * billingClient without a null check.
 */
package com.belritia.common.billing;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.belritia.common.MyApplication;

import purchases.PurchaseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BillingClientLifecycle calls BillingClient.startConnection() and calls methods to query purchases
 */
public class BillingClientLifecycle implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, PurchasesResponseListener {
    private static final String TAG = "BillingLifecycle";

    /**
     * volatile so that the double-checked locking in getInstance hands a fully constructed
     * instance to other threads.
     */
    private static volatile BillingClientLifecycle INSTANCE;
    /**
     * Null until startConnection runs, and replaced by a new client on every startConnection call.
     */
    private BillingClient billingClient;
    private Application application;

    /** The purchases. */
    public MutableLiveData<List<Purchase>> purchasesLiveData = new MutableLiveData<>();
    /** The SKU details, by SKU. */
    public MutableLiveData<Map<String, SkuDetails>> skuDetailsLiveData = new MutableLiveData<>();

    /**
     * Static, so every instance shares one listener; setListener assigns it through an instance,
     * and a later call replaces the earlier listener.
     */
    private static PurchaseListener listener;

    /**
     * Read-only list of product ids sent with every SKU-details query; it holds only
     * MyApplication.PRODUCT_UNLOCK.
     */
    private static final List<String> skus = Collections.unmodifiableList(new ArrayList<String>() {{
        add(MyApplication.PRODUCT_UNLOCK);
    }});

    /**
     * Only stores the application; no BillingClient exists until startConnection.
     */
    private BillingClientLifecycle(Application app) {
        this.application = app;
    }

    /**
     * The three notify helpers read the static listener and do nothing when none is set.
     */
    private static void notifyAcknowledged() {
        if (listener != null) {
            listener.onPurchaseCompleted();
        }
    }

    /**
     * Called after a successful setup, and it maps to the listener's onPurchasesEmpty callback
     * whether or not purchases exist.
     */
    private static void notifyBillingReady() {
        if (listener != null) {
            listener.onPurchasesEmpty();
        }
    }

    private static void notifyPurchases(List<Purchase> purchases) {
        if (listener != null) {
            listener.onPurchasesLoaded(purchases);
        }
    }

    /**
     * This is a pretty unusual singleton, because the only reason to use it is for the side effect
     * of repeated startConnection calls.
     */
    public static BillingClientLifecycle getInstance(Application app) {
        // Double-checked locking: the lock is taken only while INSTANCE is null. The app argument
        // is used only by the call that creates the instance, and later calls ignore it.
        if (INSTANCE == null) {
            synchronized(BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }



    /**
     * Start a purchase flow
     */
    private void launchBillingFlowForSku(String sku, Activity activity, BillingResult billingResult, List<SkuDetails> list) {

        // Matches with contains rather than equality, so every returned SKU whose id contains the
        // requested one starts a flow; billingResult is not inspected before the list is walked.
        for (SkuDetails skuDetails : list) {
            if (skuDetails.getSku().contains(sku)) {
                Log.i(TAG, "launchBillingFlow: sku: " + skuDetails.getSku());
                BillingFlowParams baseParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();

                // The result only reports whether the purchase UI could start; the outcome of the
                // purchase itself arrives later in onPurchasesUpdated.
                BillingResult responseCode = billingClient.launchBillingFlow(activity, baseParams);

                Log.d(TAG, "launchBillingFlow: BillingResponse " + responseCode.getResponseCode() + " " + responseCode.getDebugMessage());
            }
        }
    }

    private void logAcknowledgementStatus(List<Purchase> list) {
        // Example: three purchases with one acknowledged log acknowledged=1 unacknowledged=2.
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : list) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        Log.d(TAG, "logAcknowledgementStatus: acknowledged=" + ack_yes +
                " unacknowledged=" + ack_no);
    }

    /**
     * Check whether the purchases have changed before posting changes.
     */
    private void processPurchases(List<Purchase> purchasesList) {
        // Accepts null, which is passed on as null to the listener and the LiveData.
        if (purchasesList != null) {
            Log.d(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");
        } else {
            Log.d(TAG, "processPurchases: with no purchases");
        }
        // hasPurchaseListChanged always returns false, so this branch never returns and every call
        // notifies and posts.
        if (hasPurchaseListChanged(purchasesList)) {
            Log.d(TAG, "processPurchases: Purchase list has not changed");
            return;
        }
        // The listener is called synchronously on the current thread before postValue, which
        // reaches LiveData observers later on the main thread.
        notifyPurchases(purchasesList);
        purchasesLiveData.postValue(purchasesList);
        // Acknowledgement counts are logged only for a non-null list.
        if (purchasesList != null) {
            logAcknowledgementStatus(purchasesList);
        }
    }

    /**
     * Check whether the purchases have changed before posting changes.
     */
    private boolean hasPurchaseListChanged(List<Purchase> purchasesList) {
        // Compares nothing; the constant false makes processPurchases pass on every list.
        return false;
    }

    /**
     * Query Google Play Billing for existing in-app purchases.
     */
    public void queryPurchases() {
        // The not-ready check only logs; the query is still sent, and its result arrives in
        // onQueryPurchasesResponse because this object is the listener.
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: INAPP");
        billingClient.queryPurchasesAsync("inapp", this);

    }

    /**
     * Query Google Play Billing for available items.
     *
     * Observe the result with skuDetailsLiveData.
     */
    public void querySkuDetails() {
        Log.d(TAG, "querySkuDetails");
        // Requests details of type "subs" for the skus list; the answer goes to
        // onSkuDetailsResponse.
        SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                .setType("subs")
                .setSkusList(skus).build();

        Log.i(TAG, "querySkuDetailsAsync");
        billingClient.querySkuDetailsAsync(skuDetailsParams, this);
    }

    /**
     * Receives the result from {@link #querySkuDetails()}}.
     *
     * Store the SkuDetails and post them in the {@link #skuDetailsLiveData}. This allows other
     * parts of the app to use the {@link SkuDetails} to show SKU information to the user.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // A null result is logged and ignored, leaving skuDetailsLiveData unchanged.
        if (billingResult == null) {
            Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                // On OK, a null list still posts an empty map, so observers see that the query
                // completed.
                if (skuDetailsList == null) {
                    skuDetailsLiveData.postValue(Collections.<String, SkuDetails>emptyMap());
                    Log.e(TAG, "onSkuDetailsResponse: " +
                            "Expected " + skus.size() + ", " +
                            "Found null SkuDetails. " +
                            "Check to see if the SKUs you requested are correctly published " +
                            "in the Google Play Console.");
                } else {
                    // Keyed by product id. If an id repeats, the later entry replaces the earlier
                    // one, and the map size then falls below the list length.
                    Map<String, SkuDetails> newSkuDetailsListMap = new HashMap<>();
                    for (SkuDetails skuDetails : skuDetailsList) {
                        newSkuDetailsListMap.put(skuDetails.getSku(), skuDetails);
                    }
                    skuDetailsLiveData.postValue(newSkuDetailsListMap);
                    int newSkuDetailsListSize = newSkuDetailsListMap.size();
                    // Example: one requested id and one returned gives sizes 1 == 1, so only an
                    // info line is logged. Any other count logs an error, but the partial map has
                    // already been posted.
                    if (newSkuDetailsListSize == skus.size()) {
                        Log.i(TAG, "onSkuDetailsResponse: Found " + newSkuDetailsListSize + " SkuDetails");
                    } else {
                        Log.e(TAG, "onSkuDetailsResponse: " +
                                "Expected " + skus.size() + ", " +
                                "Found " + newSkuDetailsListSize + " SkuDetails. " +
                                "Check to see if the SKUs you requested are correctly published " +
                                "in the Google Play Console.");
                    }
                }
                break;
            // Failure codes are only logged; skuDetailsLiveData keeps its previous value and no
            // retry is made.
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            // These response codes are not expected.
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
    }



    /**
     * Called by the Billing Library when new purchases are detected.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null result is logged and dropped without notifying anyone.
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
        switch (responseCode) {
            // Only OK reaches processPurchases, and a null purchase list is passed on as null.
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                    processPurchases(null);
                } else {
                    processPurchases(purchases);
                }
                break;
            // Canceled, already-owned and developer-error results are only logged, and codes not
            // listed fall through silently; the listener hears about none of them.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }
    }

    /**
     * Receives the result from {@link #queryPurchases()}.
     */
    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        // The BillingResult is not checked, so the list is passed on whatever the response code.
        processPurchases(purchases);
    }


    @Override
    public void onBillingServiceDisconnected() {
        // Only logs; nothing reconnects here, so the client stays disconnected until
        // startConnection runs again.
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    public void destroy() {
        Log.d(TAG, "ON_DESTROY");
        // The connection is ended only while ready. After endConnection this client cannot be
        // reused, and startConnection must build a new one.
        if (billingClient != null && billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.endConnection();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // On OK both queries are sent asynchronously and readiness is signalled right after, so
        // the listener may get onPurchasesEmpty before either query answers. Any other setup code
        // is only logged.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            querySkuDetails();
            queryPurchases();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                notifyBillingReady();
            }
        }
    }


    public void acknowledgePurchase(String purchaseToken) {
        Log.d(TAG, "acknowledgePurchase");

        AcknowledgePurchaseParams params =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        // Inside this method the local variable shadows the static listener field;
        // notifyAcknowledged still reads the static field.
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                Log.d(TAG, "acknowledgePurchase: " + responseCode + " " + debugMessage);
                // The listener hears only of successful acknowledgements; failures are just
                // logged.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    notifyAcknowledged();
                }
            }
        };
        billingClient.acknowledgePurchase(params, listener);
    }

    /**
     * In order to make purchases, you need to connect to the billing service. This method
     * establishes the service connection asynchronously. Upon being notified of the completion,
     * or any failure scenarios, we will query for SKUDetails and existing purchases from
     * Google Play.
     */
    public void startConnection() {
        Log.d(TAG, "ON_CREATE");
        // Builds a new client on every call, with this object as the purchases listener and
        // pending purchases enabled.
        billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // A newly built client is not yet connected, so the connection starts here and
        // onBillingSetupFinished reports the outcome.
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    /**
     * Return whether or not we are currently connected to Play Billing library.
     */
    public boolean isReady() {
        // Null-safe, so it can be called before startConnection has run.
        return billingClient != null && billingClient.isReady();
    }


    public void launchBillingFlow(Activity activity, String sku) {
        // Not being ready is only logged; the details query below is still sent.
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }

        if (!skus.contains(sku)) {
            skus.add(sku);
        }

        // Queries details of type "inapp" for the skus list, and the callback starts the purchase
        // flow for the requested sku.
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skus).setType("inapp");

        billingClient.querySkuDetailsAsync(builder.build(), (billingResult, list) -> {
            launchBillingFlowForSku(sku, activity, billingResult, list);
        });
    }




    public void setListener(PurchaseListener aListener) {
        // Writes the static field through an instance reference, so it replaces the listener for
        // every caller.
        this.listener = aListener;
    }



}
