/*
 * Connects the shared BarometerSensor, stored preferences and a weakly held BarometerView. Sensor
 * callbacks arrive through the BarometerListener methods and become view calls. Each of those
 * calls is skipped once the view is gone or reports itself detached. Displayed pressure is re-read
 * from the sensor for a source and altitude mode, and a stored calibration offset is added only
 * for the on-device sensor. Calibration stores the current station pressure and time per source.
 * History is read from the altimeter database on an AsyncTask and handed back through
 * onHistoryLoaded.
 */
package app.barometer.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import pressure.AltitudeMode;
import pressure.PressureSource;
import model.SensorStatus;

import com.dranotia.barometersensor.R;

import app.data.BarometerSensor;
import app.data.DataAccess;
import app.altimeter.AltimeterDatabase;
import app.help.HelpDialogFragment;
import listeners.HelpDismissListener;
import common.LocationUtils;
import app.model.Measurement;
import app.model.WeightedSample;
import app.barometer.AppPreferences;
import app.barometer.PressureFormatter;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public class BarometerPresenter  implements BarometerListener, HelpDismissListener {

    /**
     * Held weakly so the presenter does not keep the screen reachable; every access goes through
     * getView and may see null.
     */
    private final WeakReference<BarometerView> viewRef;
    private final BarometerSensor barometerSensor;
    private final String TAG = "BarometerPresenter";
    /**
     * Current pressure source, loaded from preferences at construction and changed by setSource;
     * calibration, reset and current-pressure reads use it.
     */
    private PressureSource source;

    /**
     * Registers on the shared sensor instance, so its listener callbacks reach this presenter.
     */
    public BarometerPresenter(BarometerView view, Context context) {

        this.viewRef = new WeakReference<>(view);
        barometerSensor = BarometerSensor.getInstance(context);
        source = AppPreferences.getPressureSource(context);
        barometerSensor.setListener(this);
    }

    private BarometerView getView() {
        return viewRef.get();
    }

    public boolean isLocationEnabled(Context aContext) {
        return LocationUtils.isLocationEnabled(aContext);
    }

    public void showHelpDialog() {
        try {
            Bundle args = new Bundle();
            args.putInt("type", 1);
            HelpDialogFragment helpDialog = new HelpDialogFragment();
            helpDialog.setArguments(args);
            // A context that is not an AppCompatActivity throws ClassCastException here, which the
            // catch below swallows; a null context skips the dialog.
            FragmentActivity activity = (AppCompatActivity) getContext();
            if (null != activity) {
                helpDialog.show(activity.getSupportFragmentManager(), "HelpDialog");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void showHelpDialogOfType(int type) {
        try {
            Bundle args = new Bundle();
            args.putInt("type", type);
            // Unlike showHelpDialog, the fragment is built with this presenter as its constructor
            // argument.
            HelpDialogFragment helpDialog = new HelpDialogFragment(this);
            helpDialog.setArguments(args);
            FragmentActivity activity = (AppCompatActivity) getContext();
            if (null != activity) {
                helpDialog.show(activity.getSupportFragmentManager(),
                        "HelpDialog");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendMessageToView(String message) {
        if (isViewAttached()) {
            getView().showMessage(message);
        }
    }

    /**
     * The value argument is only logged; the number shown is re-read through getCalibratedPressure
     * so the sensor calibration offset is applied.
     */
    private void presentPressure(PressureSource source, AltitudeMode mode, double value) {
        Log.d(TAG, "presentPressureValue: " + value);
        if(isViewAttached()) {
           getView().showPressure(source, mode, getCalibratedPressure(source, mode));
        }
    }

    /**
     * True only when the view reference is still alive and the view itself reports being attached.
     */
    private boolean isViewAttached() {
        return getView() != null && getView().isViewAttached();
    }

    private Context getContext() {
        return getView() != null ? getView().getViewContext() : null ;
    }

    /**
     * For the Sensor source, adds the float "calibration_preference" offset (default 0) to the
     * sensor reading, e.g. 1000.0 + 2.5 = 1002.5; other sources return the sensor value unchanged.
     */
    private double getCalibratedPressure(PressureSource source, AltitudeMode mode) {
        if (PressureSource.Sensor == source) {
            float correction = 0F;
            try {
                // If the preference read throws NullPointerException, the correction stays 0 and
                // the uncorrected value is returned.
                correction = PreferenceManager.getDefaultSharedPreferences(getContext()).getFloat("calibration_preference", 0.0F);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            return barometerSensor.getValue(source, mode) + correction;
        } else {
            return barometerSensor.getValue(source, mode);
        }
    }

    void disableSource(PressureSource source) {
        if(isViewAttached()) {
            getView().setSourceEnabled(source, false);
        }
    }

    /**
     * The field always changes, but saveSource persists and shows it only while a view is
     * attached.
     */
    public void setSource(PressureSource source) {
        this.source = source;
        saveSource(source);
    }

    /**
     * Re-applies the current source so it is saved and shown again, starts an asynchronous history
     * load, then pushes the DataAccess message to the view.
     */
    public void refresh()  {
        setSource(this.source);
        loadHistory();
        String message = DataAccess.getInstance().getMessage();
        onMessage(message);
    }

    void presentCalibratedPressure(double calibratedPressure, long timestamp) {
        Log.d(TAG, "presentCalibratedPressure: " + calibratedPressure);
        if(isViewAttached()) {
            getView().showCalibratedPressure(calibratedPressure, timestamp);
        }
    }

    void presentHistory(AppPreferences.ChartType type, LinkedList<WeightedSample> historySamples) {
        if(isViewAttached()) {
            getView().showHistory(type, historySamples);
        }
    }

    void presentSourceStatus(PressureSource source, SensorStatus status) {
        if(isViewAttached()) {
            getView().showSourceStatus(source, status);
        }
    }

    /**
     * With no attached view, neither the preference write nor the view update happens.
     */
    void saveSource(PressureSource source) {
        if(isViewAttached()) {
            AppPreferences.setPressureSource(getContext(), source);
            getView().showSource(source);
        }
    }

    public void showAddressInfo() {
         new AlertDialog.Builder(getContext())
                 .setTitle(getContext().getString(R.string.address_info_dialog_title))
                 .setMessage(getContext().getString(R.string.address_info_dialog_message))
                 .setPositiveButton(R.string.ok, null)
                 .show();
    }

    public void showAboutDialog() {
        Bundle args = new Bundle();
        args.putInt("type", 4);
        HelpDialogFragment helpDialog = new HelpDialogFragment();
        helpDialog.setArguments(args);
        FragmentActivity activity = (AppCompatActivity) getContext();
        if (null != activity) {
            helpDialog.show(activity.getSupportFragmentManager(),
                    "HelpDialog");
        }
    }

    /**
     * Offers to store the current station-mode pressure as the calibration point for the current
     * source.
     */
    public void showResetDialog() {
        // A calibrated station pressure of -998 or below counts as no usable reading, and a toast
        // is shown instead of the dialog.
        if (getCalibratedPressure(source, AltitudeMode.STATION) > -998) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            // If the view reports it cannot reset, nothing is shown.
            if (getView().canReset()) {
                builder.setTitle(getContext().getString(R.string.do_you_want_reset_title))
                        .setMessage(getContext().getString(R.string.do_you_want_reset))
                        .setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                              int id) {
                              // Confirming stores the calibration; cancelling does nothing.
                              saveCalibration();
                            }
                        }).setNegativeButton(getContext().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                              int id) {

                            }
                        }).show();
            }
        } else {
            Toast.makeText( getContext(),R.string.info_dot_orange, Toast.LENGTH_LONG).show();
        }
    }

    void enableSource(PressureSource source) {
        if(isViewAttached()) {
            getView().setSourceEnabled(source, true);
        }
    }

    /**
     * Entry point for LoadHistoryTask once loading finishes on the main thread; samples may be
     * null.
     */
    public void onHistoryLoaded(AppPreferences.ChartType type, LinkedList<WeightedSample> historySamples) {
        presentHistory(type, historySamples);
    }

    @Override
    public void onMessage(String message) {
        sendMessageToView(message);
    }

    @Override
    public void onPressureChanged(PressureSource source, AltitudeMode mode, double value) {
        if (source == PressureSource.Sensor) {
            Log.d(TAG, "onPressureChanged: " + value);
        }
        presentPressure(source, mode, value);
    }

    @Override
    public void onNetworkStatusChanged(SensorStatus oldStatus, SensorStatus newStatus) {
        if (oldStatus == SensorStatus.AVAILABLE && newStatus == SensorStatus.AVAILABLE) {
            presentSourceStatus(PressureSource.Network, SensorStatus.AVAILABLE);
            disableSource(PressureSource.Network);
        } else if (oldStatus == SensorStatus.CONNECTING && newStatus == SensorStatus.CONNECTING || oldStatus == SensorStatus.CONNECTING && newStatus == SensorStatus.AVAILABLE || oldStatus == SensorStatus.AVAILABLE && newStatus == SensorStatus.CONNECTING) {
            presentSourceStatus(PressureSource.Network, SensorStatus.CONNECTING);
            disableSource(PressureSource.Network);

        } else if (oldStatus != SensorStatus.NOT_AVAILABLE && newStatus != SensorStatus.NOT_AVAILABLE) {
            presentSourceStatus(PressureSource.Network, SensorStatus.NOT_AVAILABLE);
            enableSource(PressureSource.Network);
        } else {
            presentSourceStatus(PressureSource.Network, SensorStatus.NOT_AVAILABLE);
            enableSource(PressureSource.Network);
        }
    }

    @Override
    public void onHistoryRequested() {
        loadHistory();
    }

    @Override
    public void onSensorStatusChanged(SensorStatus oldStatus, SensorStatus newStatus) {
        if (! BarometerSensor.getInstance(getContext()).isListening()) {
            presentSourceStatus(PressureSource.Sensor, SensorStatus.NOT_AVAILABLE);
        } else {
            if (oldStatus == SensorStatus.AVAILABLE && newStatus == SensorStatus.AVAILABLE) {
                presentSourceStatus(PressureSource.Sensor, SensorStatus.AVAILABLE);
            } else if (oldStatus != SensorStatus.AVAILABLE && newStatus == SensorStatus.AVAILABLE) {
                presentSourceStatus(PressureSource.Sensor, SensorStatus.CONNECTING);

            } else if (oldStatus != SensorStatus.NOT_AVAILABLE && newStatus != SensorStatus.NOT_AVAILABLE) {
                presentSourceStatus(PressureSource.Sensor, SensorStatus.CONNECTING);
            } else {
                presentSourceStatus(PressureSource.Sensor, SensorStatus.CONNECTING);
            }
        }
    }

    @Override
    public void onHelpDismissed(int helpType) {
        switch (helpType) {
            case 9:
                viewRef.get().refreshView();
        }
    }

    /**
     * Truncates the calibration value to one decimal toward zero before subtracting it from the
     * current pressure. For example, 1013.27 becomes 10132.7, then 10132, then 1013.2. A current
     * value of 1015.0 then gives about 1.8.
     */
    public double getPressureDifference(double calibrationValue) {
        double actualPressure = getPressureForSource(source);
        // Because of the int cast, negative values also truncate toward zero: -5.67 becomes -5.6.
        return actualPressure - ((float) ((int) (calibrationValue * 10)) / 10);
    }

    /**
     * Chooses a reference and factor from the "pressure_units_prefs" string: "2" uses 29.9 and
     * 57.6, "3" uses 760 and 2.4, and anything else uses 1013 and 2.8125. It returns
     * (calibrationValue − reference) × factor.
     */
    public float convertPressureUnits(double calibrationValue) {
        try {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            String units = preferences.getString("pressure_units_prefs", "0");
            double conversionFactor;
            double unitsValue;

            switch (units) {
                case "2":
                    unitsValue = 29.9 - calibrationValue;
                    conversionFactor = 57.6;
                    break;
                case "3":
                    unitsValue = 760 - calibrationValue;
                    conversionFactor = 2.4;
                    break;
                default:
                    unitsValue = 1013 - calibrationValue;
                    conversionFactor = 2.8125;
                    break;
            }

            // Default units with 1020 give (1013 − 1020) × 2.8125 = −19.6875, negated to 19.6875.
            float units_diff = (float) (unitsValue * conversionFactor);
            return (units_diff) * -1;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return 0.0f;
        }
    }

    /**
     * The stored pressure is always taken in STATION mode and stamped with the same time that is
     * shown.
     */
    public void saveCalibration() {
        long now = System.currentTimeMillis();
        double calibratedPressure = getCalibratedPressure(source, AltitudeMode.STATION);
        AppPreferences.setCalibratedPressure(getContext(),source, calibratedPressure);
        AppPreferences.setCalibratedPressureTime(getContext(), source, now);
        // The view gets the pressure in the preferred mode, so in sea-level mode the shown value
        // can differ from the stored station value.
        presentCalibratedPressure(getPressureForSource(source), now);
    }

    public SpannableStringBuilder formatPressureText(Double pressureValue) {
        return PressureFormatter.formatStyled(pressureValue, getContext());
    }

    /**
     * Rounds to one decimal through PressureFormatter's text, then parses it back; if parsing
     * fails, the input is returned unchanged.
     */
    public double roundPressure(double calibrationValue) {
        String text = PressureFormatter.formatNumber(calibrationValue, 1).toString();
        try {
            // Turns a comma decimal separator into a dot and removes spaces so Float.parseFloat
            // accepts it, e.g. "1 013,3" becomes "1013.3".
            String replace = text.replace(",", ".").replace(" ", "");
            calibrationValue = Float.parseFloat(replace);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return calibrationValue;
    }

    public double getNetworkPressure() {
        return AppPreferences.getCalibratedPressure(PressureSource.Network, getContext());
    }

    public long getNetworkTimestamp() {
        return AppPreferences.getCalibratedPressureTime(PressureSource.Network, getContext());
    }

    /**
     * Returns the stored sensor calibration pressure, converted by the sensor to sea level when
     * that is the preferred mode.
     */
    public double getSensorPressure() {
        double value;
        if (AppPreferences.getPressureType(getContext()) == AltitudeMode.SEA_LEVEL) {
            // The stored double is narrowed to float before conversion.
            value = BarometerSensor.getInstance(getContext()).getSeaLevelPressure((float) AppPreferences.getCalibratedPressure(PressureSource.Sensor, getContext()));

        } else {
            value = AppPreferences.getCalibratedPressure(PressureSource.Sensor, getContext());
        }

        return value;
    }

    public long getSensorTimestamp() {
        return AppPreferences.getCalibratedPressureTime(PressureSource.Sensor, getContext());
    }

    /**
     * Uses the presenter's current source; getPressureForSource takes any source. Both use the
     * preferred altitude mode.
     */
    public double getCurrentPressure() {
        return getCalibratedPressure(getSource(), getPressureMode());

    }

    public double getPressureForSource(PressureSource source) {
        return getCalibratedPressure(source, getPressureMode());
    }

    /**
     * Each call creates a new task, since an AsyncTask instance runs only once; overlapping loads
     * are handled by the task's static flag.
     */
    public void loadHistory() {
        LoadHistoryTask task = new LoadHistoryTask(this);
        task.execute();
    }

    public SpannableStringBuilder formatDateTime(long dateTime) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Short date and short time in the default locale.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        ssb.append(format.format(new Date(dateTime)));
        return ssb;
    }

    public SpannableStringBuilder formatDisplayValue(double currentPressure) {
        return PressureFormatter.formatDisplay(currentPressure, getContext());
    }

    public AltitudeMode getPressureMode() {
        return AppPreferences.getPressureType(getContext());
    }

    public PressureSource getSource() {
        return this.source;
    }

    /**
     * Reads stored measurements in the background and turns them into weighted samples for the
     * chart.
     */
    private static class LoadHistoryTask extends AsyncTask<Void, Void, LinkedList<WeightedSample>> {

        /**
         * Static, so it is shared by all tasks. It is set and cleared on the background thread.
         */
        private static boolean isLoading;
        /**
         * Weak, so a pending task does not keep the presenter reachable.
         */
        private final WeakReference<BarometerPresenter> presenterRef;

        LoadHistoryTask(BarometerPresenter presenter) {
            this.presenterRef = new WeakReference<>(presenter);
        }

        /**
         * Returns null when another load is in progress, when the presenter or its context is
         * gone, or when loading throws; that null is still delivered to onHistoryLoaded.
         */
        @Override
        protected LinkedList<WeightedSample> doInBackground(Void... params) {
            LinkedList<WeightedSample> historySamples = null;

            if (!isLoading && presenterRef.get() != null && presenterRef.get().getContext() != null) {
                isLoading = true;
                try {

                    AltimeterDatabase db = new AltimeterDatabase(presenterRef.get().getContext());
                    ArrayList<Measurement> readings = db.loadReadings();

                    Context context = this.presenterRef.get().getContext();
                    AppPreferences.ChartType displayType = AppPreferences.getChartType(context);
                    PressureSource pressureSource = AppPreferences.getPressureSource(context);
                    // Network history is always sampled at sea level; the Sensor source follows
                    // the preferred mode.
                    AltitudeMode pressureMode = (pressureSource == PressureSource.Network)? AltitudeMode.SEA_LEVEL : AppPreferences.getPressureType(context);

                    historySamples = WeightedSample.collectWeighted(displayType, pressureSource, pressureMode, readings);
                } catch (Exception e) {
                    e.printStackTrace();
                    historySamples = null;
                } finally {
                    // Clearing the flag in finally lets later loads run even after an exception.
                    isLoading = false;
                }
            }
            return historySamples;
        }

        @Override
        protected void onPostExecute(LinkedList<WeightedSample> historySamples) {
            super.onPostExecute(historySamples);
            if (presenterRef.get() == null || presenterRef.get().getContext() == null) return;
            // The chart type is read again here, not carried over from the one used for sampling.
            presenterRef.get().onHistoryLoaded(AppPreferences.getChartType(presenterRef.get().getContext()), historySamples);
        }
    }
}
