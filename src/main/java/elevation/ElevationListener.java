/*
 * Callback base with empty methods, so a subclass overrides only the events it needs.
 */
package elevation;

/**
 * Told by ElevationProvider whether its source loaded an elevation or failed to.
 */
public class ElevationListener {

    public void onLoadFailed(String source, long errorCode, String message) {
    }

    public void onLoaded(String source, double value) {
    }
}
