/*
 * Part of the Play Store stand-in (see ShadowBillingClientImpl): hands the app's PurchasesUpdatedListener to the
 * client that BillingClient.Builder builds.
 */
package com.android.billingclient.api;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(value = BillingClient.Builder.class, isInAndroidSdk = false)
public class ShadowBillingClientBuilder {

    @RealObject
    private BillingClient.Builder realBuilder;
    private PurchasesUpdatedListener listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return reflector(BuilderReflector.class, realBuilder).setListener(listener);
    }

    @Implementation
    protected BillingClient build() {
        BillingClient client = reflector(BuilderReflector.class, realBuilder).build();
        ((ShadowBillingClientImpl) Shadow.extract(client)).purchasesUpdatedListener = listener;
        return client;
    }

    @ForType(BillingClient.Builder.class)
    interface BuilderReflector {

        @Direct
        BillingClient.Builder setListener(PurchasesUpdatedListener listener);

        @Direct
        BillingClient build();
    }
}
