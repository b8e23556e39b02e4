/*
 * Names the services that weather values can come from, one constant each.
 */
package types;

/** The weather services that give the sea-level pressure and temperature. */
public enum WeatherSource {
    Aviation,
    METNorway
}
