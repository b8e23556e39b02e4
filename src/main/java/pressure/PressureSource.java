/*
 * Tags a pressure value with the origin that produced it, sensor or network.
 */
package pressure;

/** Where a pressure comes from: the phone's sensor or the network weather services. */
public enum PressureSource {
    Sensor,
    Network
}
