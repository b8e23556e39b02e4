/*
 * Builds a help dialog whose content depends on an integer mode passed as the "type" argument.
 * onCreateDialog inflates one layout that holds every help section, and showModeContent reveals
 * only the section for that mode. It fills that section's texts using the user's chosen units and,
 * for altitude-source sections, checks boxes from AppPreferences. Clicks on setting rows flip the
 * matching checkbox, store the new value and broadcast which altitude source changed. If a network
 * toggle is tapped while the network is off, the Wi-Fi settings screen opens and a flag makes
 * onResume redraw the section and broadcast all four source types. Pressing OK reports the mode to
 * an optional dismiss listener.
 */
package app.help;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dranotia.barometersensor.R;

import app.barometer.AppPreferences;
import app.data.BarometerSensor;
import listeners.HelpDismissListener;
import pressure.AltitudeMode;
import common.LocationUtils;

public class HelpDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Section selector read from the "type" argument in onCreateDialog; 0 matches no case in
     * showModeContent, so no section is revealed.
     */
    private int mode = 0;
    /**
     * Inflated root that holds all help sections; every helper looks its views up here, so it must
     * be set in onCreateDialog before showModeContent or onClick run.
     */
    private View dialogView;

    /**
     * Stays null when the no-argument constructor is used; the OK handler checks for that before
     * notifying.
     */
    private HelpDismissListener listener;

    /**
     * Set when a click sent the user to Wi-Fi settings; onResume uses it to refresh once and then
     * clears it.
     */
    private boolean pendingSettingsReturn = false;

    public HelpDialogFragment() {
    }

    public HelpDialogFragment(HelpDismissListener listener){
        this.listener = listener;
    }

    // altitudeType: 0 = services, 1 = sensor, 2 = GPS, 3 = network
    private void sendAltitudeTypeBroadcast(int altitudeType){
        // Sent from the dialog view's context so receivers elsewhere in the app can reload the
        // altitude source named by the extra.
        Intent intent = new Intent("com.examobile.barometersensor.BROADCAST_ALTITUDE_CONFIGURATION_CHANGED");
        intent.putExtra("com.examobile.barometersensor.ALTITUDE_TYPE_INTENT", altitudeType);
        dialogView.getContext().sendBroadcast(intent);
    }

    /**
     * Flips the box in code and returns its new state; for example, a box that was unchecked
     * yields true. The box is made non-clickable so taps reach its parent row, whose listener is
     * the caller.
     */
    private boolean toggleCheckBox(int id){
        CheckBox checkBox = (CheckBox) dialogView.findViewById(id);
        checkBox.setClickable(false);
        checkBox.setChecked(!checkBox.isChecked());
        return checkBox.isChecked();
    }

    /**
     * Forces the box to the given state and returns it, also turning off the box's own click
     * handling so only the row reacts.
     */
    private boolean setCheckBoxChecked(int id, boolean check){
        CheckBox checkBox = (CheckBox) dialogView.findViewById(id);
        checkBox.setClickable(false);
        checkBox.setChecked(check);
        return checkBox.isChecked();
    }

    /**
     * Reveals the altitude overview and formats five messages with a height-unit label:
     * distance_units 1 selects the feet label, and any other value, including the default 0,
     * selects the metres label.
     */
    private void showAltitudeHelp() {
        dialogView.findViewById(R.id.mode_alti_help_layout).setVisibility(View.VISIBLE);
        ((TextView) dialogView.findViewById(R.id.help_elevation_description)).setText(getString(R.string.altimeter_help_description, PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("distance_units", 0) == 1 
                ? getString(R.string.ftnpm): getString(R.string.mnpm)));
        ((TextView) dialogView.findViewById(R.id.altitude_gps_msg_help)).setText(getString(R.string.altitude_gps_msg, PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("distance_units", 0) == 1
                ? getString(R.string.ftnpm): getString(R.string.mnpm)));
        ((TextView) dialogView.findViewById(R.id.altitude_sensor_msg_help)).setText(getString(R.string.altitude_sensor_msg, PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("distance_units", 0) == 1
                ? getString(R.string.ftnpm): getString(R.string.mnpm)));
        ((TextView) dialogView.findViewById(R.id.altitude_network_msg_help)).setText(getString(R.string.altitude_network_msg, PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("distance_units", 0) == 1
                ? getString(R.string.ftnpm): getString(R.string.mnpm)));
        ((TextView) dialogView.findViewById(R.id.altitude_service_msg_help)).setText(getString(R.string.altitude_service_msg, PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("distance_units", 0) == 1
                ? getString(R.string.ftnpm): getString(R.string.mnpm)));
    }

    private void showBarometerHelp() {
        // Pressure units come from the string preference "0" to "3"; any other value leaves the
        // description text as the layout provides it.
        dialogView.findViewById(R.id.mode_baro_help_layout).setVisibility(View.VISIBLE);
        ((TextView) dialogView.findViewById(R.id.help_barometer_calibrated_pressure_tv)).setText(fromHtml(getString(R.string.barometer_help_calibration)));
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pressure_units_prefs", "0").equals("0")) {
            ((TextView) dialogView.findViewById(R.id.mode_baro_help_tv)).setText(getString(R.string.barometer_help_description_hpa));
        } else if (PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pressure_units_prefs", "0").equals("1")) {
            ((TextView) dialogView.findViewById(R.id.mode_baro_help_tv)).setText(getString(R.string.barometer_help_description_mbar));
        } else if (PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pressure_units_prefs", "0").equals("2")) {
            ((TextView) dialogView.findViewById(R.id.mode_baro_help_tv)).setText(getString(R.string.barometer_help_description_inhg));
        } else if (PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pressure_units_prefs", "0").equals("3")) {
            ((TextView) dialogView.findViewById(R.id.mode_baro_help_tv)).setText(getString(R.string.barometer_help_description_mmhg));
        }
        ((ImageView) dialogView.findViewById(R.id.ic_barometer_pressure_info)).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        ((TextView) dialogView.findViewById(R.id.help_barometer_barometer_sensor_tv)).setText(fromHtml(getString(R.string.info_dialog_barometer_1)));
        ((ImageView) dialogView.findViewById(R.id.ic_network_pressure_info)).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        ((TextView) dialogView.findViewById(R.id.help_barometer_barometer_network_tv)).setText(fromHtml(getString(R.string.info_dialog_barometer_2)));
        ((TextView) dialogView.findViewById(R.id.normalized_pressure)).setText(fromHtml(getString(R.string.normalized_pressure_info)));
    }

    private void showOnlineWeatherHelp() {
        dialogView.findViewById(R.id.mode_baro_online_weather).setVisibility(View.VISIBLE);
    }

    /**
     * Reveals the sea-level pressure toggle, whose box is checked only when the stored pressure
     * type is SEA_LEVEL; row taps are handled in onClick.
     */
    private void showBarometerSensorHelp() {
        dialogView.findViewById(R.id.mode_baro_sensor).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.normalized_enabled).setOnClickListener(this);
        TextView desc = (TextView) dialogView.findViewById(R.id.normalized_pressure_3);
        desc.setText(fromHtml(getString(R.string.normalized_pressure_info)));

        setCheckBoxChecked(R.id.normalized_enabled_checkbox, AppPreferences.getPressureType(dialogView.getContext()) == AltitudeMode.SEA_LEVEL);
    }

    @SuppressLint("SetTextI18n")
    private void showBarometerWeatherHelp() {
        // Joins two string resources with a space, which is why the lint warning about built text
        // is suppressed.
        dialogView.findViewById(R.id.mode_baro_weather).setVisibility(View.VISIBLE);
        ((TextView) dialogView.findViewById(R.id.mode_baro_weather_msg)).setText(getString(R.string.info_dialog_barometer_message) + " " + getString(R.string.info_dialog_network_message_local));
    }

    // mode comes from the "type" argument of the dialog
    private void showModeContent(){
        // Modes: 1 barometer, 2 altitude overview, 3 data, 4 status, 5 GPS, 6 sensor altitude, 7
        // network, 8 services, 9 sensor pressure, 10 weather, 11 online weather; any other value
        // reveals nothing. onResume calls this again, which re-reads preferences into an already
        // shown section.
        switch (mode) {
            case 5: {
                showGpsHelp();
                break;
            }
            case 6: {
                // Modes 6, 8 and 9 need a listening barometer; when it is not listening, a
                // no-sensor section is shown instead.
                if (BarometerSensor.getInstance(getContext()).isListening()) {
                    showSensorHelp();
                } else {
                    showNoSensorAltitudeHelp();
                }
                break;
            }
            case 7: {
                showNetworkHelp();
                break;
            }
            case 8: {
                if (BarometerSensor.getInstance(getContext()).isListening()) {
                    showServiceHelp();
                } else {
                    showNoSensorAltitudeHelp();
                }
                break;
            }
            case 1:{
                showBarometerHelp();
                break;
            }
            case 2: {
                showAltitudeHelp();
                break;
            }
            case 9: {
                if (BarometerSensor.getInstance(getContext()).isListening()) {
                    showBarometerSensorHelp();
                } else {
                    showNoSensorHelp();
                }
                break;
            }
            case 11: {
                showOnlineWeatherHelp();
                break;
            }
            case 10: {
                showBarometerWeatherHelp();
                break;
            }
            case 3: {
                showDataHelp();
                break;
            }
            case 4: {
                // Status help is a fixed section with no texts to fill.
                dialogView.findViewById(R.id.mode_baro_status_help_layout).setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Reveals the data legend. Unit labels follow preferences where 0 means metric or Celsius and
     * any other value means the imperial or Fahrenheit label; for example, speed_units 1 picks
     * mph.
     */
    private void showDataHelp() {
        ((ImageView) dialogView.findViewById(R.id.ic_barometer_pressure_info_data)).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        ((ImageView) dialogView.findViewById(R.id.ic_network_pressure_info_data)).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);


        dialogView.findViewById(R.id.mode_data_help_layout).setVisibility(View.VISIBLE);
        ((TextView) dialogView.findViewById(R.id.help_data_altitude_text)).setText(getString(R.string.data_help_altitude, getString(PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("distance_units", 0) == 0 ? R.string.mnpm : R.string.ftnpm)));
        ((TextView) dialogView.findViewById(R.id.help_data_outside_text)).setText(getString(R.string.data_help_temperature, getString(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("temperature_units_prefs", "0").equals("0") ? R.string.celsius : R.string.fahrenheit)));
        ((TextView) dialogView.findViewById(R.id.help_data_windspeed)).setText(getString(R.string.data_help_wind, getString(PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("speed_units", 0) == 0 ? R.string.km_h : R.string.mph)));
        ((TextView) dialogView.findViewById(R.id.help_data_visibility)).setText(getString(R.string.data_help_visibility, getString(PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("distance_units", 0) == 0 ? R.string.km : R.string.mi)));
        ((ImageView) dialogView.findViewById(R.id.ic_temperature)).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        ((ImageView) dialogView.findViewById(R.id.ic_wind_speed)).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        ((ImageView) dialogView.findViewById(R.id.ic_visibility)).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        ((ImageView) dialogView.findViewById(R.id.ic_humidity)).setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);

        ((TextView) dialogView.findViewById(R.id.help_barometer_barometer_sensor_tv_data)).setText(fromHtml(getString(R.string.info_dialog_barometer_1) +" "+ getString(R.string.info_dialog_network_message_local)));
        ((TextView) dialogView.findViewById(R.id.help_barometer_barometer_network_tv_data)).setText(fromHtml(getString(R.string.info_dialog_barometer_2)));

        ((TextView)  dialogView.findViewById(R.id.help_barometer_barometer_sensor_tv_data2)).setText(fromHtml(getString(R.string.normalized_pressure_info)));
    }

    /**
     * GPS altitude section: its box mirrors the stored GPS setting, and a row tap toggles it in
     * onClick with broadcast type 2.
     */
    private void showGpsHelp() {
        dialogView.findViewById(R.id.mode_gps_layout).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.gps_enabled).setOnClickListener(this);

        TextView messageTw = ((TextView) dialogView.findViewById(R.id.altitude_gps_msg));
        messageTw.setText(getString(R.string.altitude_gps_msg, getString(PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("distance_units", 0) == 1 ? R.string.ftnpm : R.string.mnpm)));

        setCheckBoxChecked(R.id.gps_enabled_checkbox, AppPreferences.isGpsAltitude(dialogView.getContext()));
    }

    /**
     * Network altitude section, which has two rows; both are toggled in onClick with broadcast
     * type 3.
     */
    private void showNetworkHelp() {
        dialogView.findViewById(R.id.mode_network_layout).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.network_enabled).setOnClickListener(this);
        dialogView.findViewById(R.id.network_network_enabled).setOnClickListener(this);

        TextView messageTw = ((TextView) dialogView.findViewById(R.id.altitude_network_msg));
        messageTw.setText(getString(R.string.altitude_network_msg, getString(PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("distance_units", 0) == 1 ? R.string.ftnpm : R.string.mnpm)));

        setCheckBoxChecked(R.id.network_enabled_checkbox, AppPreferences.isNetworkAltitude(dialogView.getContext()));

        // With the network off, the second box is forced unchecked whatever is stored; the stored
        // value shows only once the network is available.
        if (!LocationUtils.isNetworkEnabled(dialogView.getContext())) {
            setCheckBoxChecked(R.id.network_network_enabled_checkbox, false);
        } else {
            setCheckBoxChecked(R.id.network_network_enabled_checkbox, AppPreferences.isNetworkNetworkAltitude(dialogView.getContext()));
        }
    }

    /**
     * Shown for mode 9 when the barometer is not listening.
     */
    private void showNoSensorHelp() {
        dialogView.findViewById(R.id.mode_no_sensor).setVisibility(View.VISIBLE);
        TextView desc = (TextView) dialogView.findViewById(R.id.normalized_pressure_2);
        desc.setText(fromHtml(getString(R.string.normalized_pressure_info)));
    }

    /**
     * Shown for modes 6 and 8 without a listening barometer; it fills the same text view id as the
     * no-sensor pressure section.
     */
    private void showNoSensorAltitudeHelp() {
        dialogView.findViewById(R.id.mode_no_sensor_altitude).setVisibility(View.VISIBLE);
        TextView desc = (TextView) dialogView.findViewById(R.id.normalized_pressure_2);
        desc.setText(fromHtml(getString(R.string.normalized_pressure_info)));
    }

    /**
     * Barometer altitude section, broadcast type 1; the network box follows the same network-off
     * rule as the other sections.
     */
    private void showSensorHelp() {
        dialogView.findViewById(R.id.mode_sensor_layout).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.sensor_enabled).setOnClickListener(this);
        dialogView.findViewById(R.id.sensor_network_enabled).setOnClickListener(this);

        TextView messageTw = ((TextView) dialogView.findViewById(R.id.altitude_sensor_msg));
        messageTw.setText(getString(R.string.altitude_sensor_msg, getString(PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("distance_units", 0) == 1 ? R.string.ftnpm : R.string.mnpm)));

        setCheckBoxChecked(R.id.sensor_enabled_checkbox, AppPreferences.isSensorAltitude(dialogView.getContext()));

        if (!LocationUtils.isNetworkEnabled(dialogView.getContext())) {
            setCheckBoxChecked(R.id.sensor_network_enabled_checkbox, false);
        } else {
            setCheckBoxChecked(R.id.sensor_network_enabled_checkbox, AppPreferences.isSensorNetworkAltitude(dialogView.getContext()));
        }
    }

    /**
     * Services altitude section, broadcast type 0; the service row's state lives in the box with
     * id network_service_checkbox.
     */
    private void showServiceHelp() {
        dialogView.findViewById(R.id.mode_service_layout).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.service_enabled).setOnClickListener(this);
        dialogView.findViewById(R.id.network_service_enabled).setOnClickListener(this);

        TextView messageTw = ((TextView) dialogView.findViewById(R.id.altitude_service_msg));
        messageTw.setText(getString(R.string.altitude_service_msg, getString(PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("distance_units", 0) == 1 ? R.string.ftnpm : R.string.mnpm)));

        setCheckBoxChecked(R.id.network_service_checkbox, AppPreferences.isServicesAltitude(dialogView.getContext()));

        if (!LocationUtils.isNetworkEnabled(dialogView.getContext())) {
            setCheckBoxChecked(R.id.service_network_enabled_checkbox, false);
        } else {
            setCheckBoxChecked(R.id.service_network_enabled_checkbox, AppPreferences.isServicesNetworkAltitude(dialogView.getContext()));
        }
    }

    /**
     * Parses HTML into styled text. API 24 and later take a mode flag, for which legacy mode is
     * passed, while older releases have only the one-argument form.
     */
    public static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            result = Html.fromHtml(html);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Each toggle stores the box's new state, then broadcasts the matching source type: 0
        // services, 1 sensor, 2 GPS, 3 network.
        switch (v.getId()) {
            case R.id.gps_enabled: {
                AppPreferences.setGpsAltitude(dialogView.getContext(), toggleCheckBox(R.id.gps_enabled_checkbox));
                sendAltitudeTypeBroadcast(2);
                break;
            }
            case R.id.network_enabled: {
                AppPreferences.setNetworkAltitude(dialogView.getContext(), toggleCheckBox(R.id.network_enabled_checkbox));
                sendAltitudeTypeBroadcast(3);
                break;
            }
            case R.id.network_network_enabled: {
                // With the network off, nothing is toggled or stored; Wi-Fi settings open instead,
                // and the flag makes onResume refresh the section when the user returns.
                if (!LocationUtils.isNetworkEnabled(dialogView.getContext())) {
                    Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(settingsIntent);
                    pendingSettingsReturn = true;
                    break;
                }
                AppPreferences.setNetworkNetworkAltitude(dialogView.getContext(), toggleCheckBox(R.id.network_network_enabled_checkbox));
                sendAltitudeTypeBroadcast(3);
                break;
            }
            case R.id.sensor_enabled: {
                AppPreferences.setSensorAltitude(dialogView.getContext(), toggleCheckBox(R.id.sensor_enabled_checkbox));
                sendAltitudeTypeBroadcast(1);
                break;
            }
            case R.id.sensor_network_enabled: {
                // Same network-off detour as the network row; the box stays as it was until the
                // user comes back.
                if (!LocationUtils.isNetworkEnabled(dialogView.getContext())) {
                    Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(settingsIntent);
                    pendingSettingsReturn = true;
                    break;
                }
                AppPreferences.setSensorNetworkAltitude(dialogView.getContext(), toggleCheckBox(R.id.sensor_network_enabled_checkbox));
                sendAltitudeTypeBroadcast(1);
                break;
            }
            case R.id.service_enabled: {
                AppPreferences.setServicesAltitude(dialogView.getContext(), toggleCheckBox(R.id.network_service_checkbox));
                sendAltitudeTypeBroadcast(0);
                break;
            }
            case R.id.network_service_enabled: {
                // Same detour for the services network row.
                if (!LocationUtils.isNetworkEnabled(dialogView.getContext())) {
                    Intent settingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(settingsIntent);
                    pendingSettingsReturn = true;
                    break;
                }
                AppPreferences.setServicesNetworkAltitude(dialogView.getContext(), toggleCheckBox(R.id.service_network_enabled_checkbox));
                sendAltitudeTypeBroadcast(0);
                break;
            }
            case R.id.normalized_enabled: {
                boolean isNormalized = toggleCheckBox(R.id.normalized_enabled_checkbox);

                // Checked means sea-level pressure and unchecked means station pressure; no
                // broadcast is sent for this setting.
                AppPreferences.setPressureType(dialogView.getContext(), isNormalized ? AltitudeMode.SEA_LEVEL : AltitudeMode.STATION);
                break;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // getArguments() must be non-null; a bundle without "type" yields 0, which reveals no
        // section.
        mode = getArguments().getInt("type");
        // Inflated with a null parent because the AlertDialog supplies the container.
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_help, null);
        // Must run after mode and dialogView are set, since every helper reads them.
        showModeContent();
        builder.setView(dialogView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // The listener receives the mode so the caller knows which help page
                            // was closed.
                            listener.onHelpDismissed(mode);
                        }
                        dismiss();
                    }
                });
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only after a trip to Wi-Fi settings. It re-reads network state into the checkboxes,
        // then broadcasts all four source types because any of them may depend on the network
        // change.
        if (pendingSettingsReturn) {
            showModeContent();
            pendingSettingsReturn = false;
            sendAltitudeTypeBroadcast(0);
            sendAltitudeTypeBroadcast(1);
            sendAltitudeTypeBroadcast(2);
            sendAltitudeTypeBroadcast(3);
        }
    }

}
