/*
 * Decides whether a new elevation lookup is due by comparing the time elapsed and the distance
 * moved since the last lookup against a window and a metre limit, both fixed at construction.
 */
package tracking;

import android.location.Location;

/**
 * Lets a lookup through when there was none yet, when the window has passed since the last one,
 * or when the place moved at least the limit in metres from the last one.
 */
public class ElevationFilter {

    private final long windowMillis;
    private final double limit;

    public ElevationFilter(long windowMillis, double limit) {
        this.windowMillis = windowMillis;
        this.limit = limit;
    }

    public boolean accept(Location last, Location current, long lastTime, long now) {
        // A lastTime of 0 or less counts as no earlier lookup. For example, with a window of 60000
        // ms, lastTime 1000 and now 61000 pass on time alone.
        if (last == null || lastTime <= 0 || now - lastTime >= windowMillis) {
            return true;
        }
        // distanceTo gives metres; with a limit of 0 every place passes, including the same place.
        return last.distanceTo(current) >= limit;
    }
}
