/*
 * Hosts the settings screen: it loads its layout, sets up a toolbar whose back arrow triggers back
 * navigation, and puts a settings fragment into a container. It also builds a reusable dialog that
 * cannot be cancelled and has a checkbox. That dialog sends the user to the app's system details
 * page after notification permission is denied, and the checkbox stops further prompts. The
 * keep-screen-on flag follows the "keep_screen_on" preference on resume and is cleared on pause. A
 * receiver registered in onCreate and unregistered in onDestroy finishes the activity when the
 * close action arrives.
 */
package com.dranotia.barometer.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.base.BaseActivity;
import com.dranotia.barometersensor.R;
import dialogs.DialogHelper;
import app.barometer.AppPreferences;
import app.settings.SettingsFragment;

public class SettingsActivity extends BaseActivity {
    private SettingsFragment settingsFragment;

    private Toolbar toolbar;
    /**
     * Action the close receiver filters on, and checks again in onReceive before finishing.
     */
    private final String closeAction = "com.examobile.barometersensor.CLOSE_ACTIVITY";

    private void setupViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.settings));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        settingsFragment = SettingsFragment.newInstance(null);
        // Because this is a replace, a fragment already in the container, such as one restored
        // after recreation, is swapped out rather than stacked; the "Settings" tag lets it be
        // looked up later.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings_container, settingsFragment, "Settings")
                .commit();
    }

    /*
     * CHECKBOX DIALOG
     */
    public AlertDialog createCheckboxDialog(Context context, String message, String positiveButton, String negativeButton, DialogHelper.CheckboxDialogListener listener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.dialog_info_with_checkbox, null);
        TextView dialogInfoTextView = dialogLayout.findViewById(R.id.dialog_info_tv);
        AppCompatCheckBox dialogCheckbox = dialogLayout.findViewById(R.id.dialog_info_checkbox);

        // Both buttons share this listener, so the button is told apart by which, and the checkbox
        // is read at click time rather than when the dialog is built.
        DialogInterface.OnClickListener dialogListener = (dialog,  which) -> onCheckboxDialogClick(listener, dialogCheckbox, dialog, which);

        dialogInfoTextView.setText(message);
        // The dialog ignores back presses and outside taps, so it closes through a button and the
        // listener gets the click.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setView(dialogLayout);

        // A null label leaves that button out of the dialog.
        if (positiveButton != null) {
            dialogBuilder.setPositiveButton(positiveButton, dialogListener);
        }
        if (negativeButton != null) {
            dialogBuilder.setNegativeButton(negativeButton, dialogListener);
        }

        // Returned without being shown, so the caller must call show().
        return dialogBuilder.create();
    }

    private static void onCheckboxDialogClick(DialogHelper.CheckboxDialogListener listener, AppCompatCheckBox dialogCheckbox, DialogInterface dialog, int which) {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE, and isChecked is the
        // checkbox state at the moment of the click.
        listener.onButtonClick(which, dialogCheckbox.isChecked());
    }

    /*
     * KEEP SCREEN ON
     */

    public void addKeepScreenOnFlag() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void clearKeepScreenOnFlag() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /*
     * NOTIFICATION PERMISSION
     */
    public void showNotificationPermissionDialog() {
        // Once the user has ticked the checkbox on an earlier prompt, this preference is false and
        // no dialog appears.
        if (AppPreferences.isShowNotificationPermissionRequest(this)) {
            createCheckboxDialog(
                    this,
                    getString(R.string.app_requires_notification),
                    getString(R.string.settings),
                    getString(R.string.cancel),
                    new DialogHelper.CheckboxDialogListener() {
                        @Override
                        public void onButtonClick(int which, boolean isChecked) {
                            // Only the positive button opens system settings; the negative button
                            // just closes the dialog.
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The package: URI points the details screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                // These flags open settings in a new task that is kept out of
                                // history and recents.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(intent);
                            }
                            // This runs after either button, so ticking the box and pressing
                            // either one stops future prompts.
                            if (isChecked) {
                                AppPreferences.setShowNotificationPermissionRequest(SettingsActivity.this, false);
                            }
                        }
                    }
            ).show();
        }
    }

    /*
     * LIFECYCLE
     * */



    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle bundle) {
        // The base activity performs its own initialisation in place of onCreate
        super.initActivityWithFeatures(
                bundle,
                885,
                0,
                0);
        setContentView(R.layout.activity_settings);
        this.setupViews();
        // Not exported, so broadcasts from other apps cannot close this screen.
        ContextCompat.registerReceiver(this, closeReceiver, new IntentFilter(closeAction), ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver is not registered; the catch only logs it
            // so destruction goes on.
            unregisterReceiver(closeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume, so the screen stays on only while this activity is in the
        // foreground.
        this.clearKeepScreenOnFlag();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only results for request code 3464 are handled, and only a denied first result brings
        // the prompt back; an empty result array, as after an interrupted request, does nothing.
        if (requestCode == 3464) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                if (AppPreferences.isShowNotificationPermissionRequest(this)) {
                    this.showNotificationPermissionDialog();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the key has never been stored, it reads as false and the flag is left alone.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keep_screen_on", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

    }

    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(closeAction)) {
                finish();
            }
        }
    };
}
