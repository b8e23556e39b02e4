/*
 * PressureSensor sends started, stopped, reset on refresh, and refresh requests.
 */
package listeners;

/** State of the location measuring. */
public interface StateListener {
    void onMeasurementStarted();
    void onMeasurementStopped();
    void onRefreshRequested();
    void onMeasurementReset();
}
