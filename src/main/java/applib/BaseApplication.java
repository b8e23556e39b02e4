/*
 * Registers lifecycle callbacks in onCreate that keep a list of live activities, added on create
 * and removed on destroy, and remember the one currently resumed, cleared on pause. reset uses
 * both to recreate every background activity. setupLocale and refreshLocale apply LocaleHelper to
 * the application's own resources configuration.
 */
package applib;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import support.LocaleHelper;

/**
 * Application base of the app library: applies the chosen locale and keeps track of the open
 * activities so that a language change can reach the ones in the background.
 */
public class BaseApplication extends Application {
    /**
     * Holds each activity from its creation until onActivityDestroyed removes it.
     */
    private final List<Activity> activities = new ArrayList<>();
    private Activity resumedActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                resumedActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Cleared only if the pausing activity is the one recorded, so a late pause of an
                // older activity after a newer one resumed does not wipe the newer one.
                if (resumedActivity == activity) resumedActivity = null;
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    /**
     * Applies the current locale to the application's resources.
     */
    public void setupLocale() {
        LocaleHelper.updateLocale(this, getResources().getConfiguration());
    }

    public void refreshLocale() {
        // Delegates straight to setupLocale.
        setupLocale();
    }

    /**
     * Recreates the activities behind the resumed one, so that they come back with the current
     * locale. The resumed activity restarts itself.
     */
    public void reset() {
        // The loop runs over a copy, so a callback that changes the list meanwhile cannot break
        // the iteration.
        for (Activity activity : new ArrayList<>(activities)) {
            // Finishing activities are skipped because they are being destroyed anyway.
            if (activity != resumedActivity && !activity.isFinishing()) {
                activity.recreate();
            }
        }
    }
}
