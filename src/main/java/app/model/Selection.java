package app.model;

import pressure.AltitudeMode;
import pressure.PressureSource;

/**
 * Public mutable fields; pressure is stored without any range check.
 */
public class Selection {

    public PressureSource source;
    public AltitudeMode type;
    public double pressure;

    public Selection(PressureSource source, AltitudeMode type, double pressure) {
        this.source = source;
        this.type = type;
        this.pressure = pressure;
    }
}
