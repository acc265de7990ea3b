/*
 * Runs SubscriptionActivity under Robolectric against a local HTTP price server and a shadowed
 * billing client, then checks the lines it writes to its status view. setUp clears the static
 * billing state so each test starts unconnected with nothing owned, and tearDown stops that test's
 * server. start fills the extras, drives the activity to resumed and waits for the text to settle.
 * launch fetches a product's details and starts a purchase on the same client.
 */
package com.evrorex.hwmsingapore;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.ShadowBillingClientImpl;
import com.dci.evrorex.retrofit.EvrorexServerStandIn;
import com.evrorex.googleinapp.billing.BillingClientLifecycle;
import com.evrorex.googleinapp.billing.BillingPrefs;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    private static final String HWM1_TIERS = "A free trial is offered\n"
            + "3 Months: S$ 9.00\n"
            + "1 Month: S$4.99\n"
            + "6 Months: S$12.00 (save 33%)\n"
            + "1 Year: S$ 24.00 (save 33%)\n"
            + "2 Years: S$ 45.00 (save 37%)\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private EvrorexServerStandIn server;
    private ActivityController<SubscriptionActivity> controller;
    private BillingClientLifecycle lifecycle;

    @Before
    public void setUp() throws Exception {
        // Clears the private static INSTANCE so that getInstance builds a new lifecycle; without
        // this, the previous test's instance and client carry over.
        Field instance = BillingClientLifecycle.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        // The shadow keeps owned purchases and the pending paid purchase in static fields, which
        // would survive between tests.
        ShadowBillingClientImpl.reset();
        // Its constructor points the base-URL property at a fresh port, so the activity's requests
        // reach this test's server.
        server = new EvrorexServerStandIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void launcherStartsTheScreenWhichConnectsBilling() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher entry must be this screen.
        assertEquals(SubscriptionActivity.class.getName(), launcher.getComponent().getClassName());

        start(launcher, "HWM1", "3.00");

        // After start, billing counts as supported, the client is connected and the last setup
        // code is OK.
        assertTrue(BillingPrefs.isBillingSupported(app));
        assertTrue(lifecycle.isConnected());
        assertEquals(BillingClientLifecycle.BILLING_RESPONSE_OK, lifecycle.getBillingClientResponseCode());
    }

    @Test
    public void billingSupportedFlagIsTrueUntilWritten() {
        assertTrue(BillingPrefs.isBillingSupported(app));
        BillingPrefs.setBillingSupported(app, false);
        assertFalse(BillingPrefs.isBillingSupported(app));
    }

    @Test
    public void listsEachTierPricedByPlayOrForexWithFreeTrialTiersFirst() throws Exception {
        assertEquals(HWM1_TIERS, start());
    }

    @Test
    public void withoutSingleIssuePriceNoSavingIsShown() throws Exception {
        // With no single-issue price the same lines appear without the " (save N%)" suffix, e.g.
        // "6 Months: S$12.00 (save 33%)" becomes "6 Months: S$12.00".
        assertEquals(HWM1_TIERS.replaceAll(" \\(save \\d+%\\)", ""), start(new Intent(), "HWM1", null));
    }

    @Test
    public void unknownMagazineFailsTheTask() throws Exception {
        // The server answers 404 for an unknown id, so only the failure line shows; the
        // owned-purchase query finds nothing and adds no line.
        assertEquals("The prices could not be loaded\n", start(new Intent(), "NO_SUCH_MAGAZINE", "3.00"));
    }

    @Test
    public void unpaidPurchaseReachesOnPurchaseFailure() throws Exception {
        start();
        launch("hwm_1m");
        // The shadow answers an unpaid launch with USER_CANCELED, whose code is 1.
        assertTrue(screen().endsWith("Purchase failed: response 1\n"));
    }

    @Test
    public void subscriptionWithoutOffersLaunchesNothing() throws Exception {
        String before = start();
        launch("hwm_gift");
        // Launching a subscription that has no offers must add no line.
        assertEquals(before, screen());
    }

    @Test
    public void launchWhenNotReadyReconnectsFirst() throws Exception {
        start();
        // Closes the connection, so launch has to reconnect before the flow runs.
        lifecycle.getBillingClient().endConnection();
        launch("hwm_1m");
        assertTrue(lifecycle.isConnected());
        assertTrue(screen().endsWith("Purchase failed: response 1\n"));
    }

    @Test
    public void paidOneTimePurchaseIsConsumedThenReported() throws Exception {
        start();
        // The shadow pays with whatever was queued, not with the launched product, so launching
        // hwm_1m here buys the one-time hwm_issue.
        ShadowBillingClientImpl.payNextPurchase(BillingClient.ProductType.INAPP, purchase("hwm_issue", false));
        launch("hwm_1m");
        assertTrue(screen().endsWith("Purchased: hwm_issue\n"));
        lifecycle.queryPurchases(controller.get());
        // The one-time purchase was consumed, so it is no longer owned and the query adds no line.
        assertFalse(screen().contains("Owned purchase found"));
    }

    @Test
    public void paidSubscriptionIsReportedWithoutConsuming() throws Exception {
        start();
        ShadowBillingClientImpl.payNextPurchase(BillingClient.ProductType.SUBS, purchase("hwm_1m", true));
        launch("hwm_1m");
        assertTrue(screen().endsWith("Purchased: hwm_1m\n"));
        lifecycle.queryPurchases(controller.get());
        // A subscription is not consumed, so it is still owned when queried.
        assertTrue(screen().endsWith("Owned purchase found (response 0, subscription: true)\n"));
    }

    @Test
    public void purchaseFailuresReachOnPurchaseFailure() throws Exception {
        start();
        // Calls the client's listener directly. ERROR (code 6) and an OK with a null list both end
        // in onPurchaseFailure.
        lifecycle.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ERROR), null);
        lifecycle.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), null);
        assertTrue(screen().endsWith("Purchase failed: response 6\nPurchase failed: response 0\n"));
    }

    @Test
    public void restoreReportsOwnedSubscriptionAndConsumesOneTimePurchase() throws Exception {
        ShadowBillingClientImpl.addOwnedPurchase(BillingClient.ProductType.SUBS, purchase("hwm_1y", true));
        ShadowBillingClientImpl.addOwnedPurchase(BillingClient.ProductType.INAPP, purchase("hwm_issue", false));
        String screen = start();
        // Expects the one-time purchase's query line and its success line before the
        // subscription's query line.
        assertTrue(screen.contains("Owned purchase found (response 0, subscription: false)\nPurchased: hwm_issue\n"
                + "Owned purchase found (response 0, subscription: true)\n"));
        assertTrue(lifecycle.areSubscriptionsSupported());
    }

    @Test
    public void acknowledgePurchaseGetsOk() throws Exception {
        start();
        lifecycle.acknowledgePurchase(purchase("hwm_1m", true));
        // The acknowledgement result shows up only in the BillingLifecycle log, as a message
        // starting with its code, 0.
        assertTrue(ShadowLog.getLogsForTag("BillingLifecycle").stream()
                .anyMatch(log -> log.msg.startsWith("acknowledgePurchase: 0")));
    }

    @Test
    public void billingUnavailableClearsTheFlagAndLaunchShowsToast() throws Exception {
        start();
        // Feeds a failed setup by hand after a good one. The flag is cleared, and a later launch
        // shows a toast instead of a flow.
        lifecycle.onBillingSetupFinished(result(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE));
        assertFalse(BillingPrefs.isBillingSupported(app));
        launch("hwm_1m");
        assertEquals("Play Billing is not available on this device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destroyingTheScreenDisconnectsBilling() throws Exception {
        start();
        controller.destroy();
        assertFalse(lifecycle.isConnected());
    }

    /**
     * Every start uses forex rate 1.5 and symbol S$; only the magazine id and the single-issue
     * price vary.
     */
    private String start(Intent intent, String magazineId, String singleIssuePrice) throws InterruptedException {
        intent.putExtra(SubscriptionActivity.EXTRA_MAGAZINE_ID, magazineId)
                .putExtra(SubscriptionActivity.EXTRA_SINGLE_ISSUE_PRICE, singleIssuePrice)
                .putExtra(SubscriptionActivity.EXTRA_FOREX_RATE, "1.5")
                .putExtra(SubscriptionActivity.EXTRA_CURRENCY_SYMBOL, "S$");
        controller = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup();
        lifecycle = BillingClientLifecycle.getInstance(app);
        // Returns once the text is non-empty and has not changed for half a second, because prices
        // come back from an HTTP call.
        return SubscriptionStart.settle(controller.get());
    }

    private String start() throws InterruptedException {
        return start(new Intent(), "HWM1", "3.00");
    }

    private String screen() {
        // Runs the callbacks posted to the main looper, such as the shadow's purchase result.
        shadowOf(getMainLooper()).idle();
        return ((TextView) controller.get().findViewById(R.id.status)).getText().toString();
    }

    private ProductDetails productDetails(String productId) {
        List<ProductDetails> found = new ArrayList<>();
        // Relies on the listener running before queryProductDetailsAsync returns, as the shadow's
        // does. found.get(0) throws if the catalog has no SUBS product with this id.
        lifecycle.getBillingClient().queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId).setProductType(BillingClient.ProductType.SUBS).build()))
                .build(), (result, details) -> found.addAll(details.getProductDetailsList()));
        return found.get(0);
    }

    private void launch(String productId) {
        lifecycle.launchBillingFlow(controller.get(), productDetails(productId), "account", "profile");
        // The shadow posts the purchase result to the main looper, so idling delivers it before
        // the test reads the screen.
        shadowOf(getMainLooper()).idle();
    }

    private static Purchase purchase(String productId, boolean autoRenewing) throws JSONException {
        // The token is "token-" plus the product id, e.g. "token-hwm_issue", so consuming one
        // purchase removes only its own entry.
        return new Purchase("{\"purchaseToken\":\"token-" + productId + "\",\"purchaseState\":0,\"autoRenewing\":"
                + autoRenewing + ",\"productIds\":[\"" + productId + "\"]}", "signature");
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }
}
