/*
 * On each start command the service stores the more-apps URL resource under the RecomLink
 * preference key and stops itself for that start id. START_NOT_STICKY keeps it from being
 * restarted if killed, and binding is not supported.
 */
package com.examobile.applib.recom;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import applib.R;
import common.LocationUtils;

/**
 * Generates the recommendation the recom dialog shows: the developer's page of more apps.
 */
public class RecomUpdater extends Service {
    public static final String PREF_RECOM_LINK = "RecomLink";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocationUtils.getPrefs(this).edit().putString(PREF_RECOM_LINK, getString(R.string.more_apps_url)).apply();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
