package elevation;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import network.ElevationService;
import network.WeatherConditionsService;
import source.ElevationSource;
import listeners.ElevationListener;
import listeners.SeaLevelListener;
import listeners.WeatherListener;
import model.NetworkElevation;
import weather.WeatherData;
import tracking.AltitudeModel;
import tracking.ElevationFilter;

/**
 * Requests network elevation, sea level pressure and weather conditions for incoming
 * locations and passes the results on to the listeners.
 */

@SuppressWarnings("WeakerAccess")
public class ElevationManager
{
    /**
     * Fallback user agent for the lookup tasks, used only when the manager is no longer reachable
     * through their weak references. The device release, model and build id are filled in once,
     * when the class loads.
     */
    private static final String USER_AGENT = String.format(Locale.US,"Mozilla/5.0 (Linux; Android %s; %s Build/%s; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/68.0.3440.91 Mobile Safari/537.36",
            Build.VERSION.RELEASE, Build.MODEL, Build.ID);

    private final Context appContext;

    // Notified when the altitude model was updated
    private final ElevationUpdater elevationUpdater;

    private final AltitudeModel elevationSink;

    //Handler for passing location along
    private final WeakReference<ElevationListener> locationListener;

    //Handler for passing sea level pressure along
    private final WeakReference<SeaLevelListener> seaLevelListener;

    //Handler for passing weather data along
    private final WeakReference<WeatherListener> weatherListener;

    // Error listener
    public interface ErrorListener
    {
        void onError(String errorMsg);
    }

    private WeakReference<ErrorListener> errorListener;

    private WeatherData weather = null;
    private Location weatherLocation = null;
    private ElevationFilter weatherFilter = null;

    private double altitudeRaw = -1.0;
    private long lastFixTime = -1;


    private Location networkLocation = null;
    private ElevationFilter networkFilter = null;

    /**
     * Last sea level pressure from the network, -1 until one arrives. It is reported again when
     * elevationFilter rejects a request.
     */
    private double lastSeaLevelPressure = -1.0;
    private long lastSeaLevelPressureTime = -1;
    private Location lastSeaLevelPressureLocation = null;
    private ElevationFilter elevationFilter = null;

    private ElevationProvider elevationSource = null;

    // Location and elevation requests session
    private double[] pendingCoords = null;
    /**
     * Set while a network elevation lookup runs, from the moment onNetworkLocation starts it until
     * its result is in. While it is set, onNetworkLocation stores the newest coordinates in
     * pendingCoords instead of starting another thread.
     */
    private volatile boolean updating = false;
    /**
     * Holds latitude and longitude of a sea level pressure request that arrived while a lookup was
     * running or that the executor rejected. It is replaced, not appended, so only the newest
     * request is kept.
     */
    private double[] queuedCoords = null;
    /**
     * True from ElevationLookupTask.onPreExecute until its onPostExecute.
     */
    private boolean fetchingSeaLevel = false;
    /**
     * True while a WeatherLookupTask runs; requestWeather drops every call while it is set, forced
     * ones included.
     */
    private boolean busy;

    // Previously retrieved network elevation
    private double networkElevation = -9998.0;
    /**
     * Time and location of the last network elevation, handed to locationFilter together with the
     * new location.
     */
    private long lastUpdateTime = -1;
    private Location lastLocation = null;
    private ElevationFilter locationFilter = null;

    //Barometer manager for local barometer sensor management
    private final BarometerManager barometer;

    //Networking specific fields
    private ConnectivityManager connectivityManager = null;
    /**
     * Result of isConnected, reused for 3 seconds after each real check.
     */
    private long lastConnectivityCheck = 0;
    private boolean connected = false;

    public ElevationManager(Context context,
                            BarometerManager barometerManager,
                            AltitudeModel altitudeModel,
                            ElevationUpdater updateListener,
                            ElevationListener locationChangeListener,
                            SeaLevelListener seaLevelChangeListener,
                            WeatherListener weatherChangeListener)
    {
        elevationSink = altitudeModel;
        appContext = context;
        barometer = barometerManager;
        elevationUpdater = updateListener;

        locationListener = new WeakReference<>(locationChangeListener);
        seaLevelListener = new WeakReference<>(seaLevelChangeListener);
        weatherListener = new WeakReference<>(weatherChangeListener);
    }

