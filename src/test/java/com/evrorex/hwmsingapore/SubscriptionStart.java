package com.evrorex.hwmsingapore;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dci.evrorex.retrofit.EvrorexServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs SubscriptionActivity under Robolectric on the two stand-ins (stubs/) and prints its screen.
 * Surefire's default includes leave it out; run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionStart {

    @Test
    public void start() throws Exception {
        EvrorexServerStandIn server = new EvrorexServerStandIn();
        Intent intent = new Intent()
                .putExtra(SubscriptionActivity.EXTRA_MAGAZINE_ID, System.getProperty("magazineId", "HWM1"))
                .putExtra(SubscriptionActivity.EXTRA_SINGLE_ISSUE_PRICE, System.getProperty("singleIssuePrice", "3.00"))
                .putExtra(SubscriptionActivity.EXTRA_FOREX_RATE, System.getProperty("forexRate", "1.5"))
                .putExtra(SubscriptionActivity.EXTRA_CURRENCY_SYMBOL, System.getProperty("currencySymbol", "S$"));
        ActivityController<SubscriptionActivity> controller =
                Robolectric.buildActivity(SubscriptionActivity.class, intent).setup();
        System.out.print(settle(controller.get()));
        controller.destroy();
        server.stop();
    }

    /** Runs the main looper until the screen's text is not empty and has not changed for half a second. */
    static String settle(Activity activity) throws InterruptedException {
        TextView status = activity.findViewById(R.id.status);
        String text = "";
        long changed = System.currentTimeMillis();
        long deadline = changed + 30_000;
        while (System.currentTimeMillis() < deadline
                && (text.isEmpty() || System.currentTimeMillis() - changed < 500)) {
            shadowOf(getMainLooper()).idle();
            if (!status.getText().toString().equals(text)) {
                text = status.getText().toString();
                changed = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
        return text;
    }
}
