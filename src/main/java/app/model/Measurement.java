package app.model;

import pressure.AltitudeMode;
import pressure.PressureSource;

/**
 * Holds four pressure variants plus optional changes of three of them, each with its own flag.
 */
public class Measurement {
    private long timestamp;
    private float rawStationValue;
    private float rawDeviceValue;
    private float networkStationValue;
    private float networkDeviceValue;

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

    public Measurement(long timestamp, float rawStationValue, float rawDeviceValue,
                       float networkStationValue, float networkDeviceValue,
                       float altitude) {
        this.timestamp = timestamp;
        this.rawStationValue = rawStationValue;
        this.rawDeviceValue = rawDeviceValue;
        this.networkStationValue = networkStationValue;
        this.networkDeviceValue = networkDeviceValue;
        this.altitude = altitude;
    }

    public float getAltitude() {
        return altitude;
    }

    public float getRawStationValue() {
        return rawStationValue;
    }

    public float getRawDeviceValue() {
        return rawDeviceValue;
    }

    public float getNetworkStationValue() {
        return networkStationValue;
    }

    public float getNetworkDeviceValue() {
        return networkDeviceValue;
    }

    /**
     * Any source other than Network, including null, selects the raw values; any mode other than
     * STATION, including null, selects the device value. Comparing with == means null never throws
     * here.
     */
    public float valueFor(PressureSource source, AltitudeMode type) {
        if (PressureSource.Network == source)
            return (AltitudeMode.STATION == type ? networkStationValue : networkDeviceValue);
        return (AltitudeMode.STATION == type ? rawStationValue : rawDeviceValue);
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
