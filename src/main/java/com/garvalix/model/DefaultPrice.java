/*
 * Holds one tier as Gson reads it from the server's JSON by field name. Every value, issue counts
 * and trial days included, stays a String, and only the duration can be changed after parsing.
 */
package com.garvalix.model;

/** One subscription tier as the app's server prices it. */
public class DefaultPrice {

    private String subscriptionIdentifier;
    private String subscriptionPrice;
    private String subscriptionDuration;
    private String numberOfIssues;
    private String freeTrialDays;

    public String getSubscriptionIdentifier() {
        return subscriptionIdentifier;
    }

    public String getSubscriptionPrice() {
        return subscriptionPrice;
    }

    public String getSubscriptionDuration() {
        return subscriptionDuration;
    }

    public void setSubscriptionDuration(String subscriptionDuration) {
        this.subscriptionDuration = subscriptionDuration;
    }

    public String getNumberOfIssues() {
        return numberOfIssues;
    }

    public String getFreeTrialDays() {
        return freeTrialDays;
    }
}
