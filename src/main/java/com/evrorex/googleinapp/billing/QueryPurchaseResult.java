package com.evrorex.googleinapp.billing;

import com.android.billingclient.api.BillingResult;

/** Told of owned purchases found by BillingClientLifecycle.queryPurchases. */
public interface QueryPurchaseResult {

    void onQueryPurchased(BillingResult billingResult, boolean isSubscription);
}
