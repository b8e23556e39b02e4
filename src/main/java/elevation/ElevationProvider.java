/*
 * Asks its elevation sources in the order they were added and returns the first answer, reporting
 * each outcome to the optional listener. The config handed to every source comes from the first
 * registered pressure store, or is null when none was added. With no sources added it always
 * returns null.
 */
package elevation;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.barometer.ServiceProvider;
import model.NetworkElevation;
import sources.ElevationSource;
import sources.PressureStore;

/**
 * Gives the network elevation of a place from its elevation sources, with the key from its store.
 * Never throws: a failure is told to the listener and gives null.
 */
public class ElevationProvider {

    /**
     * Reported as the source name for every load, whichever ElevationSource answered or failed.
     */
    private static final String SOURCE = "EXA_API";
    // Error codes for ElevationListener.onLoadFailed: no answer, key or time rejected
    private static final long LOAD_FAILED = 1;
    private static final long KEY_REJECTED = 3;

    /**
     * Only the first store is ever read; any further stores are kept but do not change the config
     * passed on.
     */
    private final List<PressureStore> stores = new ArrayList<>();
    private final List<ElevationSource> sources = new ArrayList<>();
    private ElevationListener listener;

    public static ElevationProvider getDefault(Context context) {
        return ServiceProvider.getManager(context);
    }

    public void addPressureStore(PressureStore store) {
        stores.add(store);
    }

    public void addElevationSource(ElevationSource source) {
        sources.add(source);
    }

    public void setListener(ElevationListener listener) {
        this.listener = listener;
    }

    public boolean isEnabled() {
        return !sources.isEmpty();
    }

    /**
     * A failing source does not end the search: its exception is reported and the next source is
     * tried. With sources A and B where A throws, B's answer is returned after one onLoadFailed
     * call. The store's config is fetched again for each source tried.
     */
    public NetworkElevation getElevation(double latitude, double longitude, boolean forceRefresh) {
        for (ElevationSource source : sources) {
            try {
                NetworkElevation elevation = source.getElevation(latitude, longitude, forceRefresh,
                        stores.isEmpty() ? null : stores.get(0).getConfig());
                if (listener != null) {
                    listener.onLoaded(SOURCE, elevation.getElevation());
                }
                return elevation;
            } catch (Exception e) {
                if (listener != null) {
                    // A SecurityException maps to code 3 and any other exception to code 1; the
                    // exception's message is passed through and may be null.
                    listener.onLoadFailed(SOURCE, e instanceof SecurityException ? KEY_REJECTED : LOAD_FAILED, e.getMessage());
                }
            }
        }
        // Reached when no source was added or every source threw.
        return null;
    }
}
