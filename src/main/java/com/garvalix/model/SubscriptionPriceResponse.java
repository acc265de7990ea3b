package com.garvalix.model;

/** The app server's answer to getSubscriptionPrice. */
public class SubscriptionPriceResponse {

    private DefaultPrice[] defaultPrice;

    public DefaultPrice[] getDefaultPrice() {
        return defaultPrice;
    }
}
