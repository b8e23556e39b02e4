/*
 * Builds the settings screen from a preference XML and ties each entry to the default shared
 * preferences, showing summaries that match stored values and reacting when values change.
 * onCreatePreferences inflates the hierarchy, then onCreateView runs setupPreferences, which finds
 * each preference by key, sets its first summary, visibility or checked state, and attaches change
 * listeners. Background work uses a short flow: applyBackgroundState records whether the user
 * asked for it and may open a power-saver dialog. Closing that dialog calls onDismiss, which
 * refreshes the battery warning row and, when requested, asks for notification permission.
 * onDisplayPreferenceDialog sends the calibration preference to its own dialog.
 */
package app.settings;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.barometer.AppPreferences;
import app.barometer.BatteryOptimizationHelper;
import app.base.BaseActivity;
import app.help.CalibrationDialog;
import app.help.PowerSaverDialog;
import pressure.AltitudeMode;
import app.permissions.PermissionRequester;
import common.LocationUtils;
import com.dranotia.barometer.activities.SettingsActivity;
import com.dranotia.barometer.application.BarometerApplication;
import com.dranotia.barometer.dialogs.CalibrationPreference;
import com.dranotia.barometer.utils.SmallPreference;
import com.dranotia.barometersensor.R;


/**
 * Also serves as the power-saver dialog's dismiss listener, so battery state can be checked again
 * once the user closes it.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements DialogInterface.OnDismissListener {
    /**
     * Checkbox stored under "work_in_background"; turning it on starts the battery and
     * notification checks.
     */
    private CheckBoxPreference workInBackgroundPref;
    /**
     * Warning row with red text, shown while battery optimization or power saving is active and
     * background work is on; tapping it reopens the power-saver dialog.
     */
    private SmallPreference warningPref;
    /**
     * Written by applyBackgroundState and read in onDismiss. It is true only when the dialog was
     * opened by enabling background work, so closing the dialog goes on to the notification
     * permission request; a tap on the warning row stores false and skips that step.
     */
    private boolean backgroundRequested = false;
    /**
     * Must run after the XML has been inflated, because each findPreference result is cast and
     * used with no null check; a key missing from the XML would throw here.
     */
    private void setupPreferences() {
        final SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext());

        warningPref = (SmallPreference) findPreference("warning");

        workInBackgroundPref = (CheckBoxPreference)findPreference("work_in_background");
        workInBackgroundPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // When enabling with battery restrictions active, the dialog flow handles the
                // warning and, after dismissal, the notification permission; otherwise the warning
                // is hidden and permission is asked at once. Disabling only hides the warning.
                if((Boolean)newValue) {
                    if(BatteryOptimizationHelper.shouldShowBatteryWarning(getContext()) ||
                            BatteryOptimizationHelper.isPowerSaveMode(getContext())) {
                        //we should ask for battery permission
                        applyBackgroundState(true);
                        warningPref.setVisible(true);
                    } else {
                        warningPref.setVisible(false);

                        //next step is to make sure we have permission to show notifications and if we dont we ask for it now
                        if (Build.VERSION.SDK_INT >= 33) {
                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                requestNotificationPermission();
                            }
                        }
                    }
                } else {
                    warningPref.setVisible(false);
                }

                // Returning true lets the checkbox store the new value under its own key.
                return true;
            }
        });

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Startup state matches the listener: the warning shows only when background work is
        // already on and battery optimization or power saving is active; in the other cases the
        // plain info summary is set and the warning hidden.
        if(sharedPref.getBoolean("work_in_background", false)) {
            if(BatteryOptimizationHelper.shouldShowBatteryWarning(getContext()) ||
                    BatteryOptimizationHelper.isPowerSaveMode(getContext())) {
                warningPref.setVisible(true);
            } else {
                workInBackgroundPref.setSummary(getString(R.string.work_in_background_info));
                warningPref.setVisible(false);
            }
        } else  {
            workInBackgroundPref.setSummary(getString(R.string.work_in_background_info));
            warningPref.setVisible(false);
        }

        warningPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Passing false reopens the power-saver flow without marking it as a background
                // request, so dismissing the dialog refreshes the warning but does not ask for
                // notification permission.
                applyBackgroundState(false);
                return true;
            }
        });
        // Html.fromHtml turns the font tag into styled text, so the warning summary shows in red.
        warningPref.setSummary(Html.fromHtml("<font color='red'>" + getString(R.string.work_in_background_info_background) + "</font>"));

        final ListPreference speedUnitsPref = (ListPreference) findPreference("speed_units_prefs");

        Preference localePref = findPreference("locale");
        localePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // LocationUtils applies the chosen locale, then the application and activity state
                // are reset and the activity restarted so the new language shows. Returning false
                // tells the preference framework not to store the value under this key itself.
                LocationUtils.setLocale(getContext(), newValue.toString());
                ((BarometerApplication)getActivity().getApplication()).refreshLocale();
                ((BaseActivity)getActivity()).resetApplicationState();
                ((BaseActivity)getActivity()).restartActivity();
                return false;
            }
        });


        // Speed units are kept twice: the list stores its selected string under
        // "speed_units_prefs", and the listener also writes an int under "speed_units". The
        // startup summary is built from the int: 0 shows km/h and any other value shows mph.
        int speedUnit = prefs.getInt("speed_units", 0);

        if(speedUnit==0) {
            speedUnitsPref.setSummary(getString(R.string.metric_kmh));
        } else {
            speedUnitsPref.setSummary(getString(R.string.imperial_mph));
        }

        speedUnitsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences.Editor editor = prefs.edit();
                // Any value other than "0" maps to 1; for example "1" writes 1 and shows the mph
                // summary. commit writes synchronously before the listener returns.
                if(newValue.toString().equals("0")) {
                    editor.putInt("speed_units", 0);
                    speedUnitsPref.setSummary(getString(R.string.metric_kmh));
                } else {
                    editor.putInt("speed_units", 1);
                    speedUnitsPref.setSummary(getString(R.string.imperial_mph));
                }
                editor.commit();
                return true;
            }
        });

        final ListPreference distanceUnitsPref = (ListPreference) findPreference("distance_units_prefs");

        // Same scheme as speed: the "distance_units" int, where 0 shows meters and any other value
        // shows feet.
        int distanceUnit = prefs.getInt("distance_units", 0);

        if(distanceUnit==0) {
            distanceUnitsPref.setSummary(getString(R.string.metric_meters));
        } else {
            distanceUnitsPref.setSummary(getString(R.string.imperial_feet));
        }

        distanceUnitsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences.Editor editor = prefs.edit();
                if(newValue.toString().equals("0")) {
                    editor.putInt("distance_units", 0);
                    distanceUnitsPref.setSummary(getString(R.string.metric_meters));
                } else {
                    editor.putInt("distance_units", 1);
                    distanceUnitsPref.setSummary(getString(R.string.imperial_feet));
                }
                editor.commit();
                return true;
            }
        });

        final ListPreference barometerSavePref = (ListPreference) findPreference("barometer_save_value");

        // Defaults to "1" when nothing is stored, so a fresh install shows the barometer_save_2
        // summary. Codes "0" to "5" map to the six summaries in order; any other string keeps the
        // summary from the XML.
        String barometerSavingValue = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("barometer_save_value", "1");
        switch(barometerSavingValue) {
            case "0":
                barometerSavePref.setSummary(R.string.barometer_save_1);
                break;
            case "1":
                barometerSavePref.setSummary(R.string.barometer_save_2);
                break;
            case "2":
                barometerSavePref.setSummary(R.string.barometer_save_3);
                break;
            case "3":
                barometerSavePref.setSummary(R.string.barometer_save_4);
                break;
            case "4":
                barometerSavePref.setSummary(R.string.barometer_save_5);
                break;
            case "5":
                barometerSavePref.setSummary(R.string.barometer_save_6);
                break;
        }


        barometerSavePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                Log.d("BarometerSensor", "newValue: "+newValue);
                // The new value is parsed as an int, so "3" selects barometer_save_4. The
                // broadcast that follows tells any receiver for this action that pressure settings
                // changed; if sending fails, the error is only printed and the change is still
                // accepted.
                switch (Integer.parseInt(newValue.toString())) {
                    case 0:
                        barometerSavePref.setSummary(R.string.barometer_save_1);
                        break;
                    case 1:
                        barometerSavePref.setSummary(R.string.barometer_save_2);
                        break;
                    case 2:
                        barometerSavePref.setSummary(R.string.barometer_save_3);
                        break;
                    case 3:
                        barometerSavePref.setSummary(R.string.barometer_save_4);
                        break;
                    case 4:
                        barometerSavePref.setSummary(R.string.barometer_save_5);
                        break;
                    case 5:
                        barometerSavePref.setSummary(R.string.barometer_save_6);
                        break;
                }
                //send broadcast message that the pressure settings changed
                try {
                    Intent intent = new Intent();
                    intent.setAction("com.dranotia.barometersensor.broadcast.PRESSURE_SETTINGS_CHANGED");
                    getContext().sendBroadcast(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }
        });

        // Hidden only when premium is off and location is off as well. For example, premium off
        // with location on still shows the option.
        if(!AppPreferences.isPremiumEnabled(getContext()) &&
        !LocationUtils.isLocationEnabled(getContext())) {
            barometerSavePref.setVisible(false);
        } else {
            barometerSavePref.setVisible(true);
        }

        final ListPreference temperatureUnitsPref = (ListPreference) findPreference("temperature_units_prefs");

        // Codes "0" (Celsius) and "1" (Fahrenheit), default "0"; the list stores the value itself,
        // and the listener only updates the summary.
        String temperatureUnit = prefs.getString("temperature_units_prefs", "0");
        switch(temperatureUnit) {
            case "0":
                temperatureUnitsPref.setSummary(getString(R.string.unit_celsius));
                break;
            case "1":
                temperatureUnitsPref.setSummary(getString(R.string.unit_fahrenheit));
                break;
        }


        temperatureUnitsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                switch (newValue.toString()) {
                    case "0":
                        temperatureUnitsPref.setSummary(getString(R.string.unit_celsius));
                        break;
                    case "1":
                        temperatureUnitsPref.setSummary(getString(R.string.unit_fahrenheit));
                        break;
                }
                return true;
            }
        });

        final CalibrationPreference calibrationPref = (CalibrationPreference) findPreference("calibration_preference");

        // Pressure unit codes "0" to "3" mean hPa, mbar, inHg and mmHg. Each change also appends
        // the unit to the calibration title, so the calibration value is labelled in the unit now
        // chosen.
        final ListPreference pressureUnitsPref = (ListPreference) findPreference("pressure_units_prefs");

        String pressureUnit = prefs.getString("pressure_units_prefs", "0");
        switch(pressureUnit) {
            case "0":
                pressureUnitsPref.setSummary(getString(R.string.hpa));
                break;
            case "1":
                pressureUnitsPref.setSummary(getString(R.string.mbar));
                break;
            case "2":
                pressureUnitsPref.setSummary(getString(R.string.in_hg));
                break;
            case "3":
                pressureUnitsPref.setSummary(getString(R.string.mmhg));
                break;
        }
        pressureUnitsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.d("BarometerSensor", "Changing pressure unit");
                switch (newValue.toString()) {
                    case "0":
                        pressureUnitsPref.setSummary(getString(R.string.hpa));
                        calibrationPref.setTitle(getString(R.string.calibration_preference_title) + " " + getString(R.string.hpa));
                        break;
                    case "1":
                        pressureUnitsPref.setSummary(getString(R.string.mbar));
                        calibrationPref.setTitle(getString(R.string.calibration_preference_title) + " " + getString(R.string.mbar));
                        break;
                    case "2":
                        pressureUnitsPref.setSummary(getString(R.string.in_hg));
                        calibrationPref.setTitle(getString(R.string.calibration_preference_title) + " " + getString(R.string.in_hg));
                        break;
                    case "3":
                        pressureUnitsPref.setSummary(getString(R.string.mmhg));
                        calibrationPref.setTitle(getString(R.string.calibration_preference_title) + " " + getString(R.string.mmhg));
                        break;
                }
                return true;
            }
        });

        Log.d("BarometerSensor", "Calibrated pressure: "+androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).getFloat("calibration_preference", 0));
        // Sets the same calibration title at startup from the stored unit. For example, a stored
        // "2" gives the calibration title, a space and the inHg string; an unknown code keeps the
        // XML title.
        if(androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pressure_units_prefs", "0").equals("0")) {
            calibrationPref.setTitle(getString(R.string.calibration_preference_title) + " " + getString(R.string.hpa));
        } else if(androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pressure_units_prefs", "0").equals("1")) {
            calibrationPref.setTitle(getString(R.string.calibration_preference_title) + " " + getString(R.string.mbar));
        } else if(androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pressure_units_prefs", "0").equals("2")) {
            calibrationPref.setTitle(getString(R.string.calibration_preference_title) + " " + getString(R.string.in_hg));
        } else if(androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pressure_units_prefs", "0").equals("3")) {
            calibrationPref.setTitle(getString(R.string.calibration_preference_title) + " " + getString(R.string.mmhg));
        }





        // The checkbox is set from the stored flag. On change the listener writes it and asks the
        // hosting SettingsActivity to add or clear the flag at once; the cast assumes that
        // activity is the host.
        CheckBoxPreference keepScreenOnBoxPref = (CheckBoxPreference) findPreference("keep_screen_on");
        boolean keepScreenOn = prefs.getBoolean("keep_screen_on", false);
        keepScreenOnBoxPref.setChecked(keepScreenOn);

        keepScreenOnBoxPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPreferences.Editor editor = prefs.edit();
                Log.d("BarometerSensor", "Keep screen on preference changed");
                editor.putBoolean("keep_screen_on", (Boolean) newValue);
                editor.commit();
                if((Boolean) newValue) {
                    Log.d("BarometerSensor", "Should keep screen on");
                    ((SettingsActivity)getActivity()).addKeepScreenOnFlag();
                } else {
                    Log.d("BarometerSensor", "Shouldnt keep screen on");
                    ((SettingsActivity)getActivity()).clearKeepScreenOnFlag();
                }
                return true;
            }
        });


        CheckBoxPreference analyticsPref = (CheckBoxPreference) findPreference("googleanalytics");
        // The checked state comes from LocationUtils.isAnalyticsEnabled with true passed as the
        // second argument, and each change is handed to setAnalyticsEnabled.
        analyticsPref.setChecked(LocationUtils.isAnalyticsEnabled(getContext(), true));
        analyticsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.d("BarometerSensor", "Stats prefs change");
                LocationUtils.setAnalyticsEnabled(getContext(), (Boolean)newValue);
                return true;
            }
        });

        CheckBoxPreference pressureNormalized = (CheckBoxPreference)findPreference("pressure_normalized");
        // Checked means AltitudeMode.SEA_LEVEL and unchecked means STATION. The mode is read and
        // written through AppPreferences, not taken from the checkbox's own stored value.
        pressureNormalized.setChecked(AppPreferences.getPressureType(getContext()) == AltitudeMode.SEA_LEVEL);
        pressureNormalized.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                AppPreferences.setPressureType(getContext(), (boolean)newValue ? AltitudeMode.SEA_LEVEL : AltitudeMode.STATION);
                return true;
            }
        });
    }

    /**
     * The public no-argument constructor lets the framework recreate the fragment; arguments
     * travel in the Bundle set by newInstance.
     */
    public SettingsFragment() {

    }

    public static SettingsFragment newInstance(String rootKey) {
        Bundle args = new Bundle();
        // ARG_PREFERENCE_ROOT carries the key that reaches onCreatePreferences as rootKey, so one
        // fragment class can show a sub-screen of the XML.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey);

        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void showBackgroundDialog() {
        try {
            // Registers this fragment as the dismiss listener and hides the dialog's warning
            // checkbox through the state bundle. Any exception is only printed; then no dialog
            // opens and onDismiss never runs for this attempt.
            PowerSaverDialog powerDialog = new PowerSaverDialog();
            powerDialog.setOnDismissListener(this);
            Bundle state = new Bundle();
            state.putBoolean(PowerSaverDialog.HIDE_WARNING_CHECKBOX_KEY, true);
            powerDialog.setState(state);
            powerDialog.createDialog(getActivity()).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestNotificationPermission() {
        //check if we should show request
        if(AppPreferences.isShowNotificationPermissionRequest(getContext())) {
            PermissionRequester.request(getActivity(), new String[]{
                    Manifest.permission.POST_NOTIFICATIONS,
            }, 3464);
        }
    }

    private void applyBackgroundState(boolean userRequested) {
        // Returns early when the fragment has no context, because every check below needs one.
        if(getContext() == null) {
            return;
        }

        backgroundRequested = userRequested;

        // With battery restrictions active the dialog opens, and the permission step is deferred
        // to onDismiss; otherwise the notification permission is checked straight away on API 33
        // and later.
        if(BatteryOptimizationHelper.shouldShowBatteryWarning(getContext()) ||
                BatteryOptimizationHelper.isPowerSaveMode(getContext())) {
            //we should ask for battery permission
            showBackgroundDialog();
        } else {
            if (Build.VERSION.SDK_INT >= 33) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    requestNotificationPermission();
                }
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // A null rootKey inflates the whole hierarchy; a key inflates only that sub-screen.
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs after super.onCreateView so the preferences already exist; setupPreferences runs
        // each time the view is created, setting summaries and listeners again.
        // setDividerHeight(0) removes the dividers between rows.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setupPreferences();

        setDividerHeight(0);

        return view;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Battery state is checked again here because it may differ from when the dialog opened,
        // and the warning row follows the new result.
        if(BatteryOptimizationHelper.shouldShowBatteryWarning(getContext()) ||
                BatteryOptimizationHelper.isPowerSaveMode(getContext())) {
            warningPref.setVisible(true);
        } else {
            warningPref.setVisible(false);
        }
        // Only a dismissal that began with enabling background work continues to the notification
        // permission request.
        if(backgroundRequested) {
            //we must ask for notification permission now
            if (Build.VERSION.SDK_INT >= 33) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    requestNotificationPermission();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Apply a background color and padding to the list view
        View lv = getListView();
        // Colours the list background. On API 19 or lower, half the activity padding is added to
        // each side on top of the list's existing padding.
        lv.setBackgroundColor(getResources().getColor(R.color.colorBackgroundLight));

        if (Build.VERSION.SDK_INT <= 19) {
            int padding = getResources().getDimensionPixelSize(R.dimen.activity_padding_half);
            lv.setPadding(lv.getPaddingLeft() + padding,
                    lv.getPaddingTop() + padding,
                    lv.getPaddingRight() + padding,
                    lv.getPaddingBottom() + padding);
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        CalibrationDialog dialogFragment = null;

        // Only CalibrationPreference gets a custom dialog, built from its key.
        if (preference instanceof CalibrationPreference) {
            dialogFragment = CalibrationDialog.newInstance(preference.getKey());
        }

        // If it was one of our custom Preferences, show its dialog
        if (dialogFragment != null) {
            // The target fragment links the dialog back to this fragment; it is shown with a fixed
            // tag. Every other preference type falls through to the default dialog handling in the
            // super method.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(),
                    "android.support.v7.preference.PreferenceFragment.DIALOG");
        }
        // Could not be handled here. Try with the super method.
        else {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
