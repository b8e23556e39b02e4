/*
 * Fetches the elevation of a place from the remote service and caches the last answer together
 * with the place and time it was asked for. Each call builds a Location from the coordinates.
 * Unless the call is forced, it returns the cached answer when the optional filter rejects the
 * move since the last lookup. Otherwise it sends a request carrying the default user agent and the
 * two header values from the config.
 */
package sources;

import android.content.Context;
import android.location.Location;
import android.webkit.WebSettings;

import org.json.JSONObject;

import config.PressureConfig;
import model.NetworkElevation;
import network.ElevationService;
import tracking.ElevationFilter;

/**
 * Asks the elevation service for the elevation of a place. The last answer is given again while
 * the filter does not accept the new place and time.
 */
public class ElevationSource {

    private final Context context;
    private ElevationFilter filter;
    private NetworkElevation last;
    private Location lastLocation;
    private long lastTime;

    public ElevationSource(Context context) {
        // Holding the application context keeps this object from retaining a caller's activity.
        this.context = context.getApplicationContext();
    }

    public void setFilter(ElevationFilter filter) {
        this.filter = filter;
    }

    /**
     * Throws when the service gives no answer; a SecurityException when it rejects the key.
     */
    public NetworkElevation getElevation(double latitude, double longitude, boolean forceRefresh, PressureConfig config) throws Exception {
        Location location = new Location("network");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        long now = System.currentTimeMillis();
        // When no filter is set or no answer has been received yet, every call goes to the
        // service.
        if (!forceRefresh && last != null && filter != null && !filter.accept(lastLocation, location, lastTime, now)) {
            return last;
        }
        // The key bytes are turned into header text with the platform's default charset.
        JSONObject answer = ElevationService.request(WebSettings.getDefaultUserAgent(context),
                "/elevation?lat=" + latitude + "&lon=" + longitude,
                "X-Api-Key", new String(config.getKey()), "X-Time-Key", new String(config.getTimeKey()));
        // The cached coordinates are the ones the service returned, while lastLocation keeps the
        // place that was asked for, and that place is what the filter compares against.
        last = new NetworkElevation(answer.getDouble("latitude"), answer.getDouble("longitude"), answer.getDouble("elevation"));
        // The cache changes only after a successful parse, so a thrown request or JSON error
        // leaves the previous answer and its time in place.
        lastLocation = location;
        lastTime = now;
        return last;
    }
}
