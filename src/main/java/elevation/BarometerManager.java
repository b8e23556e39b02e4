package elevation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.lang.ref.WeakReference;

import source.ElevationSource;
import listeners.ElevationListener;
import listeners.SeaLevelListener;
import tracking.AltitudeModel;

/**
 * Reads the pressure sensor, averages the samples and reports the pressure
 * and the barometric altitude in the configured intervals.
 */

@SuppressWarnings("WeakerAccess")
public class BarometerManager implements SensorEventListener
{
    private final Context context;
    private final AltitudeModel elevationSink;
    private final ElevationUpdater elevationUpdater;

    // Sensor fields for pressure
    private SensorManager sensorManager;
    private Sensor pressureSensor;
    /**
     * Last averaged pressure in millibars, -1 until the first report.
     */
    private double pressure = -1.0;
    private long lastPressureTime = -1;
    private SampleInterval pressureInterval = null;

    private double lastAltitude = -9998.0;
    private long lastAltitudeTime = -1;
    private SampleInterval altitudeInterval = null;

    private WeakReference<SeaLevelListener> pressureListener;
    private WeakReference<ElevationListener> elevationListener;

    /**
     * Sea level pressure estimate in millibars, -9998 while unknown
     */
    private float seaLevelPressure = -9998.0F;
    // Pressure samples summed up since the last pressure report
    private int pressureCount = 0;
    private double pressureSum = 0;
    // Pressure samples summed up since the last altitude report
    private int altitudeCount = 0;
    private double altitudeSum = 0;
    // When set, no standard atmosphere is used without a sea level pressure estimate
    private boolean seaLevelPressureRequired;
    // Whether we are registered
    private boolean registered;

    public BarometerManager(Context context,
                            AltitudeModel elevationSink,
                            ElevationUpdater elevationUpdater,
                            ElevationListener elevationListener,
                            SeaLevelListener pressureListener,
                            boolean seaLevelPressureRequired)
    {
        this.context = context;
        this.elevationSink = elevationSink;
        this.elevationUpdater = elevationUpdater;
        this.elevationListener = new WeakReference<>(elevationListener);
        this.pressureListener = new WeakReference<>(pressureListener);
        this.seaLevelPressureRequired = seaLevelPressureRequired;

        initSensor();
    }
    /**
     * Use the shorter of the pressure and altitude intervals as sensor delay,
     * at most 10 seconds
     * @return Sampling rate in microseconds
     */
    private int getSamplingDelay()
    {
        // Example: a pressure interval of 2000 ms and an altitude interval of 500 ms give 500000
        // µs. With no intervals set, the 10 second cap gives 10000000 µs.
        long pressureInterval = -1;
        if (this.pressureInterval != null)  {
            pressureInterval = this.pressureInterval.getIntervalMillis();
        }
        long altitudeInterval = -1;
        if(this.altitudeInterval != null) {
            altitudeInterval = this.altitudeInterval.getIntervalMillis();
        }
        long smallInterval = 10000;
        if (pressureInterval >= 0 && pressureInterval < 10000) {
            smallInterval = pressureInterval;
        }
        if (altitudeInterval >= 0 && altitudeInterval < smallInterval) {
            smallInterval = altitudeInterval;
        }
        // Converts milliseconds to microseconds. smallInterval is at most 10000 here, so the int
        // product fits.
        int value = (int) smallInterval * 1000;
        if (value < 0) {
            value = SensorManager.SENSOR_DELAY_NORMAL;
        }
        return value;
    }

