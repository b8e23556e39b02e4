/*
 * Holds one mutable reference to a PressureConfig; getConfig returns null until setConfig has been
 * called.
 */
package sources;

import config.PressureConfig;

/**
 * Holds the elevation service's key configuration for ElevationProvider.
 */
public class PressureStore {

    private PressureConfig config;

    public void setConfig(PressureConfig config) {
        this.config = config;
    }

    public PressureConfig getConfig() {
        return config;
    }
}
