/*
 * Sensor speed setting with the single value FAST, taken by PressureSensor's constructor.
 */
package config;

public enum SensorSpeed {
    FAST
}
