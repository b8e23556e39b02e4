/*
 * Builds a non-cancelable AlertDialog that points the user to battery and power-saving settings,
 * showing only rows whose system screen can be opened on this device. Before createDialog, a
 * caller may pass a Bundle through setState; its two flags decide whether a checkbox is shown and
 * which preference it writes. A dismiss listener can also be passed through setOnDismissListener.
 * Tapped rows dim to half opacity and launch their settings screen, and a vendor-specific startup
 * screen falls back to a web help page.
 */
package app.help;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.dranotia.barometersensor.R;

import app.barometer.BatteryOptimizationHelper;

import common.LocationUtils;

public class PowerSaverDialog implements DialogInterface.OnDismissListener {
    /**
     * The first two are preference keys written by the checkbox; the two ending in CHECKBOX_KEY
     * are keys read from the state Bundle.
     */
    public static String DONT_SHOW_AGAIN_KEY = "PowerSaverDialog_DontShowAgain";
    public static String HIDE_WARNING_KEY = "PowerSaverDialog_HideWarning";
    public static String DONT_SHOW_CHECKBOX_KEY = "DontShowCheckbox";
    public static String HIDE_WARNING_CHECKBOX_KEY = "HideWarningChbx";

    /**
     * Set by createDialog; both getters return it, so they give null before that call.
     */
    private Activity activity;
    private Activity getActivity() {return activity; }
    private Context getContext(){ return activity;}

    private DialogInterface.OnDismissListener dismissListener;

    private boolean dontShowAgain = false;
    private boolean hideWarning = false;

    /**
     * Defaults to an empty Bundle, in which case both flags read false and the checkbox is hidden.
     */
    private Bundle state = new Bundle();

