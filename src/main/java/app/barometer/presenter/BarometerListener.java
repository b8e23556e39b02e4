/*
 * Declares the callbacks BarometerPresenter registers with BarometerSensor to receive messages,
 * pressure readings, network and sensor status transitions, and history requests.
 */
package app.barometer.presenter;

import pressure.AltitudeMode;
import pressure.PressureSource;
import model.SensorStatus;

public interface BarometerListener {
    void onMessage(String message);
    void onPressureChanged(PressureSource source, AltitudeMode mode, double value);
    void onNetworkStatusChanged(SensorStatus oldStatus, SensorStatus newStatus);
    void onHistoryRequested();
    void onSensorStatusChanged(SensorStatus oldStatus, SensorStatus newStatus);
}
