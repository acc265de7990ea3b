/*
 * Holds one tier ready for display: the server's DefaultPrice plus prices, currency data, a save
 * percentage and whether Google takes the payment, each set through its setter.
 * SubscriptionActivity reads only the display price, the save percentage and the default price's
 * duration.
 */
package com.garvalix.model;

/** One priced subscription tier, as the screen lists it. */
public class SubscriptionDetails {

    /**
     * Shown verbatim, so it must already carry the currency symbol and its spacing, as "S$4.99"
     * does.
     */
    private String displayPrice;
    private String actualPrice;
    private String andLocalPrice;
    private String andLocalCurrency;
    private String currencyCode;
    private String currencySymbol;
    /**
     * An empty string means no saving. The activity calls isEmpty on it, so it must not be null
     * when shown.
     */
    private String savePercentage;
    private boolean isPaymentThroughGoogle;
    /**
     * Must be set before the item is shown, because the activity reads its duration.
     */
    private DefaultPrice defaultPrice;

    public String getDisplayPrice() {
        return displayPrice;
    }

    public void setDisplayPrice(String displayPrice) {
        this.displayPrice = displayPrice;
    }

    public String getActualPrice() {
        return actualPrice;
    }

    public void setActualPrice(String actualPrice) {
        this.actualPrice = actualPrice;
    }

    public String getAndLocalPrice() {
        return andLocalPrice;
    }

    public void setAndLocalPrice(String andLocalPrice) {
        this.andLocalPrice = andLocalPrice;
    }

    public String getAndLocalCurrency() {
        return andLocalCurrency;
    }

    public void setAndLocalCurrency(String andLocalCurrency) {
        this.andLocalCurrency = andLocalCurrency;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public String getSavePercentage() {
        return savePercentage;
    }

    public void setSavePercentage(String savePercentage) {
        this.savePercentage = savePercentage;
    }

    public boolean isPaymentThroughGoogle() {
        return isPaymentThroughGoogle;
    }

    public void setPaymentThroughGoogle(boolean isPaymentThroughGoogle) {
        this.isPaymentThroughGoogle = isPaymentThroughGoogle;
    }

    public DefaultPrice getDefaultPrice() {
        return defaultPrice;
    }

    public void setDefaultPrice(DefaultPrice defaultPrice) {
        this.defaultPrice = defaultPrice;
    }
}
