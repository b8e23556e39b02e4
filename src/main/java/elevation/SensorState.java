package elevation;

public class SensorState {
    private static SensorState instance;
    private boolean enabled;
    
    /**
     * Created lazily on the first call; every caller shares this one instance, with enabled
     * starting false.
     */
    public static SensorState getInstance() {
        if (instance == null) {
            instance = new SensorState();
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
