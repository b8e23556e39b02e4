/*
 * Walks PremiumActivity through its lifecycle. The price arrives only after the activity is
 * started, and a purchase attempt shows a dialog and ends without a purchase. The free option
 * starts nothing, and close finishes the activity. Premium stays off throughout, because no
 * purchase completes.
 */
package com.dranotia.barometer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;

import com.dranotia.barometersensor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.barometer.AppPreferences;

/** The premium screen gets its price from the billing stand-in, buys unpaid, closes. */
@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {
    @Test
    public void priceBuyFreeAndClose() {
        SystemClock.setCurrentTimeMillis(1765800000000L);   // a date, not the boot clock's 0
        // Only create has run here, so the progress bar is still shown and the buy button is
        // hidden until the price arrives.
        ActivityController<PremiumActivity> controller = Robolectric.buildActivity(PremiumActivity.class).create();
        PremiumActivity activity = controller.get();
        Button buy = activity.findViewById(R.id.shop_product_price_btn);
        assertFalse(AppPreferences.isPremiumEnabled(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shop_progress_bar).getVisibility());
        assertEquals(View.INVISIBLE, buy.getVisibility());

        // After start and resume, the price arrives once the looper idles, and the button replaces
        // the progress bar.
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.shop_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertTrue(buy.getText().toString(), buy.getText().toString().endsWith("($ 4.99)"));

        // The dialog shows right after the tap and is gone once pending work runs; by then the log
        // records the flow ending without a purchase.
        buy.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowLog.getLogsForTag("PurchaseHelper").stream().anyMatch(log -> log.msg.contains("without a purchase")));
        assertFalse(AppPreferences.isPremiumEnabled(activity));
        assertFalse(activity.isFinishing());

        // The free option neither opens another screen, nor enables premium, nor finishes the
        // activity.
        activity.findViewById(R.id.shop_product_free_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(AppPreferences.isPremiumEnabled(activity));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
