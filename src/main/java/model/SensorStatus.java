/*
 * Four source states, ranging from fully available to not available.
 */
package model;

/** State of a pressure or altitude source, shown as a status dot. */
public enum SensorStatus {
    AVAILABLE,
    LIMITED,
    CONNECTING,
    NOT_AVAILABLE
}
