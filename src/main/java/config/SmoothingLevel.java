/*
 * Smoothing setting with the single value NORMAL, taken by PressureSensor's constructor.
 */
package config;

public enum SmoothingLevel {
    NORMAL
}