    public Dialog createDialog(Activity activity){
        this.activity = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Flags are read once here, so calling setState after createDialog does not affect the
        // dialog already built.
        this.dontShowAgain = getState().getBoolean(DONT_SHOW_CHECKBOX_KEY, false);
        this.hideWarning = getState().getBoolean(HIDE_WARNING_CHECKBOX_KEY, false);

        final View view = getActivity().getLayoutInflater().inflate(R.layout.power_save_dialog_layout, null);

        builder.setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // Back press and outside touches do not close the dialog; only OK dismisses it.
        builder.setCancelable(false);
        builder.setOnDismissListener(this);

        final LinearLayout batteryOptimizationLayout = (LinearLayout) view.findViewById(R.id.battery_optimization_settings);
        final LinearLayout batterySaverLayout = (LinearLayout) view.findViewById(R.id.batttery_saver_setting);
        final LinearLayout huaweiOpenLayout = (LinearLayout) view.findViewById(R.id.huwawei_open_custom_settings);
        final LinearLayout huaweiAppLaunchLayout = (LinearLayout) view.findViewById(R.id.huwawei_applaunch_custom_settings);

        // The battery saver row is visible only while power-save mode is on.
        if (!BatteryOptimizationHelper.isPowerSaveMode(activity)){
            batterySaverLayout.setVisibility(View.GONE);
        } else {
            batterySaverLayout.setVisibility(View.VISIBLE);
        }

        // The vendor startup row appears when its intent resolves; if launching it throws
        // SecurityException, the help page opens in a browser instead.
        if (BatteryOptimizationHelper.isIntentResolvable(getContext(), BatteryOptimizationHelper.huaweiStartupIntent)){
            huaweiAppLaunchLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    huaweiAppLaunchLayout.setAlpha(0.5f);
                    try {
                        BatteryOptimizationHelper.startActivityIfResolvable(getContext(), BatteryOptimizationHelper.huaweiStartupIntent);
                    } catch (SecurityException ex){
                        PowerSaverDialog.this.activity.startActivity(new Intent(
                                Intent.ACTION_VIEW, Uri.parse("https://helpdesk.example/help_huawei_1/")));
                    }
                }
            });
            huaweiAppLaunchLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.huwawei_applaunch_settings_text).setVisibility(View.VISIBLE);
        } else if (Build.MANUFACTURER.toLowerCase().contains("huawei")){
            huaweiAppLaunchLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    huaweiAppLaunchLayout.setAlpha(0.5f);
                    PowerSaverDialog.this.activity.startActivity(new Intent(
                            Intent.ACTION_VIEW, Uri.parse("https://helpdesk.example/help_huawei_1/")));

                }
            });
            huaweiAppLaunchLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.huwawei_applaunch_settings_text).setVisibility(View.VISIBLE);
        }

        // The vendor protection row is shown only when its intent resolves.
        if (BatteryOptimizationHelper.isIntentResolvable(getContext(), BatteryOptimizationHelper.huaweiProtectIntent)){
            huaweiOpenLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    huaweiOpenLayout.setAlpha(0.5f);
                    BatteryOptimizationHelper.startActivityIfResolvable(getContext(), BatteryOptimizationHelper.huaweiProtectIntent);
                }
            });
            huaweiOpenLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.huwawei_open_custom_settings).setVisibility(View.VISIBLE);
        }

        // The open indicator follows whether the battery saver settings screen exists; the row's
        // own visibility was set above.
        if (BatteryOptimizationHelper.isBatterySaverSettingAvailable(getContext())) {
            batterySaverLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    batterySaverLayout.setAlpha(0.5f);
                    BatteryOptimizationHelper.openBatterySaverSettings(getContext());
                }
            });
            view.findViewById(R.id.battery_open).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.battery_open).setVisibility(View.GONE);
        }

        // The row is shown when the optimization setting exists, then hidden again if the app
        // already ignores optimizations; its text label stays visible.
        if (BatteryOptimizationHelper.isBatteryOptimizationSettingAvailable(getContext())) {
            batteryOptimizationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    batteryOptimizationLayout.setAlpha(0.5f);
                    BatteryOptimizationHelper.requestIgnoreBatteryOptimizations(getContext());
                }
            });
            batteryOptimizationLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.battery_optimization_settings_text).setVisibility(View.VISIBLE);
            if (BatteryOptimizationHelper.isIgnoringBatteryOptimizations(getContext())){
                view.findViewById(R.id.battery_optimization_settings).setVisibility(View.GONE);
            }
        }

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);

        // hideWarning wins over dontShowAgain for both the label and the key; for example, both
        // flags true writes HIDE_WARNING_KEY.
        if (dontShowAgain || hideWarning) {
            if (hideWarning) checkBox.setText(R.string.hide_warning);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @SuppressLint("ApplySharedPref")
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    String key = PowerSaverDialog.this.hideWarning ? HIDE_WARNING_KEY : DONT_SHOW_AGAIN_KEY;
                    // commit writes synchronously, which is why the ApplySharedPref lint warning
                    // is suppressed.
                    LocationUtils.getPrefs(PowerSaverDialog.this.getActivity()).
                            edit().
                            putBoolean(key, isChecked).commit();
                }
            });
        } else {
            checkBox.setVisibility(View.GONE);
        }

        // In power-save mode the checkbox is hidden even if a flag asked for it, and the saver row
        // is forced visible.
        if(BatteryOptimizationHelper.isPowerSaveMode(activity)){
            checkBox.setVisibility(View.GONE);
            view.findViewById(R.id.batttery_saver_setting).setVisibility(View.VISIBLE);
        }

        // Replaces the listener set earlier, so the dismissListener held at this moment receives
        // dismiss events; setOnDismissListener must be called before createDialog.
        builder.setOnDismissListener(dismissListener);
        return builder.create();
    }

    public Bundle getState() {
        return state;
    }
    public void setState(Bundle state) {
        this.state = state;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener){
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Forwards to the caller's listener only when one was set.
        if (dismissListener != null){
            dismissListener.onDismiss(dialog);
        }

    }
}
