/*
 * Holds a process-wide GPS enabled flag, reached through one lazily created shared instance.
 */
package elevation;

public class GpsState {
    private static GpsState instance;
    /**
     * False until setEnabled(true) is called.
     */
    private boolean enabled;
    
    public static GpsState getInstance() {
        if (instance == null) {
            instance = new GpsState();
        }
        return instance;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
