/*
 * Edits the offset of a CalibrationPreference. When the dialog view is bound, its edit field is
 * filled from the preference's current value. On a positive close the text is parsed and written
 * back, but only if the preference's change listener accepts it.
 */
package app.help;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceDialogFragmentCompat;

import com.dranotia.barometer.dialogs.CalibrationPreference;
import com.dranotia.barometersensor.R;

/**
 * Dialog of CalibrationPreference: edits the calibration offset and stores it on OK.
 */
public class CalibrationDialog extends PreferenceDialogFragmentCompat {
    private EditText valueEdit;

    /**
     * The key goes under ARG_KEY, which the base dialog fragment uses to find the preference that
     * getPreference returns.
     */
    public static CalibrationDialog newInstance(String key) {
        CalibrationDialog dialog = new CalibrationDialog();
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        valueEdit = view.findViewById(R.id.calibration_value_edit);
        valueEdit.setText(String.valueOf(((CalibrationPreference) getPreference()).getCalibrationValue()));
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) return;
        try {
            // The text is trimmed and a comma becomes a point, so "1,5" parses as 1.5; text that
            // still isn't a number ends in the catch and nothing is stored.
            float value = Float.parseFloat(valueEdit.getText().toString().trim().replace(',', '.'));
            CalibrationPreference preference = (CalibrationPreference) getPreference();
            if (preference.callChangeListener(value)) preference.setCalibrationValue(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
}
