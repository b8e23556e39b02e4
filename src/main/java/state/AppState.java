/*
 * Lazily creates one shared AppState. Its wifi and mobile connections live in a nested
 * NetworkState, while the service and location flags are read and written through ServiceState's
 * own instance. activate and reset set both of those flags together, and reset also replaces both
 * connections with fresh, unconnected ones. isNetworkAvailable is true when either connection is
 * marked connected.
 */
package state;

import elevation.ServiceState;

/**
 * Network and location state of the app. The service and location flags are kept in
 * elevation.ServiceState; wifi and mobile here.
 */
public class AppState {

    private static AppState instance;
    private final NetworkState networkState = new NetworkState();

    /**
     * synchronized so that two first calls from different threads create only one instance.
     */
    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /** The location producer runs, so locations can come. */
    public void activate() {
        ServiceState.getInstance().setServiceEnabled(true);
        ServiceState.getInstance().setLocationEnabled(true);
    }

    public void reset() {
        ServiceState.getInstance().setServiceEnabled(false);
        ServiceState.getInstance().setLocationEnabled(false);
        // reset puts in new objects instead of clearing the fields, so a Connection fetched before
        // reset is no longer the one consulted; fetch it again after a reset.
        networkState.wifi = new Connection();
        networkState.mobile = new Connection();
    }

    public NetworkState getNetworkState() {
        return networkState;
    }

    public boolean isNetworkAvailable() {
        // Only the connected flags count here; the enabled flags are not read.
        return networkState.wifi.connected || networkState.mobile.connected;
    }

    public boolean isLocationAvailable() {
        // Reads only the location flag; the service flag does not affect the result.
        return ServiceState.getInstance().isLocationEnabled();
    }

    public static class NetworkState {
        private Connection wifi = new Connection();
        private Connection mobile = new Connection();

        public Connection getWifi() {
            return wifi;
        }

        public Connection getMobile() {
            return mobile;
        }
    }

    public static class Connection {
        private boolean enabled;
        /**
         * Defaults to false, so a fresh connection counts as unavailable until setConnected(true)
         * is called.
         */
        private boolean connected;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setConnected(boolean connected) {
            this.connected = connected;
        }
    }
}
