/*
 * Stores whether billing setup last succeeded in a private SharedPreferences file, so it can be
 * read without a connected client; both methods use the application context and return quietly on
 * a null context.
 */
package com.evrorex.googleinapp.billing;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

public final class BillingPrefs {

    private static final String PREF_NAME = "billing_prefs";
    private static final String KEY_BILLING_SUPPORTED = "billing_supported";

    private BillingPrefs() {}

    public static boolean isBillingSupported(@Nullable Context ctx) {
        // Falls back to true both here and when nothing is stored, so callers see billing as
        // supported until a failed setup stores false.
        if (ctx == null) return true; // optimistic default
        SharedPreferences sp = ctx.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_BILLING_SUPPORTED, true); // default true
    }

    public static void setBillingSupported(@Nullable Context ctx, boolean supported) {
        if (ctx == null) return;
        SharedPreferences sp = ctx.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // apply() writes in the background, so the call returns before the value is saved to disk.
        sp.edit().putBoolean(KEY_BILLING_SUPPORTED, supported).apply();
    }
}
