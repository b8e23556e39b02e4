/*
 * Drives GPS tracking for the altitude session. Construction immediately registers for platform
 * location updates and NMEA sentences. Each GPS location with an altitude, and each valid NMEA
 * fix, reaches the elevation listener as a GPS altitude. Start and stop change the running flag,
 * the model's tracking flag and the state listener together. The NmeaManager survives stop, so a
 * later start reuses it; release drops it and the next start builds a new one.
 */
package elevation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import config.AccuracyLevel;
import config.SensorSpeed;
import config.SmoothingLevel;
import config.UpdateInterval;
import listeners.DisplayListener;
import listeners.ElevationListener;
import listeners.ErrorListener;
import listeners.SensorListener;
import listeners.ServiceListener;
import listeners.StateListener;
import location.LocationResolver;
import model.NmeaFix;
import tracking.AltitudeModel;

/**
 * The service's location side: GPS locations from LocationManager and GPS altitudes from its NMEA
 * sentences through NmeaManager. Starts when made; without the location permission it reports
 * onLocationResolverFailed and stays stopped.
 */
public class PressureSensor implements LocationListener, NmeaManager.FixCallback {

    private final Context context;
    private final AltitudeModel altitudeModel;
    private final UpdateInterval interval;
    private final ServiceListener serviceListener;
    private final ElevationListener elevationListener;
    private final StateListener stateListener;
    private final SensorListener sensorListener;
    private final ErrorListener errorListener;
    private final LocationManager locationManager;
    private NmeaManager nmeaManager;
    /**
     * True only between a start that registered every listener and the next stop; stop checks it
     * so listeners are not removed twice.
     */
    private boolean running;

    /**
     * All listeners are stored before start() runs, because start can call sensorListener,
     * stateListener and errorListener straight away. The object may already be running when the
     * constructor returns.
     */
    public PressureSensor(Context context, AltitudeModel altitudeModel, ElevationUpdater updater,
                          SensorSpeed speed, SmoothingLevel smoothing, AccuracyLevel accuracy, UpdateInterval interval,
                          ServiceListener serviceListener, ElevationListener elevationListener, StateListener stateListener,
                          SensorListener sensorListener, DisplayListener displayListener, ErrorListener errorListener) {
        this.context = context;
        this.altitudeModel = altitudeModel;
        this.interval = interval;
        this.serviceListener = serviceListener;
        this.elevationListener = elevationListener;
        this.stateListener = stateListener;
        this.sensorListener = sensorListener;
        this.errorListener = errorListener;
        // Fetched before start(), which needs it for the provider check and for the registrations.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        start();
    }

    public boolean isRunning() {
        return running;
    }

    /** Starts the location updates again, e.g. once the permission was granted. */
    public void refresh() {
        // Stopping first keeps start from adding a second copy of the same listeners. The reset is
        // announced between the two calls, so listeners see stopped, then reset, then started when
        // start succeeds.
        stop();
        stateListener.onMeasurementReset();
        start();
    }

    private void start() {
        // Without fine location permission nothing is registered and running stays false; refresh
        // is the way tracking is tried again.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            sensorListener.onLocationResolverFailed();
            return;
        }
        // A disabled GPS provider only triggers a settings prompt; the registrations below still
        // go ahead.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            sensorListener.onLocationResolverReady(new LocationResolver());
        }
        try {
            // Created once and kept across stop and start; only release clears it.
            if (nmeaManager == null) {
                // a fix at most every second, from the second sentence on, accuracy up to 50 m
                nmeaManager = new NmeaManager(1, 0, 50, this);
            }
            nmeaManager.start(locationManager);
            // Updates come at most every interval.getMillis() ms (600000 for EVERY_TEN_MINUTES),
            // with no minimum distance, and are delivered on the main thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval.getMillis(), 0, this, Looper.getMainLooper());
            // The NMEA listener overload that takes a Handler exists from API 24 (N) on; older
            // devices get the legacy listener, and stop must remove the same form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.addNmeaListener(nmeaManager.getNmeaListener(), new Handler(Looper.getMainLooper()));
            } else {
                locationManager.addNmeaListener(nmeaManager.getLegacyNmeaListener());
            }
            // Set only after every registration succeeded, so after a failure running stays false
            // and stop does nothing.
            running = true;
            altitudeModel.setTracking(true);
            stateListener.onMeasurementStarted();
        } catch (RuntimeException e) {
            errorListener.onError(e.getMessage());
        }
    }

    public void stop() {
        // Guarded, so a repeated call, or a call after a failed start, changes nothing and sends
        // no onMeasurementStopped.
        if (running) {
            running = false;
            locationManager.removeUpdates(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.removeNmeaListener(nmeaManager.getNmeaListener());
            } else {
                locationManager.removeNmeaListener(nmeaManager.getLegacyNmeaListener());
            }
            altitudeModel.setTracking(false);
            stateListener.onMeasurementStopped();
        }
    }

    /** Lets go of the NMEA parser; call after stop. */
    public void release() {
        // A second call finds null and does nothing.
        if (nmeaManager != null) {
            nmeaManager.stop();
            nmeaManager = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // The status change is told before the location itself. The altitude is passed on only
        // when the location carries one, narrowed from double to float.
        serviceListener.onGpsStatusChanged();
        serviceListener.onLocationChanged(location);
        if (location.hasAltitude()) {
            elevationListener.updateGpsAltitude((float) location.getAltitude());
        }
    }

    @Override
    public void onValidFix(NmeaFix fix, long currentTime) {
        // Every valid fix reaches the elevation listener as a GPS altitude, alongside the
        // altitudes from onLocationChanged; currentTime is not used.
        serviceListener.onNmeaFixReceived(fix);
        elevationListener.updateGpsAltitude((float) fix.getAltitude());
    }

    @Override
    public void onInvalidFix() {
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Does not restart itself; the state listener decides whether to call refresh.
        stateListener.onRefreshRequested();
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Each disable hands out a fresh LocationResolver, and tracking is not stopped.
        sensorListener.onLocationResolverReady(new LocationResolver());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
