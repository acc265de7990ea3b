package com.evrorex.googleinapp.billing;

/** Told once the billing client has connected with OK. */
public interface BillingClientSetup {

    void onSetupCompleted();
}
