/*
 * Callbacks the presenter implements to receive the address, per-source status and altitude
 * changes.
 */
package altimeter;

import model.SensorStatus;
import model.TrendPeriod;

public interface AltitudeListener {
    void showAddress(String address);

    void onStatusChanged(SensorStatus sourceStatus, TrendPeriod valueSource);

    void onAltitudeChanged(double altitude, TrendPeriod valueSource);
}
