/*
 * Stores the barometer's availability, its suppressed and paused switches and the last sea level
 * pressure estimate in one lazily created shared instance, which BarometerManager writes when it
 * finds a sensor or receives an estimate.
 */
package elevation;

public class SensorState {
    private static SensorState instance;
    private boolean enabled;
    // Barometer settings: suppressed and paused stop its use or its sampling.
    private boolean suppressed;
    private boolean paused;
    private boolean seaLevelKnown;
    /**
     * -9998 marks that no estimate is known yet, the same marker BarometerManager uses.
     */
    private float seaLevelPressure = -9998.0F;
    
    public static SensorState getInstance() {
        if (instance == null) {
            instance = new SensorState();
        }
        return instance;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setSeaLevelKnown(boolean seaLevelKnown) {
        this.seaLevelKnown = seaLevelKnown;
    }

    public void setSeaLevelPressure(float seaLevelPressure) {
        this.seaLevelPressure = seaLevelPressure;
    }
}
