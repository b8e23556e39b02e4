/*
 * Supplies NmeaParser with a reference time: the time of the last GPS fix the platform knows, or
 * the device clock when there is none.
 */
package nmea;

import android.location.Location;
import android.location.LocationManager;

/** The phone's last GPS location, the time base for NMEA times that come without a date. */
public class LocationSource {

    private final LocationManager locationManager;

    public LocationSource(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    /** Time of the last GPS location, or the clock when there is none. */
    public long getTime() {
        Location last = null;
        try {
            // Without location permission this throws SecurityException, which is swallowed so
            // that the clock is used instead.
            last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException ignored) {
        }
        return last != null ? last.getTime() : System.currentTimeMillis();
    }
}
