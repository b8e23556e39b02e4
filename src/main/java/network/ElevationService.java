/*
 * Fetches weather for a coordinate from the configured service's aviation endpoint and turns the
 * JSON answer into WeatherData. request and parse are shared with WeatherConditionsService. All
 * calls are synchronous, so they belong off the main thread. The static context must be set before
 * the first request, because request reads the base address through it.
 */
package network;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.dranotia.barometersensor.R;

import weather.WeatherData;

/**
 * Client of the aviation weather service (METAR-like weather with the sea-level pressure). The
 * services' base address is the setting "weather_service_url". Calls block; failures give null or
 * -1, never an exception.
 */
public class ElevationService {

    /**
     * Shared by all static calls and read on every request, for both the preferences and the
     * default address.
     */
    private static Context context;

    /** Set from ServiceProvider.getManager, so the static calls can read the setting. */
    public static void setContext(Context context) {
        ElevationService.context = context;
    }

    public static WeatherData getWeather(String userAgent, double latitude, double longitude) {
        try {
            // Coordinates are written with Double's default formatting, e.g. 47.5 and 8.25 give
            // /aviation?lat=47.5&lon=8.25. Any exception, including the SecurityException for a
            // rejected key, becomes null here, so callers cannot tell failures apart.
            return parse(request(userAgent, "/aviation?lat=" + latitude + "&lon=" + longitude));
        } catch (Exception e) {
            Log.d("ElevationService", "Aviation weather failed: " + e);
            return null;
        }
    }

    /** Sea-level pressure in hPa, -1 when there is none. */
    public static float getSeaLevelPressure(String userAgent, double latitude, double longitude) {
        WeatherData data = getWeather(userAgent, latitude, longitude);
        // -1 comes from a failed or unparsable request; a parsed pressure is passed through
        // unchanged.
        return data != null ? data.getPressure() : -1.0F;
    }

    /**
     * Every key is required: a missing or mistyped one throws JSONException, and no partial data
     * is returned. Doubles are narrowed to float, and humidity and condition code are read as
     * ints. Being package-private, it is reachable only from this package.
     */
    static WeatherData parse(JSONObject answer) throws JSONException {
        WeatherData data = new WeatherData();
        data.setPressure((float) answer.getDouble("pressure"));
        data.setTemperature((float) answer.getDouble("temperature"));
        data.setDewPoint((float) answer.getDouble("dewPoint"));
        data.setHumidity(answer.getInt("humidity"));
        data.setConditionCode(answer.getInt("conditionCode"));
        data.setCondition(answer.getString("condition"));
        return data;
    }

    /**
     * GETs the base address + pathAndQuery with the given header name/value pairs and returns the
     * JSON answer. A 401 or 403 answer throws SecurityException (key rejected).
     */
    public static JSONObject request(String userAgent, String pathAndQuery, String... headers) throws IOException, JSONException {
        // The preference wins over the resource default. pathAndQuery is appended as is, so a base
        // address that ends in / gives a double slash.
        String base = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("weather_service_url", context.getString(R.string.weather_service_url));
        HttpURLConnection connection = (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
        try {
            // Five seconds to connect and ten to read; a timeout surfaces as an IOException.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", userAgent);
            // Headers come as name, value pairs, and with an odd count the last name is skipped;
            // e.g. three entries set only headers[0] to headers[1].
            for (int i = 0; i + 1 < headers.length; i += 2) {
                connection.setRequestProperty(headers[i], headers[i + 1]);
            }
            // This call sends the request and waits for the status line.
            int status = connection.getResponseCode();
            // Rejection gets its own exception type, so a caller catching it can tell a refused
            // key from other failures.
            if (status == 401 || status == 403) {
                throw new SecurityException("HTTP " + status);
            }
            // Any other status, including other 2xx codes, fails as IOException.
            if (status != 200) {
                throw new IOException("HTTP " + status);
            }
            // The whole body is collected in 4096-byte chunks before it is decoded as UTF-8, so a
            // multi-byte character split across two chunks is not broken.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally {
            // Runs on every exit path, including the exceptions thrown above.
            connection.disconnect();
        }
    }
}
