/*
 * Stores and reads app settings and state in the default SharedPreferences through static get/set
 * pairs that share string keys, so each getter must use exactly the same key as its setter. Enums
 * are saved as small ints and mapped back with fallbacks; unit choices are read as ints or
 * strings. A missing or unknown stored value, and for many getters a null context, yields a fixed
 * default. Some setters use apply(), which queues the disk write, while others use commit(), which
 * writes before returning. Premium status combines a one-hour temporary window with
 * LocationUtils.isPremium.
 */
package app.barometer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import pressure.AltitudeMode;
import pressure.PressureSource;
import model.PressureUnit;
import model.TemperatureUnit;
import model.UnitSystem;
import common.LocationUtils;

/**
 * The lint suppression covers the commit() calls below; commit() blocks the calling thread until
 * the write reaches storage, whereas apply() updates memory at once and writes to disk later.
 */
@SuppressLint("ApplySharedPref")
public class AppPreferences {

    /**
     * Paired with getFirstTimeEnter, whose default of -1 marks a value that was never stored.
     */
    public static void setFirstTimeEnter(Context context, long value) {

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("first_time_enter", value).apply();

    }

    /**
     * commit() saves the start time before returning; isTemporaryPremium measures its one-hour
     * window from this value.
     */
    public static void setTemporaryPremiumStartTime(Context context, long value) {

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("temporary_premium_start_time", value).commit();

    }

    public static void setShowNotificationPermissionRequest(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("ShowNotificationPermissionRequest", value).commit();
    }

    /**
     * True while fewer than 3,600,000 ms have passed since the stored start: a start at 10:00:00
     * gives true at 10:59:59 and false at 11:00:00. With the default 0 the elapsed time is the
     * whole epoch offset, so the result is false. A start time later than the clock gives a
     * negative difference and therefore true.
     */
    public static boolean isTemporaryPremium(Context context) {
        long temporaryStartTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("temporary_premium_start_time", 0);
        return System.currentTimeMillis() - temporaryStartTime < 60 * 60 * 1000; // within an hour
    }
    /**
     * The temporary check runs first, and || skips LocationUtils.isPremium when it is already
     * true.
     */
    public static boolean isPremiumEnabled(Context context) {
        return isTemporaryPremium(context) || LocationUtils.isPremium(context);
    }
    /**
     * Defaults to true, so the request is shown until setShowNotificationPermissionRequest(false)
     * has been saved.
     */
    public static boolean isShowNotificationPermissionRequest(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ShowNotificationPermissionRequest", true);
    }
    /**
     * Reads the count (0 when missing), adds one and saves it with apply(). getEnterCount sees the
     * new value at once because apply() updates the in-memory map before the disk write.
     */
    public static void incrementEnterCount(Context context) {
        int enterCount = PreferenceManager.getDefaultSharedPreferences(context).getInt("enter_count", 0);
        enterCount++;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("enter_count", enterCount).apply();
    }

    public static void setRateUsCanceled(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("rateus_canceled", value).apply();
    }

    public static void setHideSameValues(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("hide_same_values", value).apply();
    }

    public static void setLangChanged(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("lang_changed", value).apply();
    }

