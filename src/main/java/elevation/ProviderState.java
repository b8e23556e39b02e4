/*
 * Groups the sensor and GPS state objects with network and fallback flags behind one lazily
 * created shared instance, which BarometerManager and ElevationManager read to decide on barometer
 * use and network lookups.
 */
package elevation;

public class ProviderState
{
    private static ProviderState instance;

    private SensorState sensorState;
    private GpsState gpsState;

    private boolean fallbackActive;
    private boolean networkActive;

    public static ProviderState getInstance() {
        if (instance == null) {
            instance = new ProviderState();
        }
        return instance;
    }

    /**
     * Starts from the shared SensorState and GpsState instances, so changes made through their
     * getInstance calls show here.
     */
    public ProviderState() {
        sensorState = SensorState.getInstance();
        gpsState = GpsState.getInstance();
        networkActive = false;
        fallbackActive = false;
    }

    /**
     * Puts fresh objects in place that differ from those returned by getInstance, and leaves the
     * network and fallback flags as they were.
     */
    public void reset() {
        sensorState = new SensorState();
        gpsState = new GpsState();
    }

    public SensorState getSensorState() {
        return sensorState;
    }

    public GpsState getGpsState() {
        return gpsState;
    }

    public boolean isNetworkActive() {
        return networkActive;
    }

    public boolean isFallbackActive() {
        return fallbackActive;
    }

    public boolean isAnyEnabled() {
        return sensorState.isEnabled() || gpsState.isEnabled();
    }
}
