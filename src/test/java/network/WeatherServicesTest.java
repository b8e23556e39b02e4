/*
 * Runs ElevationManager against the local WeatherServer and checks what reaches its listeners for
 * two locations. It then checks that lookups made after the server stops give null or a
 * non-positive pressure. Results arrive asynchronously, so they are collected in copy-on-write
 * lists and awaited by polling while the main looper is drained.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import app.barometer.ServiceProvider;
import elevation.ElevationManager;
import elevation.ElevationProvider;
import listeners.ElevationListener;
import standin.WeatherServer;
import weather.WeatherData;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WeatherServicesTest {

    /**
     * Index 0 holds the first location's result and index 1 the second's, because awaitResults
     * waits for each result before the next lookup.
     */
    private final List<Double> elevations = new CopyOnWriteArrayList<>();
    private final List<Double> pressures = new CopyOnWriteArrayList<>();
    private final List<WeatherData> weather = new CopyOnWriteArrayList<>();

    @Test
    public void lookupsFollowTheNearestPointAndGiveFailureValuesWhenTheServerIsDown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(1765800000000L);   // a date, not the boot clock's 0
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("weather_service_url", "http://127.0.0.1:" + WeatherServer.start(0)).commit();
        // ServiceProvider keeps its first caller's context, which may be an earlier test's application
        for (String field : new String[]{"store", "provider", "manager", "elevationSource"}) {
            // Nulling these static fields makes getManager below build them again from this test's
            // context.
            ReflectionHelpers.setStaticField(ServiceProvider.class, field, null);
        }
        ElevationProvider provider = ServiceProvider.getManager(context);
        ElevationManager manager = new ElevationManager(context, null, null, null, new ElevationListener() {
            public void updateGpsAltitude(float altitude) { }
            public void updateLocationServicesAltitude(double altitude) { elevations.add(altitude); }
            public void onElevationDeltaChanged(float meters) { }
            public void onPressureElevationChanged(double altitude, boolean seaLevelKnown) { }
            public void onLastKnownLocation(Location location) { }
        }, (pressure, source) -> pressures.add(pressure), weather::add);
        manager.setElevationSource(provider);
        try {
            manager.onLocationChanged(at(52.2, 21.1)); // near Warsaw
            awaitResults(1);
            manager.onLocationChanged(at(39.8, -105.0)); // near Denver
            awaitResults(2);
        } finally {
            // The server is stopped in finally so that a failed wait doesn't leave it running, and
            // the lookups after this point rely on it being down.
            WeatherServer.stop();
        }
        // Each location must get the elevation, pressure and temperature of the server's point
        // nearest to it: 100 m, 1018.2 hPa and 3.5 °C for the first; 1609 m, 1009.6 hPa and 12 °C
        // for the second.
        assertEquals(100.0, elevations.get(0), 0.01);
        assertEquals(1018.2, pressures.get(0), 0.01);
        assertEquals(3.5F, weather.get(0).getTemperature(), 0.01F);
        assertEquals(1609.0, elevations.get(1), 0.01);
        assertEquals(1009.6, pressures.get(1), 0.01);
        assertEquals(12.0F, weather.get(1).getTemperature(), 0.01F);

        // With the server down, each service is expected to give its failure value: null, or a
        // sea-level pressure of zero or less.
        assertNull(provider.getElevation(39.8, -105.0, true));
        assertTrue(ElevationService.getSeaLevelPressure("ua", 39.8, -105.0) <= 0);
        assertNull(ElevationService.getWeather("ua", 39.8, -105.0));
        assertNull(WeatherConditionsService.getWeather("ua", 39.8, -105.0, 1609.0));
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Waits up to 500 rounds of 10 ms plus a looper drain (about 5 s) until every list holds count
     * entries. On timeout it returns quietly and leaves the assertions to report the missing
     * result.
     */
    private void awaitResults(int count) throws InterruptedException {
        for (int i = 0; i < 500 && (elevations.size() < count || pressures.size() < count || weather.size() < count); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
