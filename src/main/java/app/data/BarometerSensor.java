/*
 * Collects barometric pressure readings from the device sensor and from the network and keeps
 * every accepted value in four append-only lists. It derives sea-level pressure from the newest
 * sensor station reading, using the stored altitude and temperature, and forwards values and
 * status changes to a weakly held listener. Each addReading call rounds the value, stores it,
 * publishes it and then calls checkAndSavePressure. That call writes a combined reading to the
 * altimeter database on a background thread, at most once per configured save interval. One
 * process-wide instance comes from getInstance, and register must be called before settings
 * broadcasts can refresh the save interval.
 */
package app.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.altimeter.AltimeterDatabase;
import app.barometer.AppPreferences;
import app.barometer.presenter.BarometerListener;
import app.model.Measurement;
import pressure.AltitudeMode;
import pressure.PressureSource;
import types.SaveInterval;
import model.SensorStatus;
import model.TrendPeriod;

import common.LocationUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;

public class BarometerSensor extends BroadcastReceiver {

    /**
     * Sentinel for "no value": comparisons such as temperature > unsetValue treat it as absent,
     * and getValue returns it when a list is empty.
     */
    public static double unsetValue = -999;

    /**
     * Sensor readings as received (station) and as derived (sea level), held without the
     * calibration offset, which is added only when publishing and when building a saved reading.
     */
    private final ArrayList<Float> sensorStationValues;
    private final ArrayList<Float> sensorSeaLevelValues;

    /**
     * Network readings; addReading appends only positive values with STATION or SEA_LEVEL mode.
     */
    private final ArrayList<Float> networkStationValues;
    private final ArrayList<Float> networkSeaLevelValues;

    /**
     * Both stay at unsetValue until set; getSeaLevelPressure then uses 0 m and 15 °C in their
     * place.
     */
    private double altitude = unsetValue;
    private double temperature = unsetValue;

    /**
     * Held weakly so this long-lived singleton does not keep its listener alive, which means get()
     * may return null at any time.
     */
    private WeakReference<BarometerListener> listener;
    private SensorStatus sensorStatus;
    private SensorStatus networkStatus;

    private boolean listening;

    private String name = "";
    private final Context context;

    private SaveInterval saveInterval;

    /**
     * Zero makes the first checkAndSavePressure call that finds any stored value save immediately.
     */
    private long lastSaveTime = 0;

    /**
     * Reads the save interval preference and sets each initial status to CONNECTING when its
     * provider is enabled, or NOT_AVAILABLE otherwise; no readings exist yet.
     */
    private BarometerSensor(Context context) {
        this.context = context;
        sensorStationValues = new ArrayList<>();
        sensorSeaLevelValues = new ArrayList<>();

        networkStationValues = new ArrayList<>();
        networkSeaLevelValues = new ArrayList<>();

        updateSaveInterval();

        sensorStatus = isGpsEnabled(context) ? SensorStatus.CONNECTING : SensorStatus.NOT_AVAILABLE;
        networkStatus = LocationUtils.isNetworkEnabled(context) ? SensorStatus.CONNECTING : SensorStatus.NOT_AVAILABLE;
    }

    /**
     * Derives a value only when the pressure type preference is SEA_LEVEL and a sensor station
     * reading exists, always from the newest one. It runs after each station reading and after any
     * altitude or temperature change, so each such call appends another sea-level entry.
     */
    private void updateSeaLevelFromSensor() {
        if (!sensorStationValues.isEmpty()) {
            AltitudeMode altitudeMode = AppPreferences.getPressureType(context);
            if (altitudeMode == AltitudeMode.SEA_LEVEL) {
                float stationValue = sensorStationValues.get(sensorStationValues.size() - 1);
                double seaLevel = getSeaLevelPressure(stationValue);
                if (seaLevel > unsetValue) {
                    synchronized (this) {
                        sensorSeaLevelValues.add((float) seaLevel);
                    }
                    publishValue(PressureSource.Sensor, altitudeMode, seaLevel);
                }
            }
        }
    }

    // Barometric formula reducing station pressure to sea level
    public static double convertToSeaLevel(double stationPressure, double tempCelsius, double altitude) {
        // Example: station 1000, 15 °C and 100 m give adjusted = 1 − 0.65 / 288.8 ≈ 0.99775, and
        // 1000 × 0.99775^−5.257 ≈ 1011.9; at 0 m adjusted is 1 and the station value comes back
        // unchanged.
        double tempLapseRate = 0.0065;
        double adiabaticCoef = 5.257;

        double adjusted = 1.0 - (tempLapseRate * altitude) / (tempCelsius + 273.15 + tempLapseRate * altitude);
        return stationPressure * Math.pow(adjusted, adiabaticCoef * -1);
    }

    private boolean hasValues(ArrayList<Float> values) {
        return values != null && values.size() > 0;
    }

