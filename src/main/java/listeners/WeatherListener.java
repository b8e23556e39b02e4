/*
 * Single-method listener that receives each new set of weather data.
 */
package listeners;

import weather.WeatherData;

public interface WeatherListener {
    void onWeatherChanged(WeatherData weather);
}
