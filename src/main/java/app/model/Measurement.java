package app.model;

import pressure.AltitudeMode;
import pressure.PressureSource;

/**
 * Holds four pressure variants plus optional bounds and average, each guarded by its own flag.
 */
public class Measurement {
    private long timestamp;
    private float rawStationValue;
    private float rawDeviceValue;
    private float networkStationValue;
    private float networkDeviceValue;

    /**
     * valueFor never returns this; it is reachable only through getPrimaryValue().
     */
    private float primaryValue;

    private float upperBound;
    private float lowerBound;
    private float average;

    /**
     * Flags start false and are independent of the values: setUpperBound, setLowerBound and
     * setAverage leave their flags unchanged, so callers must set both.
     */
    private boolean upperBoundSet = false;
    private boolean lowerBoundSet = false;
    private boolean averageSet = false;

    public Measurement(long timestamp, float rawStationValue, float rawDeviceValue,
                       float networkStationValue, float networkDeviceValue,
                       float primaryValue) {
        this.timestamp = timestamp;
        this.rawStationValue = rawStationValue;
        this.rawDeviceValue = rawDeviceValue;
        this.networkStationValue = networkStationValue;
        this.networkDeviceValue = networkDeviceValue;
        this.primaryValue = primaryValue;
    }

    public float getPrimaryValue() {
        return primaryValue;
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

    public float getUpperBound() {
        return upperBound;
    }

    public float getLowerBound() {
        return lowerBound;
    }

    public float getAverage() {
        return average;
    }

    public long getTimestamp() {
        return timestamp;
    }


    public boolean isUpperBoundSet() {
        return upperBoundSet;
    }

    public boolean isLowerBoundSet() {
        return lowerBoundSet;
    }

    public boolean isAverageSet() {
        return averageSet;
    }

    public void setUpperBound(float upperBound) {
        this.upperBound = upperBound;
    }

    public void setLowerBound(float lowerBound) {
        this.lowerBound = lowerBound;
    }

    public void setAverage(float average) {
        this.average = average;
    }

    public void setUpperBoundSet(boolean upperBoundSet) {
        this.upperBoundSet = upperBoundSet;
    }

    public void setLowerBoundSet(boolean lowerBoundSet) {
        this.lowerBoundSet = lowerBoundSet;
    }

    public void setAverageSet(boolean averageSet) {
        this.averageSet = averageSet;
    }
}
