/*
 * Output side for altitude results: a reading tagged with its pressure source and mode, the
 * current mode, messages, an average altitude and weather data.
 */
package display;

import pressure.AltitudeMode;
import pressure.PressureSource;
import weather.WeatherData;

/** Shows what AltitudeEstimator works out. */
public interface AltitudeDisplay {
    void showReading(PressureSource source, AltitudeMode mode, double value);
    void showMode(AltitudeMode mode);
    void showMessage(String message);
    void showAverageAltitude(float altitude);
    void showWeatherData(WeatherData data);
}
