/*
 * PressureSensor calls only updateGpsAltitude, for both platform locations and NMEA fixes, with
 * the altitude cast to float.
 */
package listeners;

import android.location.Location;

/** Altitudes in metres (GPS, network elevation, barometric) and a location that came without one. */
public interface ElevationListener {
    void updateGpsAltitude(float altitude);
    void updateLocationServicesAltitude(double altitude);
    void onElevationDeltaChanged(float meters);
    void onPressureElevationChanged(double altitude, boolean seaLevelKnown);
    void onLastKnownLocation(Location location);
}
