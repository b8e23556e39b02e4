/*
 * Starts the recommendation updater service only when preferences do not yet hold the link key;
 * once a link is stored, fetch does nothing.
 */
package recomfetch;

import android.app.Activity;
import android.content.Intent;

import com.examobile.applib.recom.RecomUpdater;

import common.LocationUtils;

/**
 * Makes sure a recommendation is stored: starts the updater when there is none.
 */
public class RecomFetcher {
    private final Activity activity;

    public RecomFetcher(Activity activity) {
        this.activity = activity;
    }

    public void fetch() {
        // Each call made before the updater stores a link sends another start request to the
        // service.
        if (!LocationUtils.getPrefs(activity).contains(RecomUpdater.PREF_RECOM_LINK)) {
            activity.startService(new Intent(activity, RecomUpdater.class));
        }
    }
}
