package com.dranotia.barometer.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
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
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;

import app.altimeter.AltimeterDatabase;
import app.barometer.PressureFormatter;
import app.data.AltitudeEstimator;
import app.data.BarometerSensor;
import app.data.DataAccess;
import app.data.SensorDataCache;
import model.SensorStatus;
import model.TrendPeriod;
import pressure.AltitudeMode;
import pressure.PressureSource;

@RunWith(RobolectricTestRunner.class)
public class BarometerServiceTest {

    private Application app;
    private SensorManager sensors;
    private Sensor barometer;
    private LocationManager locations;
    private ServiceController<BarometerService> controller;

    @Before
    public void startAndBind() throws Exception {
        // the data singletons outlive a test's application
        for (Class<?> c : new Class<?>[]{DataAccess.class, BarometerSensor.class, SensorDataCache.class, AltitudeEstimator.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(1765800000000L);   // a date, not the boot clock's 0
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // save every minute, show station pressure
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("barometer_save_value", "0").putInt("pressure_type", 1).commit();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        shadowOf(sensors).addSensor(barometer);
        locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Robolectric's default network infos have no type name, which the service reads
        for (NetworkInfo info : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Intent intent = new Intent(app, BarometerService.class);
        controller = Robolectric.buildService(BarometerService.class, intent).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BarometerService.class), controller.get().onBind(intent));
        app.bindService(intent, DataAccess.getInstance(), Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    private void pressure(float hPa, int thenSeconds) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(barometer)
                .setValues(new float[]{hPa}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(thenSeconds));
    }

    private Location gps(double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(49.2);
        location.setLongitude(20.1);
        location.setAltitude(altitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private int savedRows(int expected) throws InterruptedException {
        // the save runs on its own thread
        int rows = 0;
        for (int i = 0; i < 50 && (rows = new AltimeterDatabase(app).loadReadings().size()) < expected; i++) {
            Thread.sleep(50);
        }
        return rows;
    }

    @Test
    public void averagedPressureIsNotifiedKeptSavedAndCloseStopsService() throws Exception {
        assertEquals(0, new AltimeterDatabase(app).loadReadings().size());
        pressure(1000f, 5);
        pressure(1002f, 5);
        pressure(1004f, 0);   // 10 s after the first: the average is reported

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(204);
        assertEquals(PressureFormatter.format(1002.0, app).toString(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1002.0, BarometerSensor.getInstance(app).getValue(PressureSource.Sensor, AltitudeMode.STATION), 0.001);
        assertEquals(1, savedRows(1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        pressure(1006f, 51);  // a second average inside the minute is not saved
        assertEquals(1, savedRows(1));

        // a location reaches DataAccess, which saves again once the minute has passed
        shadowOf(locations).simulateLocation(gps(250));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, savedRows(2));

        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BarometerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void nmeaAndGpsLocationsGiveTheGpsAltitude() throws Exception {
        String rmc = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A";
        String gga = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
        for (String sentence : new String[]{rmc, gga}) {
            shadowOf(locations).simulateNmeaMessage(sentence, System.currentTimeMillis());
        }
        shadowOf(Looper.getMainLooper()).idle();
        SensorDataCache cache = SensorDataCache.getInstance(app);
        assertEquals(545.4, cache.getValues().get(TrendPeriod.GPS.ordinal()), 0.01);
        assertEquals(SensorStatus.AVAILABLE, cache.getStatuses().get(TrendPeriod.GPS.ordinal()));

        shadowOf(locations).simulateLocation(gps(312));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(312.0, cache.getValues().get(TrendPeriod.GPS.ordinal()), 0.01);
    }
}
