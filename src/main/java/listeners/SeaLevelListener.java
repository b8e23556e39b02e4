/*
 * Single-method listener, so a lambda can receive each pressure update.
 */
package listeners;

import source.ElevationSource;

/** A pressure in hPa and what kind of pressure it is. */
public interface SeaLevelListener {
    void onPressureChanged(double pressure, ElevationSource source);
}
