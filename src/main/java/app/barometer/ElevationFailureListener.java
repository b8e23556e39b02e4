/*
 * Logs the results of elevation loads. For failures from source "EXA_API" with error code 3, it
 * counts consecutive identical failure messages and records when they occurred. A later successful
 * load from that source clears these counters before passing the value to the superclass.
 */
package app.barometer;

import android.content.Context;
import android.util.Log;

public class ElevationFailureListener extends elevation.ElevationListener {

    private long lastFailureTime = 0;
    private long failureCount = 0;
    private String lastErrorMessage = "";
    private Context context;

    public ElevationFailureListener(Context context) {
        this.context = context;
    }

    private void resetFailures() {
        lastFailureTime = 0;
        failureCount = 0;
        lastErrorMessage = "";
    }

    @Override
    public void onLoadFailed(String source, long errorCode, String message) {
        if (message == null) {
            message = "errorCode(" + errorCode + ")";
        }
        // source must be non-null, since equals is called on it.
        if (source.equals("EXA_API") && errorCode == 3) {
            if (!AppPreferences.isAutoTimeEnabled(context)) {
                message += "_AutomaticTimeDisabled";
            }
            // Example: the same message three times in a row gives counts 1, 2 and 3. A different
            // message restarts the count at 1 and clears lastFailureTime, so the check below
            // stamps the current time.
            if (!lastErrorMessage.equals(message)) {
                failureCount = 1;
                lastFailureTime = 0;
            } else
                failureCount++;
            if (((System.currentTimeMillis() - lastFailureTime) > 1000 * 60)) {
                lastFailureTime = System.currentTimeMillis();
            }
            lastErrorMessage = message;
        }
        Log.d("ElevationSource", "Failed to load from: " + source + " - Error(" + errorCode + "): " + message);
    }

    @Override
    public void onLoaded(String source, double value) {
        Log.d("ElevationSource", "Loaded from: " + source);
        if (failureCount > 0 && source.equals("EXA_API")) {
            resetFailures();
        }
        super.onLoaded(source, value);
    }
}