    /** Initialize barometer sensors if possible. */
    private void initSensor()
    {
        // Without a context no sensor is looked up and availability is not recorded.
        if (context == null) {
            return;
        }
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        }
        // Remember whether a barometer is available
        ProviderState.getInstance().getSensorState().setEnabled(pressureSensor != null);
    }
    /**
     * Restart a registered sensor.
     */
    private void restartSensor()
    {
        // The sampling delay is fixed at registration, so a changed interval needs a new
        // registration. An unregistered sensor picks up the new interval on the next
        // registerSensor.
        if(registered && hasSensor()) {
            try {
                unregisterSensor();
                registerSensor();
            } catch (Exception e) {
                // Just skip it?
            }
        }
    }

    /**
     * The device supports a pressure sensor
     *
     * @return True or false, depending on whether we have a pressure sensor
     */
    public boolean hasSensor()
    {
        return pressureSensor != null;
    }

    /**
     * Whether the pressure sensor is registered
     */
    public boolean isRecording()
    {
        return registered;
    }

    /**
     * Whether the barometer is suppressed in the settings
     */
    public boolean isSuppressed()
    {
        return ProviderState.getInstance().getSensorState().isSuppressed();
    }

    /**
     * @param timePressureRetrieved Time of the sample
     * @param pressureMillibars Last recorded pressure
     */
    void onPressure(long timePressureRetrieved, final float pressureMillibars) {
        // If it's our first sampling, go ahead and use this first sample even if it's not on schedule
        if (lastPressureTime == -1) lastPressureTime = timePressureRetrieved;
        // Both schedules start at the first sample, so with a positive interval the first report
        // comes one full interval later; with no interval it comes at once.
        if (lastAltitudeTime == -1) lastAltitudeTime = timePressureRetrieved;

        // PRESSURE -- reported once the pressure interval has passed
        if (pressureInterval == null || pressureInterval.shouldSample(lastPressureTime, timePressureRetrieved)) {
            // Average of the stored samples plus this one. Example: three stored samples summing
            // to 3030 and a current 1010 give 4040 / 4 = 1010 millibars.
            pressure = (pressureSum + pressureMillibars) / (pressureCount + 1);
            pressureSum = 0;
            pressureCount = 0;
            lastPressureTime = timePressureRetrieved;
            elevationSink.setPressure(pressure);
            if(pressureListener.get() != null) {
                pressureListener.get().onPressureChanged(pressure,ElevationSource.BAROMETER_LOCAL);
            }

        } else {
            // Pressure and altitude keep separate sums, so each can follow its own interval.
            pressureSum += pressureMillibars;
            pressureCount++;
        }

        // ALTITUDE -- reported once the altitude interval has passed
        if (altitudeInterval == null  ||altitudeInterval.shouldSample(lastAltitudeTime, timePressureRetrieved)) {
            final float pressureValue = (float) ((altitudeSum + pressureMillibars) / (altitudeCount + 1));
            altitudeSum = 0;
            altitudeCount = 0;
            final float altitude;
            // We have a sea level pressure estimate, so use that
            if (seaLevelPressure > 0) {
                // SensorManager.getAltitude takes the sea level pressure and the measured
                // pressure, both in millibars, and returns metres.
                altitude = SensorManager.getAltitude(seaLevelPressure, pressureValue);
            }
            // Otherwise use the average sea level pressure
            else if(!seaLevelPressureRequired) {
                altitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE,pressureValue);
            } else {
                // The -9998 marker is dropped by the check below. lastAltitudeTime then stays
                // unchanged, so every later sample retries until a sea level pressure is set or
                // the flag is cleared.
                altitude = -9998.0F;
            }
            // This also drops computed altitudes at or below -100 metres.
            if (altitude > -100.0F) {
                lastAltitudeTime = timePressureRetrieved;
                lastAltitude = altitude;
                if (elevationListener.get() != null) {
                    elevationListener.get().onPressureElevationChanged(altitude, seaLevelPressure > 0);
                }
                elevationSink.setBarometerAltitude(altitude);
                elevationUpdater.onUpdate(elevationSink);
            }
        } else {
            altitudeSum += pressureMillibars;
            altitudeCount++;
        }
    }

    /**
     * Register the pressure sensor with a delay from the pressure and altitude intervals
     */
    public void registerSensor()
    {
        if (hasSensor()) {
            // registered takes the result, so it stays false when registration fails.
            registered = sensorManager.registerListener(this, pressureSensor, getSamplingDelay());
        }
    }

    /**
     * Set the sampling interval for pressure reports
     */
    public void setPressureInterval(SampleInterval sampleInterval)
    {
        this.pressureInterval = sampleInterval;
        restartSensor();
    }

    /**
     * Set a sea level pressure estimate
     *
     * @param millibars Estimated sea level pressure
     */
    public void setSeaLevelPressure(float millibars)
    {
        seaLevelPressure = millibars;
        // The value is not checked, so a value at or below 0 sends the altitude back to the
        // standard atmosphere or the -9998 marker.
        SensorState.getInstance().setSeaLevelKnown(true);
        SensorState.getInstance().setSeaLevelPressure(seaLevelPressure);
    }

    /**
     * Set the sampling interval for altitude reports
     */
    public void setAltitudeInterval(SampleInterval sampleInterval)
    {
        this.altitudeInterval = sampleInterval;
        restartSensor();
    }

    /**
     * Configure whether an altitude needs a sea level pressure estimate
     * @param enabled True to skip the standard atmosphere when no sea level pressure is known
     */
    public void setSeaLevelPressureRequired(boolean enabled)
    {
        seaLevelPressureRequired = enabled;
    }

    /**
     * Unregister the pressure sensor
     */
    public void unregisterSensor()
    {
        if(hasSensor()) {
            // Removes this listener from every sensor it is registered for.
            sensorManager.unregisterListener(this);
            registered = false;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        boolean shouldPauseBarometer = ProviderState.getInstance().getSensorState().isPaused();

        // Paused samples are dropped, not summed. Timestamps come from the wall clock rather than
        // event.timestamp, so intervals are compared in System.currentTimeMillis milliseconds.
        if(shouldPauseBarometer) return; //If the barometer is paused, stop sampling

        // Report the pressure and log it with a timestamp reference
        onPressure(System.currentTimeMillis(), event.values[0]);
    }

    /**
     * A class for dealing with scheduling of sensor sampling
     */
    public static class SampleInterval
    {
        public SampleInterval(long intervalMillis)
        {
            this.minIntervalMillis = intervalMillis;
        }

        /**
         * The minimum interval before updating the sensor again
         */
        long minIntervalMillis;

        /**
         * Whether the candidate time is at or past the last + min interval
         * @param lastTime Time of the last report
         * @param candidateTime Epoch time to be used as a marker
         * @return True if the appropriate interval has passed
         */
        protected boolean isDue(long lastTime, long candidateTime)
        {
            // 0 reports every sample and a negative value never reports. Otherwise, for example,
            // an interval of 1000 with the last report at 5000 is due from 6000.
            if (minIntervalMillis == 0) return true;
            if (minIntervalMillis <= -1) return false;
            return (candidateTime - lastTime >= minIntervalMillis);
        }

        /**
         * Get the minimum interval length between fixes
         * @return Milliseconds
         */
        public long getIntervalMillis()
        {
            return minIntervalMillis;
        }

        /**
         * Whether the candidate time is at or past the last + min interval
         * @param lastTime Time of the last report
         * @param candidateTime Local time to be used as a marker
         * @return True if the appropriate interval has passed
         */
        boolean shouldSample(long lastTime, long candidateTime)
        {
            return isDue(lastTime, candidateTime);
        }
    }

}
