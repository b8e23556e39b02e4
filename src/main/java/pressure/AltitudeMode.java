/*
 * Names which of two pressures a value means: measured at the station or reduced to sea level.
 */
package pressure;

/** Which pressure is meant: at the station (as measured) or reduced to sea level. */
public enum AltitudeMode {
    STATION,
    SEA_LEVEL
}
