/*
 * Mutable record that NmeaParser fills field by field; code outside the package can only read it.
 */
package nmea;

/** The position the last GGA/RMC sentences describe. A time of 0 means no fix. */
public class NmeaMeasurement {

    /**
     * Package-private so NmeaParser can write them directly; the getters are the only view for
     * other packages.
     */
    long time;
    double latitude;
    double longitude;
    double altitude;
    double height;
    /**
     * Stays NaN until a GGA sentence with an HDOP arrives; a later GGA without one sets it back to
     * NaN.
     */
    float accuracy = Float.NaN;

    public long getTime() {
        return time;
    }

    /** Metres above mean sea level (GGA). */
    public double getAltitude() {
        return altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Metres; NaN when the sentences give no HDOP. */
    public float getAccuracy() {
        return accuracy;
    }

    /** Geoid separation in metres (GGA). */
    public double getHeight() {
        return height;
    }
}