    public static int getEnterCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("enter_count", 0);
    }


    public static boolean isRateUsCanceled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("rateus_canceled", false);
    }

    public static boolean getHideSameValues(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hide_same_values", false);
    }

    public static boolean isLangChanged(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("lang_changed", false);
    }

    /**
     * -1 means setFirstTimeEnter has never stored a time.
     */
    public static long getFirstTimeEnter(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("first_time_enter", -1L);
    }


    /**
     * Saved with commit(); getLastFragment returns 0 when nothing is stored or the context is
     * null.
     */
    public static void setLastFragment(Context context, int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("last_fragment", value);
        editor.commit();
    }

    /**
     * Each of the seven altitude flags below has a setter that writes with commit() and an
     * is-getter that returns true both when the key is missing and when the context is null. Every
     * flag is therefore on until it is explicitly turned off. The key strings must match between
     * each setter and getter.
     */
    public static void setGpsAltitude(Context context, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("gps_altitude", value);
        editor.commit();
    }

    public static void setNetworkAltitude(Context context, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("network_altitude", value);
        editor.commit();
    }

    public static void setNetworkNetworkAltitude(Context context, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("network_network_altitude", value);
        editor.commit();
    }

    public static void setSensorAltitude(Context context, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("sensor_altitude", value);
        editor.commit();
    }

    public static void setSensorNetworkAltitude(Context context, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("sensor_network_altitude", value);
        editor.commit();
    }

    public static void setServicesAltitude(Context context, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("services_altitude", value);
        editor.commit();
    }

    public static void setServicesNetworkAltitude(Context context, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("services_network_altitude", value);
        editor.commit();
    }

    /**
     * Maps each ChartType to a fixed int from 0 to 4 instead of saving ordinal(), so the stored
     * codes do not move if the enum is reordered; getChartType reverses this mapping. A null value
     * throws NullPointerException at the switch.
     */
    public static void setChartType(Context context, ChartType value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        switch (value) {
            case TYPE_1_DAY:
                editor.putInt("chart_type", 0);
                break;
            case TYPE_3_DAYS:
                editor.putInt("chart_type", 1);
                break;
            case TYPE_1_MONTH:
                editor.putInt("chart_type", 2);
                break;
            case TYPE_3_MONTHS:
                editor.putInt("chart_type", 3);
                break;
            case TYPE_6_MONTHS:
                editor.putInt("chart_type", 4);
                break;
        }
        editor.commit();
    }

    /**
     * STATION is saved as 1 and every other mode as 0, which getPressureType reads back as
     * SEA_LEVEL.
     */
    public static void setPressureType(Context context, AltitudeMode value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pressure_type", value == AltitudeMode.STATION ? 1 : 0).commit();
    }

    /**
     * Sensor is saved as 0 and Network as 1, the two codes getPressureSource reads back. A value
     * matching neither case writes nothing, and commit() then saves no change.
     */
    public static void setPressureSource(Context context, PressureSource value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        switch (value) {
            case Sensor:
                Log.d("BarometerSensorSensor", "Setting pressure type barometer");
                editor.putInt("pressure_source", 0);
                break;
            case Network:
                Log.d("BarometerSensorSensor", "Setting pressure type network");
                editor.putInt("pressure_source", 1);
                break;
        }
        editor.commit();
    }

    /**
     * The double is narrowed to float, so only about seven significant digits survive. Each source
     * has its own key, and a source matching neither case leaves both keys untouched.
     */
    public static void setCalibratedPressure(Context context, PressureSource type, double value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        switch (type) {
            case Sensor:
                editor.putFloat("calibrated_sensor_pressure_value", (float) value);
                break;
            case Network:
                editor.putFloat("calibrated_network_pressure_value", (float) value);
                break;
        }
        editor.commit();
    }

    /**
     * The argument order (type, context) is the reverse of the setter's. Returns -999 when the
     * context is null or the source was never calibrated, and 0 for a source other than Sensor or
     * Network. Callers must treat -999 as "no calibration".
     */
    public static double getCalibratedPressure(PressureSource type, Context context) {
        if (context == null)
            return -999;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        switch (type) {
            case Sensor:
                return sharedPreferences.getFloat("calibrated_sensor_pressure_value", -999);
            case Network:
                return sharedPreferences.getFloat("calibrated_network_pressure_value", -999);
            default:
                return 0;
        }
    }

    /**
     * Stores the time beside the value from setCalibratedPressure under a per-source key.
     * getCalibratedPressureTime uses the same -999 and 0 fallbacks as getCalibratedPressure.
     */
    public static void setCalibratedPressureTime(Context context, PressureSource type, long value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        switch (type) {
            case Sensor:
                editor.putLong("calibrated_sensor_pressure_time", value);
                break;
            case Network:
                editor.putLong("calibrated_network_pressure_time", value);
                break;
        }
        editor.commit();
    }

    public static long getCalibratedPressureTime(PressureSource type, Context context) {
        if (context == null)
            return -999;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        switch (type) {
            case Sensor:
                return sharedPreferences.getLong("calibrated_sensor_pressure_time", -999);
            case Network:
                return sharedPreferences.getLong("calibrated_network_pressure_time", -999);
            default:
                return 0;
        }
    }

    public static boolean isGpsAltitude(Context context) {
        if (context == null)
            return true;
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("gps_altitude", true);
    }

    public static boolean isNetworkAltitude(Context context) {
        if (context == null)
            return true;
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("network_altitude", true);
    }

    public static boolean isNetworkNetworkAltitude(Context context) {
        if (context == null)
            return true;
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("network_network_altitude", true);
    }

    public static boolean isSensorAltitude(Context context) {
        if (context == null)
            return true;
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sensor_altitude", true);
    }

    public static boolean isSensorNetworkAltitude(Context context) {
        if (context == null)
            return true;
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sensor_network_altitude", true);
    }

    public static boolean isServicesAltitude(Context context) {
        if (context == null)
            return true;
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("services_altitude", true);
    }

    public static boolean isServicesNetworkAltitude(Context context) {
        if (context == null)
            return true;
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("services_network_altitude", true);
    }

    /**
     * Reads the global AUTO_TIME setting, which is 1 when the device takes its time from the
     * network. A missing setting counts as 0 and gives false. ElevationFailureListener uses this
     * result to tag failure messages.
     */
    public static boolean isAutoTimeEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    /**
     * Network availability is checked before the stored choice, so an unavailable network forces
     * Sensor even when Network was saved. Any exception, and any stored code other than 0 or 1,
     * also gives Sensor.
     */
    public static PressureSource getPressureSource(Context context) {
        try
        {
            if (!LocationUtils.isNetworkPressureAvailable(context))
                return PressureSource.Sensor;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            int value = sharedPreferences.getInt("pressure_source", 0);
            switch (value) {
                case 0:
                    return PressureSource.Sensor;
                case 1:
                    return PressureSource.Network;
                default:
                    return PressureSource.Sensor;
            }
        }
        catch (Exception exception)
        {
            return PressureSource.Sensor;
        }
    }

    /**
     * The default is the ordinal of TYPE_1_DAY, which is 0 and so matches the code setChartType
     * writes for it. Any code outside 0 to 4 also falls back to TYPE_1_DAY.
     */
    public static ChartType getChartType(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int value = sharedPreferences.getInt("chart_type", ChartType.TYPE_1_DAY.ordinal());

        switch (value) {
            case 0:
                return ChartType.TYPE_1_DAY;
            case 1:
                return ChartType.TYPE_3_DAYS;
            case 2:
                return ChartType.TYPE_1_MONTH;
            case 3:
                return ChartType.TYPE_3_MONTHS;
            case 4:
                return ChartType.TYPE_6_MONTHS;
        }
        return ChartType.TYPE_1_DAY;
    }

    public static int getLastFragment(Context context) {
        if (context == null)
            return 0;
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("last_fragment", 0);
    }

    /**
     * This key holds a String, not an int: "0" or a missing key gives Celsius, and any other
     * string, such as "1", gives Fahrenheit.
     */
    public static TemperatureUnit getTemperatureUnits(Context context) {
        if (context == null)
            return TemperatureUnit.Celsius;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return (sharedPreferences.getString("temperature_units_prefs", "0").equals("0")) ? TemperatureUnit.Celsius : TemperatureUnit.Fahrenheit;
    }

    /**
     * Unlike the temperature and pressure keys, distance_units and speed_units hold ints: 0 or a
     * missing key gives METRIC, and any other int gives IMPERIAL.
     */
    public static UnitSystem getDistanceUnits(Context context) {
        if (context == null)
            return UnitSystem.METRIC;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return (sharedPreferences.getInt("distance_units", 0) == 0) ? UnitSystem.METRIC : UnitSystem.IMPERIAL;
    }

    public static UnitSystem getSpeedUnits(Context context) {
        if (context == null)
            return UnitSystem.METRIC;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return (sharedPreferences.getInt("speed_units", 0) == 0) ? UnitSystem.METRIC : UnitSystem.IMPERIAL;
    }

    /**
     * The codes are strings: "1" gives mBar, "2" inHG and "3" mmHG. "0", a missing key or any
     * other string leaves the hPa default. The key is read again for each comparison.
     */
    public static PressureUnit getPressureUnits(Context context) {
        if (context == null)
            return PressureUnit.hPa;
        PressureUnit returnValue = PressureUnit.hPa;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (!sharedPreferences.getString("pressure_units_prefs", "0").equals("0")) {
            if (sharedPreferences.getString("pressure_units_prefs", "0").equals("1")) {
                returnValue = PressureUnit.mBar;

            } else if (sharedPreferences.getString("pressure_units_prefs", "0").equals("2")) {
                returnValue = PressureUnit.inHG;

            } else if (sharedPreferences.getString("pressure_units_prefs", "0").equals("3")) {
                returnValue = PressureUnit.mmHG;

            }

        }
        return returnValue;
    }

    /**
     * 0 or a missing key gives LIGHT, and any other int gives BLACK, because case 1 falls through
     * to default.
     */
    public static AppTheme getTheme(Context context) {
        if (context == null)
            return AppTheme.LIGHT;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int value = sharedPreferences.getInt("theme", 0);
        switch (value) {
            case 0:
                return AppTheme.LIGHT;
            case 1:
            default:
                return AppTheme.BLACK;
        }
    }

    /**
     * A null context gives STATION, while a missing key gives SEA_LEVEL because the stored default
     * 0 maps to SEA_LEVEL. Only a stored 1 gives STATION.
     */
    public static AltitudeMode getPressureType(Context context) {
        if (context == null)
            return AltitudeMode.STATION;
        int value = PreferenceManager.getDefaultSharedPreferences(context).getInt("pressure_type", 0);
        return value == 1 ? AltitudeMode.STATION : AltitudeMode.SEA_LEVEL;
    }

    public enum AppTheme {BLACK, LIGHT}

    /**
     * getChartType uses TYPE_1_DAY.ordinal() as its default, so TYPE_1_DAY must stay first for
     * that default to equal its stored code 0.
     */
    public enum ChartType {TYPE_1_DAY, TYPE_3_DAYS, TYPE_1_MONTH, TYPE_3_MONTHS, TYPE_6_MONTHS}

}
