/*
 * Holds one lazily created shared instance; each setAltitude call replaces the stored altitude.
 */
package app.barometer;

public class LastAltitude {
    private double altitude;
    private static LastAltitude instance = null;

    public static LastAltitude getInstance() {
        if (instance == null) {
            instance = new LastAltitude();
        }
        return instance;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

}
