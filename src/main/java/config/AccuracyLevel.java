/*
 * Accuracy setting with the single value NORMAL, taken by PressureSensor's constructor.
 */
package config;

public enum AccuracyLevel {
    NORMAL
}
