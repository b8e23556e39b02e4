package app.model;

import pressure.AltitudeMode;
import pressure.PressureSource;

/**
 * Public mutable fields; weight is stored without any range check.
 */
public class Selection {

    public PressureSource source;
    public AltitudeMode type;
    public double weight;

    public Selection(PressureSource source, AltitudeMode type, double weight) {
        this.source = source;
        this.type = type;
        this.weight = weight;
    }
}
