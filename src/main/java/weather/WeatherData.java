/*
 * Mutable holder of one weather observation whose fields keep sentinel values until a setter runs:
 * -9999 for temperature and dew point, -1 for pressure, humidity, precipitation and the condition
 * code, and null for the condition text. The timestamp is fixed when the object is created, not
 * when its fields are set, so it dates the object rather than the data put into it.
 */
package weather;

/**
 * Weather at a place, from the weather services. A new object holds the "unset" values that the
 * merge in ElevationManager tests for.
 */
public class WeatherData {

    /**
     * -1 is a real temperature, so the two Celsius fields use -9999 to mean unset.
     */
    private float temperature = -9999.0F;
    private float dewPoint = -9999.0F;
    private float pressure = -1.0F;
    /**
     * Humidity is never negative, so -1 cannot be mistaken for a real value.
     */
    private int humidity = -1;
    private float precipitation = -1.0F;
    private float conditionCode = -1.0F;
    private String condition;
    /**
     * final and set at construction, so copying values into a fresh object gives that copy a newer
     * timestamp.
     */
    private final long timestamp = System.currentTimeMillis();

    /** Temperature in degrees Celsius. */
    public float getTemperature() { return temperature; }
    public void setTemperature(float temperature) { this.temperature = temperature; }

    /** Dew point in degrees Celsius. */
    public float getDewPoint() { return dewPoint; }
    public void setDewPoint(float dewPoint) { this.dewPoint = dewPoint; }

    /** Sea-level pressure in hPa. */
    public float getPressure() { return pressure; }
    public void setPressure(float pressure) { this.pressure = pressure; }

    /** Relative humidity in percent. */
    public int getHumidity() { return humidity; }
    public void setHumidity(int humidity) { this.humidity = humidity; }

    public float getPrecipitation() { return precipitation; }
    public void setPrecipitation(float precipitation) { this.precipitation = precipitation; }

    public float getConditionCode() { return conditionCode; }
    public void setConditionCode(float conditionCode) { this.conditionCode = conditionCode; }

    public String getCondition() { return condition; }
    public void setCondition(String condition) { this.condition = condition; }

    /** When the data was made, in ms. */
    public long getTimestamp() { return timestamp; }
}
