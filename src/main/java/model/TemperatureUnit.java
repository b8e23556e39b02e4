/*
 * The two temperature units a reading can be shown in.
 */
package model;

public enum TemperatureUnit {
    Celsius,
    Fahrenheit
}
