/*
 * Wraps one Play Billing client per process, reached through getInstance, and acts as that
 * client's own setup and purchase listener. A successful setup stores support in BillingPrefs,
 * notifies the BillingClientSetup and queries owned purchases: purchased in-app items are
 * consumed, and purchased subscriptions are reported through QueryPurchaseResult. New purchases
 * arrive in onPurchasesUpdated and end in BillingInterfaces success or failure callbacks, with
 * one-time items reported only after consumption succeeds. launchBillingFlow, handleBillingResult
 * and reconnectBillingClient share the retry counters used to reconnect a client that is not ready
 * before opening the purchase screen.
 */
package com.evrorex.googleinapp.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClientLifecycle implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String TAG = "BillingLifecycle";
    private static final String AUTO_RENEWING = "autoRenewing";
    /**
     * Set only by the two-argument createBillingClient, by casting the activity;
     * onPurchasesUpdated uses it without a null check, and the resulting exception is caught and
     * logged there.
     */
    BillingInterfaces billingInterfaces;

    private Application app;
    private BillingClientSetup billingClientSetup;
    private BillingClient billingClient;
    /**
     * Replaced on every queryPurchases call, including with null from setup; consumeAsync and
     * acknowledgePendingPurchase read this field when their async results arrive.
     */
    private QueryPurchaseResult queryPurchaseResult;

    /**
     * -5 and -1 are starting values, kept until the first onPurchasesUpdated call stores the
     * response code and the first purchase's state.
     */
    private int billingResultCode = -5;
    private int purchaseState = -1;
    private boolean isBillingSupported = false;

    private final Set<String> processedPurchaseTokens = new HashSet<>();
    private final Object purchaseLock = new Object();

    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * object to other threads.
     */
    private static volatile BillingClientLifecycle INSTANCE;

    private Context appContext;

    /**
     * Retry state shared by launchBillingFlow, handleBillingResult and reconnectBillingClient;
     * isRetrying is true while a reconnect started by reconnectBillingClient is still pending.
     */
    private boolean isRetrying = false;
    private final int MAX_RETRIES = 2;
    private int retryCount = 0;

    public static final int BILLING_RESPONSE_OK = 0;
    /**
     * Holds BILLING_MANAGER_NOT_INITIALIZED (-1) until a setup returns OK, which stores 0; failed
     * setups leave it unchanged.
     */
    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    public static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;

    private BillingClientLifecycle(Application app) {
        this.app = app;
        // Only the application context is kept, so toasts and preferences do not hold on to an
        // activity.
        this.appContext = app.getApplicationContext();
    }

    /**
     * The app argument is used only by the first call; later calls return the existing instance
     * and ignore it.
     */
    public static BillingClientLifecycle getInstance(Application app) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }

    public boolean isConnected() {
        // CONNECTING also counts, so this can be true before onBillingSetupFinished has run.
        return billingClient != null &&
                (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED
                        || billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTING);
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);

        // Written on every setup result, so a failed setup stores false and other code can read it
        // through BillingPrefs without a live client.
        boolean supported = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
        BillingPrefs.setBillingSupported(appContext, supported);

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                isBillingSupported = true;
                mBillingClientResponseCode = responseCode;
                if (billingClientSetup != null) billingClientSetup.onSetupCompleted();
                // Passing null clears any earlier QueryPurchaseResult, so purchases found here
                // reach callers only through billingInterfaces after consumption.
                queryPurchases(null);
                break;

            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                isBillingSupported = false;
                break;

            default:
                isBillingSupported = false;
                Log.e(TAG, "Billing setup failed: " + debugMessage);
                break;
        }
    }


   /**
    * Ends the current client's connection but keeps the object in the field; a createBillingClient
    * call then builds a new client.
    */
   public void destroyBillingClient() {
        Log.d(TAG, "ON_DESTROY");
        if (billingClient != null) {
            if (billingClient.getConnectionState() != BillingClient.ConnectionState.CLOSED || billingClient.getConnectionState() != BillingClient.ConnectionState.DISCONNECTED) {
                Log.d(TAG, "BillingClient can only be used once -- closing connection");
                billingClient.endConnection();
            }
        }
    }

    /**
     * Builds and connects a fresh client without touching billingClientSetup or billingInterfaces;
     * queryPurchases calls this overload when the client is not ready.
     */
    public void createBillingClient() {
        Log.d(TAG, "ON_CREATE - no setup/activity passed");

        Log.v(TAG, "Creating PendingPurchasesParams with one-time and prepaid support");
        // With pending purchases enabled, a PENDING purchase reaches onPurchasesUpdated with OK
        // and is reported as success, since only PURCHASED items are consumed.
        PendingPurchasesParams pendingParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .enablePrepaidPlans()
                .build();

        Log.v(TAG, "Building BillingClient instance...");
        billingClient = BillingClient.newBuilder(app)
                .setListener(this) // required for PurchasesUpdatedListener
                .enablePendingPurchases(pendingParams)
                .build();

        Log.v(TAG, "BillingClient.isReady(): " + billingClient.isReady());
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            // startConnection is asynchronous; its result arrives later in onBillingSetupFinished
            // on this object.
            billingClient.startConnection(this);
            return;
        }
        Log.v(TAG, "BillingClient is already ready");
    }

    public void createBillingClient(BillingClientSetup billingClientSetup, Activity activity) {
        Log.d(TAG, "ON_CREATE - with BillingClientSetup and Activity");
        this.billingClientSetup = billingClientSetup;
        this.billingInterfaces = (BillingInterfaces) activity;

        // A ready client is reused, so setup and interfaces are replaced but onSetupCompleted is
        // not called again.
        if (this.billingClient != null && this.billingClient.isReady()) {
            Log.v(TAG, "BillingClient is already ready, reusing existing instance");
            return;
        }
        if (this.billingClient != null) {
            Log.v(TAG, "BillingClient exists but not ready, calling endConnection to clean up");
            this.billingClient.endConnection();
        }

        Log.v(TAG, "Creating PendingPurchasesParams with one-time and prepaid support");
        PendingPurchasesParams pendingParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .enablePrepaidPlans()
                .build();

        Log.v(TAG, "Building BillingClient instance...");
        this.billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases(pendingParams)
                .build();

        Log.v(TAG, "BillingClient.isReady(): " + this.billingClient.isReady());
        Log.d(TAG, "BillingClient: Start connection...");
        this.billingClient.startConnection(this);
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only logs; reconnection happens later, in launchBillingFlow or queryPurchases, when the
        // client is found not ready.
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    public void launchBillingFlow(Activity activity, ProductDetails productDetail, String accountId, String profileId) {
            if (activity == null || activity.isFinishing()) {
                Log.e(TAG, "Invalid activity state");
                return;
            }

            if (!isBillingSupported) {
                showToast("Play Billing is not available on this device");
                return;
            }

            // Example: with retryCount 0 a reconnect runs and counts 1, and on success
            // launchBillingFlow runs again; if the client is still not ready it counts 2, and a
            // third failure logs, resets to 0 and gives up. A reconnect already pending also lands
            // in the else branch and resets the count.
            if (!billingClient.isReady()) {
                if (retryCount < MAX_RETRIES && !isRetrying) {
                    retryCount++;
                    Log.w(TAG, "Attempting reconnect (" + retryCount + "/" + MAX_RETRIES + ")");
                    reconnectBillingClient(() ->
                            launchBillingFlow(activity, productDetail, accountId, profileId));
                } else {
                    Log.e(TAG, "Max reconnection attempts reached");
                    retryCount = 0;
                }
                return;
            }

            try {
                BillingFlowParams params = buildFlowParams(productDetail, accountId, profileId);
                // A null from buildFlowParams ends here with only a log entry; no
                // BillingInterfaces callback fires.
                if (params != null) {
                    BillingResult result = billingClient.launchBillingFlow(activity, params);
                    handleBillingResult(result, () ->
                            launchBillingFlow(activity, productDetail, accountId, profileId));
                }
            } catch (Exception e) {
                Log.e(TAG, "Billing flow crashed", e);
                // Any crash resets the counter, so the next launch starts with a full set of
                // reconnect attempts.
                retryCount = 0;
            }
        }

    private BillingFlowParams buildFlowParams(ProductDetails productDetail, String accountId, String profileId) {
        try {
            BillingFlowParams.ProductDetailsParams.Builder paramsBuilder =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetail);

            // Subscriptions need an offer token and take the first offer in the returned list;
            // in-app products skip the token.
            if (BillingClient.ProductType.SUBS.equals(productDetail.getProductType())) {
                List<ProductDetails.SubscriptionOfferDetails> offers =
                        productDetail.getSubscriptionOfferDetails();

                if (offers == null || offers.isEmpty()) {
                    Log.e(TAG, "Subscription missing offers");
                    return null;
                }

                paramsBuilder.setOfferToken(offers.get(0).getOfferToken());
            }

            // accountId and profileId are attached to the flow params so the purchase can be
            // linked to the caller's account and profile.
            return BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(paramsBuilder.build()))
                    .setObfuscatedAccountId(accountId)
                    .setObfuscatedProfileId(profileId)
                    .build();
        } catch (Exception e) {
            Log.e(TAG, "Param build failed", e);
            return null;
        }
    }

    /**
     * OK and unknown errors reset retryCount; SERVICE_DISCONNECTED below the limit schedules a
     * reconnect after 1000 ms on the main looper, and the callback relaunches the flow once it
     * succeeds.
     */
    private void handleBillingResult(BillingResult result, Runnable successCallback) {
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                Log.d(TAG, "Flow launched successfully");
                retryCount = 0;
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                Log.w(TAG, "Service disconnected - " + result.getDebugMessage());
                if (retryCount < MAX_RETRIES) {
                    new Handler(Looper.getMainLooper()).postDelayed(() ->
                                    reconnectBillingClient(successCallback),
                            1000 // 1 second delay before retrying
                    );
                }
                break;
            default:
                Log.e(TAG, "Billing error: " + result.getResponseCode());
                retryCount = 0;
        }
    }

    /**
     * Uses its own listener, so a reconnect runs the callback instead of onBillingSetupFinished
     * and does not update BillingPrefs or query purchases; a failed reconnect drops the callback.
     */
    private void reconnectBillingClient(Runnable onReconnected) {
        isRetrying = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                isRetrying = false;
                Log.w(TAG, "Service disconnected during reconnect");
            }

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                isRetrying = false;
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Reconnected successfully");
                    if (onReconnected != null) onReconnected.run();
                } else {
                    Log.e(TAG, "Reconnect failed: " + result.getDebugMessage());
                }
            }
        });
    }

    private void showToast(String message) {
        // Posted to the main looper because callers may run on billing callback threads, and the
        // toast must be shown there.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(appContext, message, Toast.LENGTH_LONG).show()
        );
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        try {
            Log.v(TAG, "onPurchasesUpdated called");
            if (billingResult == null) {
                Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
                return;
            }

            Log.v(TAG, "BillingResult code: " + billingResult.getResponseCode());
            Log.v(TAG, "Purchases: " + (purchases == null ? "null" : purchases.size()));

            int responseCode = billingResult.getResponseCode();
            billingResultCode = responseCode;
            Log.v(TAG, "Response code changed or purchase state changed. New code: " + responseCode);

            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    if (purchases == null) {
                        billingInterfaces.onPurchaseFailure(billingResult, purchases);
                        return;
                    }
                    purchaseState = purchases.get(0).getPurchaseState();
                    // One-time purchases are consumed; everything else is reported as success
                    if (!purchases.get(0).isAutoRenewing() && purchases.get(0).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        consumePendingPurchase(purchases);
                    } else {
                        billingInterfaces.onPurchaseSuccess(purchases.get(0));
                    }
                    break;
                // Codes not listed fall to default and produce no callback.
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponseCode.USER_CANCELED:
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                case BillingClient.BillingResponseCode.ERROR:
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    Log.i(TAG, "onPurchasesUpdated: Failure code received: " + responseCode);
                    billingInterfaces.onPurchaseFailure(billingResult, purchases);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in onPurchasesUpdated", e);
            e.printStackTrace();
        }
    }

    /**
     * Only PURCHASED entries are consumed; PENDING ones are skipped so they can be finished later.
     */
    private void consumePendingPurchase(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                consumeAsync(purchase);
            }
        }
    }

    /**
     * Starts two independent async queries whose callbacks can arrive in either order; a failed
     * INAPP query is only dropped, while a failed SUBS query is reported with true.
     */
    public void queryPurchases(QueryPurchaseResult queryPurchaseResult) {
        this.queryPurchaseResult = queryPurchaseResult;
        if (!billingClient.isReady()) {
            createBillingClient();
        }

        //query for in-app first
        Log.d(TAG, "queryPurchases: INAPP");
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build(), (billingResult, purchasesList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                consumePendingPurchase(purchasesList);
            }
        });

        //if supports fetches subs as well
        if (areSubscriptionsSupported()) {
            Log.d(TAG, "queryPurchases: SUBS");
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build(),
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                acknowledgePendingPurchase(billingResult, list);
                            } else if (queryPurchaseResult != null) {
                                queryPurchaseResult.onQueryPurchased(billingResult, true);
                            }
                        }
                    });
        }

    }

    /**
     * Calls onQueryPurchased once for each PURCHASED subscription, passing the query's result; two
     * active subscriptions give two callbacks, none gives no callback.
     */
    private void acknowledgePendingPurchase(BillingResult billingResult, List<Purchase> list) {
        for (Purchase purchase : list) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (queryPurchaseResult != null) {
                    queryPurchaseResult.onQueryPurchased(billingResult, true);
                }
            }
        }
    }

    public boolean areSubscriptionsSupported() {
        // A synchronous check that expects billingClient to have been created.
        int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                .getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }
        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    /**
     * On OK, notifies the QueryPurchaseResult field with false and billingInterfaces with the
     * purchase; any other code is only logged.
     */
    public void consumeAsync(Purchase purchase) {

        // Generating Consume Response listener
        final ConsumeResponseListener onConsumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                int response = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (queryPurchaseResult != null) {
                        queryPurchaseResult.onQueryPurchased(billingResult, false);
                    }
                    if (billingInterfaces != null) {
                        billingInterfaces.onPurchaseSuccess(purchase);
                    }
                }
                Log.d(TAG, "consumePurchase: " + response + " " + debugMessage);
            }
        };

        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.consumeAsync(consumeParams, onConsumeListener);

    }

    /**
     * The outcome is only logged, so callers get no notice of success or failure.
     */
    public void acknowledgePurchase(Purchase purchase) {
        Log.d(TAG, "acknowledgePurchase");

        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                Log.d(TAG, "acknowledgePurchase: " + responseCode + " " + debugMessage);

            }
        });

    }

    /**
     * 0 after a successful setup, otherwise -1.
     */
    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }


}
