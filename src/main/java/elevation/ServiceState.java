/*
 * Keeps two process-wide flags, for whether the service and location are enabled, in one lazily
 * created shared instance; both start false and change only through their setters.
 */
package elevation;

public class ServiceState {
    private static ServiceState instance;
    private boolean serviceEnabled;
    private boolean locationEnabled;

    public static ServiceState getInstance() {
        if (instance == null) {
            instance = new ServiceState();
        }
        return instance;
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public boolean isServiceEnabled() {
        return serviceEnabled;
    }

    public void setLocationEnabled(boolean enabled) {
        this.locationEnabled = enabled;
    }

    public void setServiceEnabled(boolean serviceEnabled) {
        this.serviceEnabled = serviceEnabled;
    }
}
