package com.evrorex.googleinapp.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/** Purchase results that BillingClientLifecycle hands to the screen that launched the purchase. */
public interface BillingInterfaces {

    void onPurchaseSuccess(Purchase purchase);

    void onPurchaseFailure(BillingResult billingResult, List<Purchase> purchases);
}
