package com.garvalix.model;

/** The rate and currency symbol that price a tier when Google Play has no product for it. */
public class ForexPrice {

    private String forexPrice;
    private String currencySymbol;

    public String getForexPrice() {
        return forexPrice;
    }

    public void setForexPrice(String forexPrice) {
        this.forexPrice = forexPrice;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }
}
