/*
 * Declares what the presenter can ask the screen to do: show pressure, source, source status,
 * calibration result, history and messages; enable or disable a source; refresh; and answer
 * whether a reset may be offered.
 */
package app.barometer.presenter;

import java.util.LinkedList;

import base.BaseView;
import app.model.WeightedSample;
import pressure.AltitudeMode;
import pressure.PressureSource;
import model.SensorStatus;
import app.barometer.AppPreferences;

/**
 * Passive screen driven by BarometerPresenter, which checks isViewAttached before most of these calls.
 */
public interface BarometerView extends BaseView<BarometerPresenter> {

    void showMessage(String message);

    void showPressure(PressureSource source, AltitudeMode pressureMode, double value);
    void showSource(PressureSource source);
    void refreshView();
    void showSourceStatus(PressureSource source, SensorStatus status);
    void showCalibratedPressure(double value, long dateTime);
    void setSourceEnabled(PressureSource source, boolean isEnabled);
    void showHistory(AppPreferences.ChartType type, LinkedList<WeightedSample> historySamples);
    /**
     * Checked by showResetDialog; returning false means no reset dialog appears.
     */
    boolean canReset();
}
