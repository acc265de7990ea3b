/*
 * Stand-in for the Google Play Store's billing service (not the real one): a Robolectric shadow of the billing
 * library's client, registered in robolectric.properties. It connects with OK, supports subscriptions, serves the
 * product details that stubs/play-catalog.json holds and answers unpaid: nothing is owned and a launched purchase
 * comes back as USER_CANCELED. Only a test's own call (addOwnedPurchase, payNextPurchase) changes that.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(className = "com.android.billingclient.api.BillingClientImpl", isInAndroidSdk = false)
public class ShadowBillingClientImpl {

    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static String nextPurchaseType;
    private static Purchase nextPurchase;

    PurchasesUpdatedListener purchasesUpdatedListener;
    private int connectionState = BillingClient.ConnectionState.DISCONNECTED;

    /** Nothing owned, nothing paid: call before each test. */
    public static void reset() {
        owned.clear();
        nextPurchase = null;
    }

    public static void addOwnedPurchase(String productType, Purchase purchase) {
        owned.computeIfAbsent(productType, type -> new ArrayList<>()).add(purchase);
    }

    /** The next launched purchase is paid with this purchase, which is then owned. */
    public static void payNextPurchase(String productType, Purchase purchase) {
        nextPurchaseType = productType;
        nextPurchase = purchase;
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    @Implementation
    protected void startConnection(BillingClientStateListener listener) {
        // Setup completes inside this call with OK on any device, whereas the real client answers
        // later, after binding to the Play Store.
        connectionState = BillingClient.ConnectionState.CONNECTED;
        listener.onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK));
    }

    @Implementation
    protected boolean isReady() {
        return connectionState == BillingClient.ConnectionState.CONNECTED;
    }

    @Implementation
    protected int getConnectionState() {
        return connectionState;
    }

    @Implementation
    protected void endConnection() {
        connectionState = BillingClient.ConnectionState.CLOSED;
    }

    @Implementation
    protected BillingResult isFeatureSupported(String feature) {
        return result(BillingClient.FeatureType.SUBSCRIPTIONS.equals(feature)
                ? BillingClient.BillingResponseCode.OK : BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    @Implementation
    protected void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener)
            throws IOException, JSONException {
        JSONArray catalog = new JSONArray(Files.readString(Path.of("stubs/play-catalog.json")));
        List<ProductDetails> found = new ArrayList<>();
        for (Object item : params.zza()) {
            QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) item;
            for (int i = 0; i < catalog.length(); i++) {
                JSONObject entry = catalog.getJSONObject(i);
                if (entry.getString("productId").equals(product.zza()) && entry.getString("type").equals(product.zzb())) {
                    found.add(new ProductDetails(entry.toString()));
                }
            }
        }
        // Products not in the catalog are simply dropped; the real library lists them as unfetched
        // products, but here that list is always empty.
        listener.onProductDetailsResponse(result(BillingClient.BillingResponseCode.OK),
                QueryProductDetailsResult.create(found, new ArrayList<>()));
    }

    @Implementation
    protected void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(BillingClient.BillingResponseCode.OK),
                new ArrayList<>(owned.getOrDefault(params.zza(), Collections.emptyList())));
    }

    @Implementation
    protected void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean consumed = false;
        for (List<Purchase> purchases : owned.values()) {
            consumed |= purchases.removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken()));
        }
        listener.onConsumeResponse(result(consumed ? BillingClient.BillingResponseCode.OK
                : BillingClient.BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken());
    }

    @Implementation
    protected void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        // Any token gets OK and nothing is marked acknowledged, unlike the real client, which
        // checks the purchase.
        listener.onAcknowledgePurchaseResponse(result(BillingClient.BillingResponseCode.OK));
    }

    @Implementation
    protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity and params are ignored: no purchase screen shows, and what is bought is
        // whatever payNextPurchase set, not the product asked for.
        Purchase paid = nextPurchase;
        nextPurchase = null;
        if (paid != null) {
            addOwnedPurchase(nextPurchaseType, paid);
        }
        new Handler(Looper.getMainLooper()).post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                result(paid == null ? BillingClient.BillingResponseCode.USER_CANCELED : BillingClient.BillingResponseCode.OK),
                paid == null ? null : Collections.singletonList(paid)));
        return result(BillingClient.BillingResponseCode.OK);
    }
}
