/*
 * Tags a pressure value with both its origin and whether it is local or sea-level.
 */
package source;

/** What a pressure value is: local or sea-level, from the network or the barometer. */
public enum ElevationSource {
    NETWORK_LOCAL,
    NETWORK_SEA_LEVEL,
    BAROMETER_LOCAL,
    BAROMETER_SEA_LEVEL
}
