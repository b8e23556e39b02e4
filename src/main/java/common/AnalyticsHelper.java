/*
 * A lazily created singleton, bound to the application context, that turns each event's category
 * into the Firebase event name and sends action, label and value as its parameters.
 */
package common;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends the app library's events (category, action, label, value) to Firebase Analytics.
 */
public class AnalyticsHelper {
    private static AnalyticsHelper instance;
    private final FirebaseAnalytics analytics;

    private AnalyticsHelper(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; it keeps the
     * application context, never the caller's.
     */
    public static synchronized AnalyticsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsHelper(context.getApplicationContext());
        }
        return instance;
    }

    public void sendEvent(String category, String action, String label, long value) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        params.putLong("value", value);
        // The category becomes the event name, so it must follow Firebase's rules for event names.
        analytics.logEvent(category, params);
    }
}
