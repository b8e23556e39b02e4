/*
 * Launches the main screen the way the home launcher would, on a simulated Phone set to German. It
 * checks that the barometer fragment is shown, that the configuration carries that language, and
 * that the service runs in the foreground and is bound. A close broadcast must then finish the
 * activity.
 */
package com.dranotia.barometer.domain.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dranotia.barometer.application.BarometerApplication;
import com.dranotia.barometersensor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.barometer.presenter.BarometerFragment;
import app.data.DataAccess;
import common.LocationUtils;
import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensTheBarometerInTheChosenLanguageAndStartsAndBindsTheService() throws Exception {
        Phone phone = new Phone();
        LocationUtils.setLocale(phone.app, "de");
        ((BarometerApplication) phone.app).refreshLocale();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // One step of simulated time also hands the activity's start request for the service to
        // Phone.services, so the service gets its start command.
        phone.idle(1000);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof BarometerFragment);
        assertEquals("de", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertNotNull(shadowOf(phone.service.get()).getLastForegroundNotification());
        assertTrue(DataAccess.getInstance().isServiceBound());

        // the notification's Close asks the screens to close
        activity.sendBroadcast(new Intent("com.examobile.barometersensor.CLOSE_ACTIVITY"));
        // idle(0) runs no clock step and only drains the main looper, which is enough for the
        // close receiver to run.
        phone.idle(0);
        assertTrue(activity.isFinishing());
    }
}
