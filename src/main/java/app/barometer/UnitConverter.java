package app.barometer;

import android.content.Context;
import android.preference.PreferenceManager;

public class UnitConverter {


    // Convert from Hpa to in Hg or mmHg by reducing / multiplying by the given factor
    public static float convertPressureFromHpa(Context context, double pressure) {
        // Default case Hectopascal (Hpa)
        float returnValue = (float) pressure;
        // With no context, the value comes back in hPa, only narrowed to float.
        if (context == null) return returnValue;
        // Converter factor for In Hg Inch Mercury
        boolean isInchMercury = PreferenceManager.getDefaultSharedPreferences(context).getString("pressure_units_prefs", "0").equals("2");
        // Only "2" and "3" change the value; "0", "1" and anything else stay hPa, since mbar has
        // the same size as hPa.
        if (isInchMercury) {
            // 1013.25 hPa / 33.8638866667 ≈ 29.92 inHg.
            returnValue /= 33.8638866667;
            return returnValue;
        }
        // Converter factor for Millimeter Mercury (mmHg)
        boolean isMillimeterMercury = PreferenceManager.getDefaultSharedPreferences(context).getString("pressure_units_prefs", "0").equals("3");
        if (isMillimeterMercury) {
            // 1013.25 hPa / 1.3332239 ≈ 760.0 mmHg.
            returnValue /= 1.3332239;
            return returnValue;
        }
        return returnValue;
    }

    // Convert from in Hg or mmHg to Hpa by multiplying / reducing by the given factor
    public static float convertPressureToHpa(Context context, double pressure) {
        // Default case Hectopascal (Hpa)
        float returnValue = (float) pressure;
        // The inverse of convertPressureFromHpa; it must read the same preference values so a
        // round trip returns the input.
        if (context == null) return returnValue;
        // Converter factor for In Hg Inch Mercury
        boolean isInchMercury = PreferenceManager.getDefaultSharedPreferences(context).getString("pressure_units_prefs", "0").equals("2");
        if (isInchMercury) {
            // 29.92 inHg * 33.8638866667 ≈ 1013.2 hPa.
            returnValue *= 33.8638866667;
            return returnValue;
        }
        // Converter factor for Millimeter Mercury (mmHg)
        boolean isMillimeterMercury = PreferenceManager.getDefaultSharedPreferences(context).getString("pressure_units_prefs", "0").equals("3");
        if (isMillimeterMercury) {
            returnValue *= 1.3332239;
            return returnValue;
        }
        return returnValue;
    }

    // Convert from Meters to feet using the given factor
    public static float toFeet(Context context, double meters) {
        float returnValue = (float) meters;
        // Without a context, metres come back unchanged.
        if (context == null) return returnValue;

        boolean isFeet = PreferenceManager.getDefaultSharedPreferences(context).getString("distance_units_prefs", "0").equals("1");
        if (isFeet) {
            // Only preference value "1" selects feet; 100 m becomes about 328.08 ft.
            returnValue *= 3.2808399;
            return returnValue;
        }
        return returnValue;
    }

    // Convert from Kmph to Miles/h using the given factor
    public static float speedToMphAlt(Context context, double speed) {
        float returnValue = (float) speed;
        if (context == null) return returnValue;

        boolean isMph = PreferenceManager.getDefaultSharedPreferences(context).getString("speed_units_prefs", "0").equals("1");
        if (isMph) {
            // Only "1" selects mph; 100 km/h becomes about 62.14 mph.
            returnValue *= 0.621371192;
            return returnValue;
        }
        return returnValue;
    }

    // Convert from Kmph to Miles/h  using the given factor
    public static float speedToMph(Context context, double speed) {
        // Reads the same preference and uses the same factor as speedToMphAlt, so both give equal
        // results.
        float returnValue = (float) speed;
        if (context == null) return returnValue;

        boolean isMph = PreferenceManager.getDefaultSharedPreferences(context).getString("speed_units_prefs", "0").equals("1");
        if (isMph) {
            returnValue *= 0.621371192;
            return returnValue;
        }
        return returnValue;
    }

    // Convert from Celsius to Fahrenheit using the given factor
    public static float toFahrenheit(Context context, double celsius) {
        float returnValue = (float) celsius;
        if (context == null) return returnValue;

        boolean isFahrenheit = PreferenceManager.getDefaultSharedPreferences(context).getString("temperature_units_prefs", "0").equals("1");
        if (isFahrenheit) {
            // The offset is added after scaling: 20 °C * 1.8 + 32 = 68 °F. Only "1" selects
            // Fahrenheit.
            returnValue = (returnValue * 1.8f) + 32;
            return returnValue;
        }
        return returnValue;
    }

}