    /**
     * Snapshot of the newest value in each list, taken under the same lock as the appends. Sensor
     * fields get the calibration offset and network fields do not. An empty list contributes 0, so
     * an empty sensor list stores just the calibration, and an unset altitude is stored as -999.
     */
    private synchronized Measurement buildReading() {
        float calibration = PreferenceManager.getDefaultSharedPreferences(context).getFloat("calibration_preference", 0);

        return new Measurement(
                System.currentTimeMillis(),
                lastValue(sensorStationValues) + calibration,
                lastValue(sensorSeaLevelValues) + calibration,
                lastValue(networkStationValues),
                lastValue(networkSeaLevelValues),
                (float) altitude);
    }

    /**
     * Lazily creates the single instance with the first Context passed; contexts passed to later
     * calls are ignored.
     */
    public static BarometerSensor getInstance(Context context) {
        if (instance == null) {
            instance = new BarometerSensor(context);
        }
        return instance;
    }

    private float lastValue(ArrayList<Float> values) {
        if (values != null && values.size() > 0) {
            return values.get(values.size() - 1);
        }
        return 0;
    }

    private void notifyNameChanged() {
        if (getListener() != null) {
            getListener().onMessage(name);
        }
    }

    /**
     * Sensor values reach the listener with the calibration offset added, and each one also
     * recomputes both statuses from the DataAccess availability flags and pushes them. Network
     * values are passed unchanged and mark both statuses AVAILABLE. With no listener attached
     * nothing happens, including the status updates.
     */
    private void publishValue(PressureSource source, AltitudeMode altitudeMode, double value) {
        if (getListener() != null) {
            if (PressureSource.Sensor == source) {
                float calibration = PreferenceManager.getDefaultSharedPreferences(context).getFloat("calibration_preference", 0);
                getListener().onPressureChanged(source, altitudeMode, (float) (value + calibration));

                DataAccess dataAccess = DataAccess.getInstance();

                sensorStatus = dataAccess.isNetworkAvailable() ? SensorStatus.AVAILABLE : SensorStatus.LIMITED;
                networkStatus = dataAccess.isLocationAvailable() ? SensorStatus.AVAILABLE : SensorStatus.LIMITED;

                listener.get().onSensorStatusChanged(
                        dataAccess.isNetworkAvailable() ? SensorStatus.AVAILABLE : SensorStatus.LIMITED,
                        dataAccess.isLocationAvailable() ? SensorStatus.AVAILABLE : SensorStatus.LIMITED);

            } else {
                getListener().onPressureChanged(source, altitudeMode, value);

                listener.get().onNetworkStatusChanged(SensorStatus.AVAILABLE, SensorStatus.AVAILABLE);
                sensorStatus = SensorStatus.AVAILABLE;
                networkStatus = SensorStatus.AVAILABLE;
            }
        }
    }

    /**
     * Sends the same status pair through both listener callbacks.
     */
    private void notifyStatusChanged() {
        if (listener != null && listener.get() != null) {
            listener.get().onNetworkStatusChanged(sensorStatus, networkStatus);
            listener.get().onSensorStatusChanged(sensorStatus, networkStatus);
        }
    }

    /**
     * Any exception, such as the one raised when the receiver was never registered, is ignored, so
     * this can be called unconditionally.
     */
    void unregister() {
        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {
        }
    }

    /**
     * Maps the stored preference code to an interval and uses code "1" (fifteen minutes) when
     * nothing is stored; a code outside 0–5 leaves the current interval unchanged.
     */
    public void updateSaveInterval() {
        String intervalValue = PreferenceManager.getDefaultSharedPreferences(context).getString("barometer_save_value", "1");

        switch (intervalValue) {
            case "0":
                saveInterval = SaveInterval.MINUTE;
                Log.d("BarometerSensor", "Save interval MINUTE");
                break;
            case "1":
                saveInterval = SaveInterval.FIFTEEN_MINUTES;
                Log.d("BarometerSensor", "Save interval FIFTEEN MINUTES");
                break;
            case "2":
                saveInterval = SaveInterval.THIRTY_MINUTES;
                Log.d("BarometerSensor", "Save interval THIRTY MINUTES");
                break;
            case "3":
                saveInterval = SaveInterval.ONE_HOUR;
                Log.d("BarometerSensor", "Save interval ONE HOUR");
                break;
            case "4":
                saveInterval = SaveInterval.TWO_HOURS;
                Log.d("BarometerSensor", "Save interval TWO HOURS");
                break;
            case "5":
                saveInterval = SaveInterval.FOUR_HOURS;
                Log.d("BarometerSensor", "Save interval FOUR HOURS");
                break;
        }
    }

    /**
     * With neither temperature nor altitude set, altitude 0 makes the result equal the station
     * value.
     */
    public double getSeaLevelPressure(float stationValue) {
        return convertToSeaLevel(stationValue, temperature > unsetValue ? temperature : 15.0, altitude > unsetValue ? altitude : 0.0);
    }

