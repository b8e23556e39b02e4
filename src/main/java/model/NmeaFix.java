/*
 * Fix record in which everything but the time is fixed at construction; the time stays 0 until
 * setTime is called. PressureSensor forwards the whole fix to the service listener and passes only
 * its altitude on to the elevation listener.
 */
package model;

/** A position fix from the GPS: NMEA sentences or a location. */
public class NmeaFix {

    private final String provider;
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final float accuracy;
    private final float height;
    /**
     * The only mutable field, so a fix can be stamped with its time after it is built.
     */
    private long time;

    public NmeaFix(String provider, double latitude, double longitude, double altitude, float accuracy, float height) {
        this.provider = provider;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.height = height;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    @Override
    public String toString() {
        return provider + " lat=" + latitude + " lon=" + longitude + " alt=" + altitude
                + " acc=" + accuracy + " height=" + height + " time=" + time;
    }
}
