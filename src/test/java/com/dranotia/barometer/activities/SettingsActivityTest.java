/*
 * Checks that choices made in SettingsActivity's fragment reach the stored preferences and window
 * state that the app reads through AppPreferences. It also checks that the save-interval item
 * appears only when location is on or premium is active. Each choice is made the way its UI would
 * make it, then read back from storage or from the activity. The first test depends on its order:
 * station pressure is stored before launch, so the sea-level switch is seen to change it.
 */
package com.dranotia.barometer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;

import com.dranotia.barometersensor.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.barometer.AppPreferences;
import app.settings.SettingsFragment;
import model.PressureUnit;
import pressure.AltitudeMode;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setClock() {
        // the app's code runs on Robolectric's clock, which starts near 1970: set it to now
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void choicesReachTheSettingsTheAppReads() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // This is stored before the activity is built, so the fragment starts from station
        // pressure and the later switch to sea level is a real change.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pressure_type", 1).commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("Settings");

        // pressure unit, chosen as the list dialog does
        ListPreference units = fragment.findPreference("pressure_units_prefs");
        // A list dialog stores the new value only when the change listener accepts it. Making the
        // same two calls also runs the listener's side effects, such as putting the new unit at
        // the end of the calibration title.
        if (units.callChangeListener("2")) units.setValue("2");
        assertEquals(PressureUnit.inHG, AppPreferences.getPressureUnits(activity));
        assertTrue(fragment.findPreference("calibration_preference").getTitle().toString().endsWith(activity.getString(R.string.in_hg)));

        // calibration offset through its dialog
        fragment.findPreference("calibration_preference").performClick();
        idle();
        // This is the tag under which the preference fragment shows the dialogs it opens.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        ((EditText) dialog.getDialog().findViewById(R.id.calibration_value_edit)).setText("2.0");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming stores the typed text as a float under the calibration key.
        assertEquals(2.0f, PreferenceManager.getDefaultSharedPreferences(activity).getFloat("calibration_preference", 0), 0.001f);

        // sea-level pressure
        fragment.findPreference("pressure_normalized").performClick();
        assertEquals(AltitudeMode.SEA_LEVEL, AppPreferences.getPressureType(activity));

        // keep screen on
        fragment.findPreference("keep_screen_on").performClick();
        // The window flag is set at once on the open screen, not only on the next launch.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // work in background during power saving: the power-saver dialog, then the permission request
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        fragment.findPreference("work_in_background").performClick();
        idle();
        android.app.Dialog saver = ShadowDialog.getLatestDialog();
        assertNotNull(saver.findViewById(R.id.batttery_saver_setting));
        ((AlertDialog) saver).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The permission request is recorded rather than answered, so the test reads which
        // permission was asked for first.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void saveIntervalNeedsLocationOrPremium() {
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With location services off and no premium, the save-interval item stays hidden.
        shadowOf(lm).setLocationEnabled(false);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("Settings");
        assertFalse(fragment.findPreference("barometer_save_value").isVisible());

        // the free hour counts as premium
        AppPreferences.setTemporaryPremiumStartTime(app, System.currentTimeMillis());
        // A new activity is built so the check sees a fragment created after the start time was
        // stored.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("Settings");
        assertTrue(fragment.findPreference("barometer_save_value").isVisible());
    }
}