    public void checkAndSavePressure() {
        long saveTime = System.currentTimeMillis();

        Log.d("BarometerSensor", "checkAndSavePressureValue, last save time: " + lastSaveTime);

        // Throttle: with a fifteen-minute interval, after a save at time t, calls before t +
        // 900000 ms skip saving.
        if (saveTime - lastSaveTime >= saveInterval.getMillis()) {
            if (hasValues(sensorStationValues) || hasValues(sensorSeaLevelValues) ||
                    hasValues(networkStationValues) || hasValues(networkSeaLevelValues)) {

                // Set before the thread starts, so calls that arrive while the write is still
                // running do not start another save.
                lastSaveTime = System.currentTimeMillis();

                new Thread() {
                    @Override
                    public void run() {
                        // Runs off the calling thread. buildReading takes the instance lock, so
                        // the snapshot stays consistent with concurrent appends, and afterwards
                        // the listener is asked to reload history.
                        new AltimeterDatabase(context).saveReading(buildReading());
                        if (listener != null && listener.get() != null)
                            listener.get().onHistoryRequested();
                    }
                }.start();
            }
        }
    }

    public boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public BarometerListener getListener() {
        return listener == null ? null : listener.get();
    }

    /**
     * Returns the newest raw, uncalibrated value, or unsetValue. For the network source the mode
     * is not consulted and the sea-level list is used.
     */
    public double getValue(PressureSource source, AltitudeMode altitudeMode) {
        if (PressureSource.Sensor == source) {
            if (AltitudeMode.SEA_LEVEL == altitudeMode) {
                return sensorSeaLevelValues != null && sensorSeaLevelValues.size() > 0 ?
                        sensorSeaLevelValues.get(sensorSeaLevelValues.size() - 1) : unsetValue;

            } else if (AltitudeMode.STATION == altitudeMode) {
                return sensorStationValues != null && sensorStationValues.size() > 0 ?
                        sensorStationValues.get(sensorStationValues.size() - 1) : unsetValue;
            }
        } else if (PressureSource.Network == source) {
            return networkSeaLevelValues != null && networkSeaLevelValues.size() > 0 ?
                    networkSeaLevelValues.get(networkSeaLevelValues.size() - 1) : unsetValue;
        }

        return unsetValue;
    }

    public boolean isListening() {
        return listening;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            updateSaveInterval();
        }
    }

    public void setName(String name) {
        this.name = name;
        notifyNameChanged();
    }

    /**
     * A new altitude appends a recomputed sea-level value at once when the pressure type is
     * SEA_LEVEL.
     */
    public void setAltitude(double altitude, TrendPeriod trendPeriod) {
        this.altitude = altitude;
        updateSeaLevelFromSensor();
    }

    /**
     * Replaces any previous listener; the caller must keep its own strong reference or the
     * listener can be collected.
     */
    public void setListener(BarometerListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public void setSensorStatus(SensorStatus sensorStatus) {
        this.sensorStatus = sensorStatus;
        notifyStatusChanged();
    }

    public void setListening(boolean listening) {
        this.listening = listening;
    }

    public void setNetworkStatus(SensorStatus networkStatus) {
        this.networkStatus = networkStatus;
        notifyStatusChanged();
    }

    public void addReading(PressureSource source, AltitudeMode altitudeMode, double value) {
        // Rounds half-up to one decimal before storing, e.g. 1013.25 becomes 1013.3.
        value = BigDecimal.valueOf(value).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();

        if (PressureSource.Sensor == source) {
            // Sensor sea-level values are not accepted here, because they are only derived in
            // updateSeaLevelFromSensor; non-positive values are dropped.
            if (AltitudeMode.STATION == altitudeMode && value > 0) {
                synchronized (this) {
                    sensorStationValues.add((float) value);
                }

                publishValue(source, altitudeMode, (float) value);

                // Runs after publishing the station value, so the listener receives the station
                // value before the derived sea-level value.
                updateSeaLevelFromSensor();
            }
        } else if (PressureSource.Network == source) {
            if (AltitudeMode.STATION == altitudeMode && value > 0) {
                synchronized (this) {
                    networkStationValues.add((float) value);
                }

                publishValue(source, altitudeMode, (float) value);

            } else if (AltitudeMode.SEA_LEVEL == altitudeMode && value > 0) {
                synchronized (this) {
                    networkSeaLevelValues.add((float) value);
                }

                publishValue(source, altitudeMode, (float) value);
            }
        }
        // Runs on every call, even when the value was rejected, so a save can still happen from
        // earlier readings.
        checkAndSavePressure();
    }

    /**
     * Like setAltitude, triggers a sea-level recomputation from the newest station reading.
     */
    public void setTemperature(double temperature) {
        this.temperature = temperature;
        updateSeaLevelFromSensor();
    }

    private static BarometerSensor instance;

    void register() {
        try {
            // Not exported, so only this app's own broadcasts on this action reach onReceive; a
            // registration failure is printed and otherwise ignored.
            ContextCompat.registerReceiver(context, this, new IntentFilter("com.dranotia.barometersensor.broadcast.PRESSURE_SETTINGS_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
