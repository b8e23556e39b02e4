/*
 * Four single sources followed by All; reordering the constants changes every ordinal.
 */
package model;

/** The altitude sources; their ordinals index the five-slot altitude and status lists. */
public enum TrendPeriod {
    Network,
    Sensor,
    GPS,
    LocationServices,
    All
}
