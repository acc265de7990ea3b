/*
 * Shows a magazine's subscription tiers and Play Billing results as lines of text. onCreate takes
 * the magazine id, single-issue price, forex rate and currency symbol from the intent and starts
 * the shared billing connection. Only when setup reports OK does onSetupCompleted start the price
 * task and the owned-purchase query. Each price, purchase and query callback appends one line to
 * the status view, in arrival order, and onDestroy ends the connection.
 */
package com.evrorex.hwmsingapore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.evrorex.googleinapp.billing.BillingClientLifecycle;
import com.evrorex.googleinapp.billing.BillingClientSetup;
import com.evrorex.googleinapp.billing.BillingInterfaces;
import com.evrorex.googleinapp.billing.QueryPurchaseResult;
import com.garvalix.model.ForexPrice;
import com.garvalix.model.SubscriptionDetails;
import com.garvalix.tasks.GetSubscriptionPriceTaskNew;

import java.util.ArrayList;
import java.util.List;

/** Lists a magazine's subscription tiers and what billing reports. */
public class SubscriptionActivity extends Activity implements BillingClientSetup, BillingInterfaces,
        QueryPurchaseResult, GetSubscriptionPriceTaskNew.ISubscriptionTask {

    public static final String EXTRA_MAGAZINE_ID = "magazineId";
    public static final String EXTRA_SINGLE_ISSUE_PRICE = "singleIssuePrice";
    public static final String EXTRA_FOREX_RATE = "forexRate";
    public static final String EXTRA_CURRENCY_SYMBOL = "currencySymbol";

    private BillingClientLifecycle billingClientLifecycle;
    /**
     * Filled from the intent and handed to the price task; a missing extra leaves its field null.
     */
    private final ForexPrice forexPrice = new ForexPrice();
    private String magazineId;
    private String singleIssuePrice;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        status = findViewById(R.id.status);

        Intent intent = getIntent();
        magazineId = intent.getStringExtra(EXTRA_MAGAZINE_ID);
        // May be null; the tests show that no tier then prints a saving.
        singleIssuePrice = intent.getStringExtra(EXTRA_SINGLE_ISSUE_PRICE);
        forexPrice.setForexPrice(intent.getStringExtra(EXTRA_FOREX_RATE));
        forexPrice.setCurrencySymbol(intent.getStringExtra(EXTRA_CURRENCY_SYMBOL));

        // A single static instance, fetched through the application rather than through this
        // activity.
        billingClientLifecycle = BillingClientLifecycle.getInstance(getApplication());
        billingClientLifecycle.createBillingClient(this, this);
    }

    @Override
    public void onSetupCompleted() {
        new GetSubscriptionPriceTaskNew(this, billingClientLifecycle, forexPrice, this)
                .load(magazineId, singleIssuePrice);
        // Owned purchases come back through onQueryPurchased; with nothing owned, the tests see no
        // line.
        billingClientLifecycle.queryPurchases(this);
    }

    @Override
    public void onSubscriptionTaskCompleted(boolean isFreeTrialAvailable, ArrayList<SubscriptionDetails> list) {
        // The free-trial line comes before the tiers, which keep the list's order.
        if (isFreeTrialAvailable) {
            show(getString(R.string.free_trial));
        }
        for (SubscriptionDetails item : list) {
            String duration = item.getDefaultPrice().getSubscriptionDuration();
            // Each item needs a default price and a non-null save percentage. An empty percentage
            // picks the format without a saving, as in "1 Month: S$4.99" against "6 Months:
            // S$12.00 (save 33%)".
            show(item.getSavePercentage().isEmpty()
                    ? getString(R.string.tier, duration, item.getDisplayPrice())
                    : getString(R.string.tier_saving, duration, item.getDisplayPrice(), item.getSavePercentage()));
        }
    }

    @Override
    public void onSubscriptionTaskFailed() {
        show(getString(R.string.prices_failed));
    }

    @Override
    public void onPurchaseSuccess(Purchase purchase) {
        show(getString(R.string.purchase_success, TextUtils.join(", ", purchase.getProducts())));
    }

    @Override
    public void onPurchaseFailure(BillingResult billingResult, List<Purchase> purchases) {
        // Only the response code is shown; the purchase list is ignored and may be null.
        show(getString(R.string.purchase_failure, billingResult.getResponseCode()));
    }

    @Override
    public void onQueryPurchased(BillingResult billingResult, boolean isSubscription) {
        show(getString(R.string.query_purchased, billingResult.getResponseCode(), isSubscription));
    }

    @Override
    protected void onDestroy() {
        // Disconnects before the activity is torn down; the tests check that isConnected is false
        // afterwards.
        billingClientLifecycle.destroyBillingClient();
        super.onDestroy();
    }

    private void show(String line) {
        status.append(line + "\n");
    }
}
