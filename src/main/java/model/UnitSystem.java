/*
 * Metric or imperial choice for displayed measurements.
 */
package model;

public enum UnitSystem {
    METRIC,
    IMPERIAL
}
