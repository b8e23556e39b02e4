/*
 * Uses the same request and parsing as ElevationService, against the /metno endpoint with an
 * optional altitude parameter. Any failure is logged at debug level and turned into null.
 */
package network;

import android.util.Log;

import weather.WeatherData;

/**
 * Client of the MET Norway-like weather service, which takes the place's altitude in metres
 * (ignored at or below -100). Calls block; failures give null or -1, never an exception.
 */
public class WeatherConditionsService {

    public static WeatherData getWeather(String userAgent, double latitude, double longitude, double altitude) {
        try {
            // Altitude is rounded to whole metres, e.g. 523.6 gives &altitude=524; at -100 or
            // lower the parameter is left out.
            return ElevationService.parse(ElevationService.request(userAgent, "/metno?lat=" + latitude + "&lon=" + longitude
                    + (altitude > -100 ? "&altitude=" + Math.round(altitude) : "")));
        } catch (Exception e) {
            Log.d("WeatherConditions", "MET Norway weather failed: " + e);
            return null;
        }
    }

    /** Sea-level pressure in hPa, -1 when there is none. */
    public static float getSeaLevelPressure(String userAgent, double latitude, double longitude, double altitude) {
        WeatherData data = getWeather(userAgent, latitude, longitude, altitude);
        return data != null ? data.getPressure() : -1.0F;
    }
}
