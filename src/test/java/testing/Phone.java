/*
 * Builds a simulated phone around the Robolectric application. The constructor resets the app's
 * data singletons, fixes the clock and grants permissions. It also registers a pressure sensor,
 * enables GPS and network location and names the network infos. Last, it creates BarometerService
 * and registers the service's binder so bindService calls reach it. Tests then feed sensor,
 * location and NMEA input through it and call idle to advance the main looper. idle also carries
 * out the start and stop requests the app made for the service, which Robolectric only records.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.dranotia.barometer.services.BarometerService;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import app.data.AltitudeEstimator;
import app.data.BarometerSensor;
import app.data.DataAccess;
import app.data.SensorDataCache;

/**
 * Plays the phone's part for the app under Robolectric: the clock, permissions, pressure sensor,
 * location, network, and the measuring service that the app starts and binds.
 */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<BarometerService> service;
    private final Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
    /**
     * Keeps services() from destroying the service more than once, however many stop requests
     * arrive.
     */
    private boolean destroyed;

    public Phone() {
        // the data singletons outlive a test's application
        for (Class<?> type : new Class<?>[]{DataAccess.class, BarometerSensor.class, SensorDataCache.class, AltitudeEstimator.class}) {
            try {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        SystemClock.setCurrentTimeMillis(1765800000000L);   // a date, not the boot clock's 0
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(barometer);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // a phone's network infos carry a type name, Robolectric's default ones don't
        for (NetworkInfo info : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            // Any type other than Wi-Fi is named MOBILE.
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        Intent intent = new Intent(app, BarometerService.class);
        // create() runs only onCreate; onStartCommand runs when a test or services() calls
        // startCommand.
        service = Robolectric.buildService(BarometerService.class, intent).create();
        // Registering the binder returned by onBind means a bindService for this component hands
        // that binder to the caller's connection.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BarometerService.class), service.get().onBind(intent));
    }

    /**
     * Sends one reading, in hPa as values[0], to the listeners registered at the time of the call,
     * stamped with the current elapsed-realtime clock.
     */
    public void pressure(float hPa) {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(barometer).setValues(new float[]{hPa})
                        .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** A fix from the GPS and from the network location provider. */
    public void location(double latitude, double longitude, Double altitude) {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            // A null altitude leaves the fix without one, so hasAltitude() stays false.
            if (altitude != null) location.setAltitude(altitude);
            location.setAccuracy(5f);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations).simulateLocation(location);
        }
    }

    public void nmea(String sentence) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .simulateNmeaMessage(sentence, System.currentTimeMillis());
    }

    /** Lets the clock run, with the main looper and the background work. */
    public void idle(long millis) throws InterruptedException {
        // Advances in steps of at most 1000 ms, so 2500 gives steps of 1000, 1000 and 500. Each
        // step is followed by a real 10 ms sleep for background threads and a services() pass, and
        // 0 runs no step at all.
        for (long t = 0; t < millis; t += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(1000, millis - t)));
            Thread.sleep(10);
            services();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts or stops the service as the app asked. */
    public void services() {
        String name = BarometerService.class.getName();
        // Drains every recorded start request; each one naming BarometerService gets its own
        // startCommand, and the others are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && name.equals(intent.getComponent().getClassName())) {
                service.startCommand(0, 1);
            }
        }
        // Either stopSelf on the service or a stopService intent naming it counts as a stop, and
        // all recorded stop requests are drained either way.
        boolean stopped = shadowOf(service.get()).isStoppedBySelf();
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped |= intent.getComponent() != null && name.equals(intent.getComponent().getClassName());
        }
        if (stopped && !destroyed) {
            destroyed = true;
            service.destroy();
        }
    }
}
