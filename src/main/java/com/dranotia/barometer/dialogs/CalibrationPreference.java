/*
 * A dialog preference that holds one float calibration value, shows a fixed custom layout as its
 * dialog, and writes the value to persistent storage each time it is set.
 */
package com.dranotia.barometer.dialogs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.dranotia.barometersensor.R;

public class CalibrationPreference extends DialogPreference {
    private int dialogLayoutResId = R.layout.dialog_custom_calibration;
    private float calibrationValue;

    public CalibrationPreference(Context context) {
        this(context, null);
    }

    public CalibrationPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalibrationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // The style attribute is passed on as the default style resource as well.
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public CalibrationPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int getDialogLayoutResource() {
        // The field is fixed at dialog_custom_calibration and never reassigned, so this is always
        // that layout.
        return dialogLayoutResId;
    }

    public float getCalibrationValue() {
        return calibrationValue;
    }

    public void setCalibrationValue(float value) {
        this.calibrationValue = value;
        // The field and stored value are set together so getCalibrationValue matches what is
        // persisted.
        persistFloat(value);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        // A default attribute without a readable value yields 0.0f.
        return array.getFloat(index, 0.0f);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

        // When restoring, the stored float is read with the current field (0.0f at first) as
        // fallback; otherwise the XML default is used. Either way the value is persisted again, so
        // a default of 1.5 is stored on first use.
        setCalibrationValue(restoreValue ? getPersistedFloat(calibrationValue) : (float) defaultValue);

    }


}
