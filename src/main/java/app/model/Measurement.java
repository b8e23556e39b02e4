package app.model;

import pressure.AltitudeMode;
import pressure.PressureSource;

/**
 * Holds four pressure variants plus optional changes of three of them, each with its own flag.
 */
public class Measurement {
    private long timestamp;
    private float sensorStationValue;
    private float sensorSeaLevelValue;
    private float networkStationValue;
    private float networkSeaLevelValue;

    /**
     * valueFor never returns this; it is reachable only through getAltitude().
     */
    private float altitude;

    private float sensorSeaLevelChange;
    private float sensorStationChange;
    private float networkSeaLevelChange;

    /**
     * Flags start false and are independent of the values: the three change setters leave their
     * flags unchanged, so callers must set both.
     */
    private boolean sensorSeaLevelRising = false;
    private boolean sensorStationRising = false;
    private boolean networkSeaLevelRising = false;

    public Measurement(long timestamp, float sensorStationValue, float sensorSeaLevelValue,
                       float networkStationValue, float networkSeaLevelValue,
                       float altitude) {
        this.timestamp = timestamp;
        this.sensorStationValue = sensorStationValue;
        this.sensorSeaLevelValue = sensorSeaLevelValue;
        this.networkStationValue = networkStationValue;
        this.networkSeaLevelValue = networkSeaLevelValue;
        this.altitude = altitude;
    }

    public float getAltitude() {
        return altitude;
    }

    public float getSensorStationValue() {
        return sensorStationValue;
    }

    public float getSensorSeaLevelValue() {
        return sensorSeaLevelValue;
    }

    public float getNetworkStationValue() {
        return networkStationValue;
    }

    public float getNetworkSeaLevelValue() {
        return networkSeaLevelValue;
    }

    /**
     * Any source other than Network, including null, selects the sensor values; any mode other than
     * STATION, including null, selects the sea-level value. Comparing with == means null never throws
     * here.
     */
    public float valueFor(PressureSource source, AltitudeMode type) {
        if (PressureSource.Network == source)
            return (AltitudeMode.STATION == type ? networkStationValue : networkSeaLevelValue);
        return (AltitudeMode.STATION == type ? sensorStationValue : sensorSeaLevelValue);
    }

    public float getSensorSeaLevelChange() {
        return sensorSeaLevelChange;
    }

    public float getSensorStationChange() {
        return sensorStationChange;
    }

    public float getNetworkSeaLevelChange() {
        return networkSeaLevelChange;
    }

    public long getTimestamp() {
        return timestamp;
    }


    public boolean isSensorSeaLevelRising() {
        return sensorSeaLevelRising;
    }

    public boolean isSensorStationRising() {
        return sensorStationRising;
    }

    public boolean isNetworkSeaLevelRising() {
        return networkSeaLevelRising;
    }

    public void setSensorSeaLevelChange(float sensorSeaLevelChange) {
        this.sensorSeaLevelChange = sensorSeaLevelChange;
    }

    public void setSensorStationChange(float sensorStationChange) {
        this.sensorStationChange = sensorStationChange;
    }

    public void setNetworkSeaLevelChange(float networkSeaLevelChange) {
        this.networkSeaLevelChange = networkSeaLevelChange;
    }

    public void setSensorSeaLevelRising(boolean sensorSeaLevelRising) {
        this.sensorSeaLevelRising = sensorSeaLevelRising;
    }

    public void setSensorStationRising(boolean sensorStationRising) {
        this.sensorStationRising = sensorStationRising;
    }

    public void setNetworkSeaLevelRising(boolean networkSeaLevelRising) {
        this.networkSeaLevelRising = networkSeaLevelRising;
    }
}
