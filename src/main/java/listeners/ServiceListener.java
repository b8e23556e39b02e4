/*
 * PressureSensor calls onGpsStatusChanged and then onLocationChanged for each location, and
 * onNmeaFixReceived for each valid NMEA fix.
 */
package listeners;

import android.location.Location;

import model.NmeaFix;
import weather.WeatherReading;

/** Location and GPS callbacks of the measuring service. */
public interface ServiceListener {
    void onLocationChanged(Location location);
    void onNmeaFixReceived(NmeaFix fix);
    void onGpsStatusChanged();
    void onGpsSignalChanged();
    void onWeatherChanged(WeatherReading oldReading, WeatherReading newReading, float accuracy);
}
