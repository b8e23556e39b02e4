/*
 * Drives the measuring service on a simulated Phone by feeding pressure events through the sensor
 * shadow and moving the main looper clock. It then reads back the foreground notification, the
 * BarometerSensor value, the AltimeterDatabase rows and the GPS slot of SensorDataCache. Setup
 * writes preferences before Phone creates the service, then starts and binds it, and teardown
 * destroys it. The second test feeds NMEA sentences and then a location fix.
 */
package com.dranotia.barometer.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.altimeter.AltimeterDatabase;
import app.barometer.PressureFormatter;
import app.data.BarometerSensor;
import app.data.DataAccess;
import app.data.SensorDataCache;
import model.SensorStatus;
import model.TrendPeriod;
import pressure.AltitudeMode;
import pressure.PressureSource;
import testing.Phone;

@RunWith(RobolectricTestRunner.class)
public class BarometerServiceTest {

    private Phone phone;
    private Application app;

    @Before
    public void startAndBind() {
        // save every minute, show station pressure; read when the service is made
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("barometer_save_value", "0").putInt("pressure_type", 1).commit();
        phone = new Phone();
        app = phone.app;
        phone.service.startCommand(0, 1);
        // DataAccess is the ServiceConnection here, and Phone registered the service's binder for
        // this component, so DataAccess's connection callback runs once the looper idles.
        app.bindService(new Intent(app, BarometerService.class), DataAccess.getInstance(), Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void destroy() {
        phone.service.destroy();
    }

    private void pressure(float hPa, int thenSeconds) {
        phone.pressure(hPa);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(thenSeconds));
    }

    /**
     * Polls up to 50 times, 50 ms apart (about 2.5 s of real time), and stops as soon as at least
     * expected rows exist. It returns the last count, which may be below expected on timeout.
     */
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
        // 1000, 1002 and 1004 average to 1002, the value that the notification text,
        // BarometerSensor and the first saved row must show.
        pressure(1004f, 0);   // 10 s after the first: the average is reported

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(204);
        assertEquals(PressureFormatter.format(1002.0, app).toString(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1002.0, BarometerSensor.getInstance(app).getValue(PressureSource.Sensor, AltitudeMode.STATION), 0.001);
        assertEquals(1, savedRows(1));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The 10 s idle plus these 51 s put the clock 61 s past the first save, so the location
        // below, not a pressure average, is what must add the second row.
        pressure(1006f, 51);  // a second average inside the minute is not saved
        assertEquals(1, savedRows(1));

        // a location reaches DataAccess, which saves again once the minute has passed
        phone.location(49.2, 20.1, 250.0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, savedRows(2));

        // actions[0] is taken to be the close action, and sending its PendingIntent must lead to a
        // stopService request naming BarometerService.
        notification.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BarometerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void nmeaAndGpsLocationsGiveTheGpsAltitude() throws Exception {
        // Both sentences carry time 123519, and the GGA altitude field is 545.4 m, the value
        // expected in the GPS slot.
        String rmc = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A";
        String gga = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
        for (String sentence : new String[]{rmc, gga}) {
            phone.nmea(sentence);
        }
        shadowOf(Looper.getMainLooper()).idle();
        SensorDataCache cache = SensorDataCache.getInstance(app);
        // TrendPeriod.GPS.ordinal() indexes both the cache's value list and its status list.
        assertEquals(545.4, cache.getValues().get(TrendPeriod.GPS.ordinal()), 0.01);
        assertEquals(SensorStatus.AVAILABLE, cache.getStatuses().get(TrendPeriod.GPS.ordinal()));

        // A later fix with altitude 312 must replace the NMEA altitude in that same slot.
        phone.location(49.2, 20.1, 312.0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(312.0, cache.getValues().get(TrendPeriod.GPS.ordinal()), 0.01);
    }
}