    /**
     * Result of a background lookup. Only ElevationLookupTask sets seaLevelPressure, and values
     * at or below 0 are discarded.
     */
    private static class ElevationResult
    {
        long timestamp;
        Location location;
        WeatherData weather;
        float seaLevelPressure;
    }
    /**
     * Use the elevation provider that was set, or the default provider
     * @return One of elevation providers
     */
    private ElevationProvider getElevationSource()
    {
        // With no provider set, the default is fetched again on every call.
        if (elevationSource == null) {
            return ElevationProvider.getDefault(appContext);
        }
        return elevationSource;
    }

    /**
     * Retrieve the default user agent from settings
     * @param context Context from where we pull default user agent
     * @return String form of default user agent
     */
    public static String defaultUserAgent(Context context)
    {
        return WebSettings.getDefaultUserAgent(context);
    }

    /**
     * The error listener is optional; errors are only reported while one is set and still
     * reachable.
     */
    private void notifyError(String message)
    {
        if (errorListener != null && errorListener.get() != null) {
            errorListener.get().onError(message);
        }
    }


    private void notifyLocation(Location location)
    {
        if (locationListener != null && locationListener.get() != null) {
            locationListener.get().onLastKnownLocation(location);
        }
    }


    /**
     * Runs on the ElevationRequest thread, so the listener and altitude model calls here happen
     * off the main thread. Elevations at or below -100 are neither cached nor reported, but a
     * pending request is still considered below.
     */
    private void applyNetworkElevation(final double elevation, final Location location)
    {
        if (elevation > -100) {
            // Report all valid elevations
            try {
                // Part I -- cache the results
                networkElevation = elevation;
                lastLocation = location;
                lastUpdateTime = System.currentTimeMillis();
                if (locationListener.get() != null) {
                    locationListener.get().updateLocationServicesAltitude(elevation);
                }
            } catch (Exception e) {
                notifyError("onNetworkElevationChanged: Part I. " + e.getLocalizedMessage());
            }
            // A separate try block, so a failing elevation listener does not keep the value from
            // reaching the altitude model.
            try {
                // Part II -- pass the elevation to the altitude model
                if (elevationSink != null) {
                    elevationSink.setNetworkElevation((float) elevation);
                    if (elevationUpdater != null) {
                        elevationUpdater.onUpdate(elevationSink);
                    }
                }
            } catch (Exception e) {
                notifyError("onNetworkElevationChanged: Part II. " + e.getLocalizedMessage());
            }
        }
        //If we've already kicked off an update, we shouldn't start a new one
        if (!updating) {
            // Starts the lookup that onNetworkLocation saved while another was running.
            // pendingCoords stays set when there is neither a network nor an enabled source, so a
            // later call can retry it.
            if (pendingCoords != null) {
                boolean hasNetwork;
                try {
                    hasNetwork = isConnected();
                } catch (Exception e) {
                    // If we can't tell whether we're connected, continue as offline
                    notifyError("onNetworkElevationChanged: Part III. " + e.getLocalizedMessage());
                    hasNetwork = false;
                }
                try {
                    // If we're connected or the elevation source is enabled, get elevation
                    if (hasNetwork || getElevationSource().isEnabled()) {
                        if (pendingCoords != null) {
                            double latitude = pendingCoords[0];
                            double longitude = pendingCoords[1];
                            // hasNetwork goes in as the forceRefresh argument of the provider
                            // call.
                            new Thread(new ElevationRequest(this, hasNetwork, latitude, longitude)).start();
                        }
                        pendingCoords = null;
                    }
                } catch (Exception e) {
                    notifyError("onNetworkElevationChanged: Part IV. " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Handle a sea level pressure retrieved from the network
     *
     * @param pressure The sea level pressure from the network
     */
    private void applySeaLevelPressure(float pressure, Location sourceLocation)
    {
        // Only ElevationLookupTask.onPostExecute calls this, with values above 0 and after
        // fetchingSeaLevel was cleared, so a queued request can start below.
        if (pressure > 0) {
            // Update sea level pressure
            lastSeaLevelPressureTime = System.currentTimeMillis();
            lastSeaLevelPressureLocation = sourceLocation;
            lastSeaLevelPressure = pressure;
            if (seaLevelListener.get() != null) {
                seaLevelListener.get().onPressureChanged(lastSeaLevelPressure, ElevationSource.NETWORK_SEA_LEVEL);
            }
            // A network sea level pressure replaces the standard atmosphere in the barometer's
            // altitude calculation.
            if (barometer != null) {
                barometer.setSeaLevelPressure(pressure);
                barometer.setSeaLevelPressureRequired(false);
                ProviderState.getInstance().getSensorState().setSeaLevelKnown(true);
            }
        }
        /*
         * If a request was queued while another one was running, start it now
         */
        if (isConnected() && !fetchingSeaLevel) {
            // Request a new sea level pressure if queued
            if (queuedCoords != null) {
                // On rejection queuedCoords is kept for the next successful lookup. A failed
                // lookup never reaches this method, so the queue then waits until
                // requestSeaLevelPressure runs again.
                try {
                    Location location = new Location("SampleLocation");
                    location.setLatitude(queuedCoords[0]);
                    location.setLongitude(queuedCoords[1]);
                    new ElevationLookupTask(this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
                    queuedCoords = null;
                } catch (RejectedExecutionException r) {
                    // Will try again in a little
                }
            }
        }
    }

    /**
     * Handle updated weather data
     */
    private void applyWeather(WeatherData data, Location location)
    {
        // A failed lookup keeps the previous weather and notifies nobody.
        if (data != null) {
            this.weather = data;
            this.weatherLocation = location;
            if (weatherListener.get() != null) {
                weatherListener.get().onWeatherChanged(data);
            }
        }
    }

    // Filtering support

    /**
     * Set filter for sea level pressure requests
     *
     * @param filter New filter
     */
    public void setElevationFilter(ElevationFilter filter)
    {
        this.elevationFilter = filter;
    }


    /**
     * Set filter for incoming weather changes
     *
     * @param filter New filter
     */
    public void setWeatherFilter(ElevationFilter filter)
    {
        this.weatherFilter = filter;
    }
    /**
     * Request the network elevation for a location if connected or appropriate,
     * otherwise just pass the location along
     *
     * @param location New location to use
     * @return True if a request was made while connected, false if not
     */
    public boolean onNetworkLocation(Location location)
    {
        // Returns true only when the location passed locationFilter and the device was connected.
        // A rejected location reports networkElevation again, which is -9998 until the first
        // network elevation.
        if (location != null && ProviderState.getInstance().isNetworkActive()) {
            /*
             * Make sure this location passes any filtering, then make requests
             * based on network availability.
             */
            if (locationFilter == null || locationFilter.accept(lastLocation, location, lastUpdateTime, System.currentTimeMillis())) {
                if (isConnected()) {
                    // If we're already processing, save the coords
                    if (updating) {
                        // Save the latest coordinates but do an update first
                        pendingCoords = new double[] { location.getLatitude(), location.getLongitude() };
                    }
                    // Otherwise, start a new elevation update
                    else {
                        // Each request gets a new thread. Location-driven lookups pass false as
                        // forceRefresh.
                        updating = true;
                        new Thread(new ElevationRequest(this, false, location.getLatitude(), location.getLongitude())).start();
                        // Reset the pending coords, since we updated with what we had
                        pendingCoords = null;
                    }
                    /*
                     * If the barometer is available and not suppressed, also request the sea level pressure
                     */
                    if (barometer != null && barometer.hasSensor() && !barometer.isSuppressed()) {
                        // The sea level pressure is only fetched when a local barometer exists,
                        // because applySeaLevelPressure feeds it to that barometer.
                        requestSeaLevelPressure(location, ElevationSource.NETWORK_SEA_LEVEL);
                    }
                    return true;
                } else {
                    // When offline, the barometer falls back to the standard atmosphere if no sea
                    // level pressure is known, and the location is passed on without an elevation.
                    if(barometer != null)
                        barometer.setSeaLevelPressureRequired(false);
                    notifyLocation(location);
                }
            } else if (locationListener.get() != null) {
                // Filtered out, report the last elevation again
                locationListener.get().updateLocationServicesAltitude(networkElevation);
            }
        }
        // Otherwise, just update the location, part III
        else {
            // If either the source settings or the fallback is enabled, nothing happens here.
            // Otherwise an enabled provider is queried, and failing that the location, which may
            // be null, is passed on.
            if (!ProviderState.getInstance().getGpsState().isEnabled() && !ProviderState.getInstance().isFallbackActive()) {
                // If the source is enabled, use it
                if (location != null && getElevationSource().isEnabled()) {
                    // Start a new elevation update
                    new Thread(new ElevationRequest(this, false, location.getLatitude(), location.getLongitude())).start();
                } else {
                    notifyLocation(location);
                }
            }
        }
        return false;
    }

    /**
     * Request the sea level pressure for a location
     */
    public void requestSeaLevelPressure(Location location, ElevationSource source)
    {
        // Only NETWORK_SEA_LEVEL requests are handled; other sources and null locations are
        // ignored.
        if (source == ElevationSource.NETWORK_SEA_LEVEL && location != null) {
            if (isConnected() && elevationFilter == null || elevationFilter != null &&
                    elevationFilter.accept(lastSeaLevelPressureLocation, location, lastSeaLevelPressureTime, System.currentTimeMillis())) {
                // While a lookup runs, only the newest coordinates are kept. applySeaLevelPressure
                // starts them after a successful lookup.
                if (fetchingSeaLevel) {
                    queuedCoords = new double[] { location.getLatitude(), location.getLongitude() };
                } else {
                    try {
                        // onPreExecute runs inside executeOnExecutor and sets fetchingSeaLevel. A
                        // second call for the same location right after this one, as from
                        // onLocationChanged, therefore queues instead of starting another task.
                        new ElevationLookupTask(this)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
                        queuedCoords = null;
                    } catch (RejectedExecutionException r) {
                        // When the executor is full, the coordinates are kept for the next
                        // completed lookup.
                        queuedCoords = new double[]{location.getLatitude(), location.getLongitude()};
                    }
                }
            } else if (seaLevelListener != null && seaLevelListener.get() != null) {
                // The filter rejected the request, so the cached value is reported: -1 before any
                // network value has arrived.
                seaLevelListener.get().onPressureChanged(lastSeaLevelPressure,
                        ElevationSource.NETWORK_SEA_LEVEL);
            }
        }
    }

    /**
     * Request updated weather conditions unless a request is running or the
     * filter rejects the location
     */
    public void requestWeather(Location location, boolean force)
    {
        // With no weather yet, the filter gets 0 as the last update time.
        long lastTimestamp = weather == null ? 0 : weather.getTimestamp();
        if (busy) {
            return;
        }

        // force skips the filter but not the busy check above.
        if (force || weatherFilter == null || weatherFilter.accept(weatherLocation, location, lastTimestamp, System.currentTimeMillis())) {
            try {
                // A rejected task is dropped: nothing is queued and no cached weather is reported.
                new WeatherLookupTask(this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, location);
            } catch (RejectedExecutionException r) {
                // rejected
            }
        } else if (weatherListener != null && weatherListener.get() != null) {
            // The cached weather is still null before the first successful lookup.
            weatherListener.get().onWeatherChanged(weather);
        }
    }

    /**
     * Get the default user agent of this device
     * @return String containing the user agent
     */
    public String getUserAgent()
    {
        return defaultUserAgent(appContext);
    }

    /**
     * Retrieve boolean for device network status with reasonable timing between calls
     * @return Boolean for network availability
     */
    public boolean isConnected()
    {
        // Example: a check at 10000 ms is reused by calls up to 12999 ms. Without a context, the
        // previous value, false at first, is returned and the timer still restarts.
        if (System.currentTimeMillis() - lastConnectivityCheck < 3000) {
            return connected;
        }

        if (appContext != null) {
            try {
                if (connectivityManager == null) {
                    connectivityManager =
                            (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                }
                if (connectivityManager != null) {
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    connected = activeNetwork != null && activeNetwork.isConnected();
                }
                // Failsafe
                else {
                    connected = false;
                }
            } catch (Exception e) {
                // Any failure reading the network state counts as offline.
                connected = false;
            }
        }
        lastConnectivityCheck = System.currentTimeMillis();
        return connected;
    }

    /**
     * Call the on network location handler so we make appropriate API calls when the location is updated
     * Also schedule conditions and elevation for updating if appropriate
     * @param location New location
     */
    public void onLocationChanged(Location location)
    {
        // Update location when appropriate (filtered for network, immediate otherwise)
        onNetworkLocation(location);
        // Update weather when appropriate
        requestWeather(location, false);
        // Update sea level pressure when appropriate
        requestSeaLevelPressure(location, ElevationSource.NETWORK_SEA_LEVEL);
    }

    /**
     * Set the source for elevation data
     *
     * @param source New query source
     */
    public void setElevationSource(ElevationProvider source)
    {
        this.elevationSource = source;
    }

    /**
     * Set filter for incoming location changes
     *
     * @param filter New filter
     */
    public void setNetworkFilter(ElevationFilter filter)
    {
        this.networkFilter = filter;
    }


    /**
     * Set filter for network elevation requests
     *
     * @param filter New filter
     */
    public void setLocationFilter(ElevationFilter filter)
    {
        this.locationFilter = filter;
    }

    /**
     * A private class for making requests for elevation data
     */
    private static class ElevationRequest implements Runnable
    {
        private final WeakReference<ElevationManager> manager;
        private final double latitude;
        private final double longitude;
        private final boolean forceRefresh;

        /**
         * latLng must hold at least latitude and longitude; any extra values are ignored.
         */
        ElevationRequest(ElevationManager managerRef, boolean force, double... latLng)
        {
            manager = new WeakReference<>(managerRef);
            latitude = latLng[0];
            longitude = latLng[1];
            forceRefresh = force;
        }

        public void run()
        {
            // The manager may have been collected before the thread started; then nothing is
            // reported.
            ElevationManager mgr = manager.get();
            if (mgr == null)
                return;

            mgr.updating = true;
            ElevationProvider source = mgr.getElevationSource();
            NetworkElevation data = source.getElevation(latitude, longitude, forceRefresh);
            // Cleared before the result is applied, so applyNetworkElevation starts the lookup
            // saved in pendingCoords meanwhile.
            mgr.updating = false;
            Location location = new Location("SampleLocation.NetworkManager");
            // With a result, the reported location uses the coordinates the provider returned.
            // Without one, the requested coordinates are passed on with no elevation.
            if (data != null) {
                location.setLatitude(data.getLatitude());
                location.setLongitude(data.getLongitude());
                mgr.applyNetworkElevation(data.getElevation(), location);
            } else {
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                mgr.notifyLocation(location);
            }
        }
    }

    /**
     * Thread for getting weather conditions
     */
    private static class WeatherLookupTask extends AsyncTask<Location, Void, ElevationResult>
    {
        private final WeakReference<ElevationManager> manager;

        WeatherLookupTask(ElevationManager managerRef)
        {
            manager = new WeakReference<>(managerRef);
        }

        /**
         * Queries WeatherConditionsService first, then fills gaps from ElevationService. The
         * cached network elevation is passed as the altitude argument, or 0 once the manager is
         * gone.
         */
        protected ElevationResult doInBackground(Location... locations)
        {
            ElevationResult result = new ElevationResult();
            result.location = locations[0];
            result.timestamp = System.currentTimeMillis();
            double elevation = 0.0;
            String userAgent = USER_AGENT;
            if (manager.get() != null) {
                elevation = manager.get().networkElevation;
                userAgent = manager.get().getUserAgent();
            }
            try {
                result.weather = WeatherConditionsService.getWeather(userAgent,
                        locations[0].getLatitude(), locations[0].getLongitude(),
                        elevation);
            } catch (Exception e) {
                // A failed first query leaves weather null; the local data below may still supply
                // a result.
                Log.d("Barometer", "Failed to get weather conditions: " + e.toString());
                e.printStackTrace();
            }

            // Try to pull more local weather
            WeatherData local = null;
            try {
                local = ElevationService.getWeather(userAgent, locations[0].getLatitude(),
                        locations[0].getLongitude());
            } catch (Exception ignored) {
                // ignore local errors
            }
            /*
             * If there's local data, use it for every value the other data lacks
             */
            if (local != null) {
                // Make sure the object exists first
                if (result.weather == null) {
                    result.weather = new WeatherData();
                }
                // Weather condition
                if (local.getConditionCode() >= 0.0F) {
                    // A valid local condition always replaces the first service's one. The other
                    // values are only filled in when missing.
                    result.weather.setConditionCode(local.getConditionCode());
                    result.weather.setCondition(local.getCondition());
                }

                // Dew point is not set or is an error code
                if (result.weather.getDewPoint() < -100.0F &&
                        local.getDewPoint() >= -100.0F &&
                        local.getDewPoint() < 100.0F) {
                    // The local dew point is only taken when it is from -100 up to, but not
                    // including, 100.
                    result.weather.setDewPoint(local.getDewPoint());
                }
                // Pressure is not set
                if (result.weather.getPressure() < 0.0F && local.getPressure() > 0.0F) {
                    result.weather.setPressure(local.getPressure());
                }
                // Temperature is not set or is an error code
                if (result.weather.getTemperature() < -1000.0F &&
                        local.getTemperature() > -1000.0F) {
                    result.weather.setTemperature(local.getTemperature());
                }

                // Figure out humidity from dew point and temperature
                if (result.weather.getHumidity() < 0 &&
                        local.getDewPoint() > -100.0F &&
                        local.getTemperature() > -100.0F) {
                    // Magnus approximation with Celsius constants: relative humidity is the
                    // saturation vapour pressure at the dew point divided by that at the
                    // temperature. Example: dew point 10 and temperature 20 give exp(0.6965) /
                    // exp(1.3401) * 100 = 52.5, stored as 52.
                    double humidity = Math.exp(17.625 * local.getDewPoint() / (local.getDewPoint() + 243.04)) /
                            Math.exp(17.625 * local.getTemperature() / (local.getTemperature() + 243.04)) * 100.0;
                    if (humidity >= 0.0 && humidity <= 100.0) {
                        result.weather.setHumidity((int) humidity);
                    }
                    // The local dew point is stored even when the humidity fell out of range, and
                    // it replaces any dew point from the first service.
                    result.weather.setDewPoint(local.getDewPoint());
                }

                // Precipitation data
                if (result.weather.getPrecipitation() < 0.0F && local.getPrecipitation() > 0.0F) {
                    result.weather.setPrecipitation(local.getPrecipitation());
                }
            }
            // Never null; weather is null when both services failed.
            return result;
        }

        @Override
        protected void onPostExecute(ElevationResult wrapper)
        {
            super.onPostExecute(wrapper);
            // busy is only cleared while the manager is still reachable.
            if(wrapper != null && manager.get() != null) {
                manager.get().busy = false;
                manager.get().applyWeather(wrapper.weather, wrapper.location);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if(manager != null) {
                manager.get().busy = true;
            }
        }
    }

    /**
     * Thread for getting the sea level pressure of a location
     */
    private static class ElevationLookupTask extends AsyncTask<Location, Void, ElevationResult>
    {
        private final WeakReference<ElevationManager> manager;

        ElevationLookupTask(ElevationManager managerRef)
        {
            manager = new WeakReference<>(managerRef);
        }

        @Override
        protected ElevationResult doInBackground(Location... params)
        {
            double latitude = params[0].getLatitude();
            double longitude = params[0].getLongitude();
            ElevationResult result = new ElevationResult();
            String userAgent = USER_AGENT;
            double elevation;
            if (manager.get() != null) {
                userAgent = manager.get().getUserAgent();
                elevation = manager.get().networkElevation;
            } else {
                elevation = 0.0;
            }
            result.location = params[0];
            result.timestamp = System.currentTimeMillis();

            // ElevationService is asked first. A result at or below 0 counts as missing and falls
            // through to WeatherConditionsService, which also gets the cached network elevation.
            result.seaLevelPressure = ElevationService.getSeaLevelPressure(userAgent, latitude, longitude);
            // No value from the first service, try the second one
            if (result.seaLevelPressure <= 0) {
                result.seaLevelPressure = WeatherConditionsService.getSeaLevelPressure(userAgent, latitude, longitude, elevation);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ElevationResult result)
        {
            super.onPostExecute(result);
            if (null == manager.get()){
                return;
            }
            // Cleared before the result is applied, so applySeaLevelPressure can start a queued
            // request. A result at or below 0 only clears the flag.
            manager.get().fetchingSeaLevel = false;
            if(result != null && result.seaLevelPressure > 0.0f) {
                manager.get().applySeaLevelPressure(result.seaLevelPressure,result.location);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (manager.get() != null) {
                manager.get().fetchingSeaLevel = true;
            }
        }
    }
}
