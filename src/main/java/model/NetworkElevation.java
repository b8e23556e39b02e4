/*
 * Immutable value set once in the constructor. The coordinates let a caller check which place an
 * elevation belongs to, and getElevation is what ElevationProvider reports to its listener.
 */
package model;

/**
 * An elevation in metres from the elevation service, with the coordinates it answered for.
 */
public class NetworkElevation {

    private final double latitude;
    private final double longitude;
    private final double elevation;

    public NetworkElevation(double latitude, double longitude, double elevation) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public double getElevation() { return elevation; }
}
