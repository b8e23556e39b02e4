/*
 * Saves three measurements into a database built on the Robolectric application and checks that
 * loadReadings returns them newest first. Each reading comes back with its sensor and network
 * pressures and with its change against the reading saved just before it.
 */
package app.altimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.model.Measurement;
import pressure.AltitudeMode;
import pressure.PressureSource;

@RunWith(RobolectricTestRunner.class)
public class AltimeterDatabaseTest {

    @Test
    public void savedReadingsComeBackNewestFirstWithTheirChanges() {
        AltimeterDatabase db = new AltimeterDatabase(RuntimeEnvironment.getApplication());
        // The assertions show that the second argument is the sensor station pressure, the third
        // the sensor sea-level pressure and the fifth the network sea-level pressure.
        db.saveReading(new Measurement(1000L, 1000f, 1010f, 0f, 1015f, 120f));
        db.saveReading(new Measurement(2000L, 1002f, 1012f, 0f, 1015f, 120f));
        db.saveReading(new Measurement(3000L, 1001f, 1011f, 0f, 1015f, 120f));

        ArrayList<Measurement> readings = db.loadReadings();

        assertEquals(3, readings.size());
        // The timestamps were saved in the order 1000, 2000, 3000, so newest first puts 3000 at
        // index 0.
        assertEquals(3000L, readings.get(0).getTimestamp());
        assertEquals(1011f, readings.get(0).valueFor(PressureSource.Sensor, AltitudeMode.SEA_LEVEL), 0.01f);
        assertEquals(1001f, readings.get(0).valueFor(PressureSource.Sensor, AltitudeMode.STATION), 0.01f);
        assertEquals(1015f, readings.get(0).valueFor(PressureSource.Network, AltitudeMode.SEA_LEVEL), 0.01f);
        // newest fell by 1.0 against the one before it
        assertEquals(1.0f, readings.get(0).getSensorSeaLevelChange(), 0.01f);
        assertFalse(readings.get(0).isSensorSeaLevelRising());
        // the middle one rose by 2.0 against the oldest
        assertEquals(2.0f, readings.get(1).getSensorSeaLevelChange(), 0.01f);
        assertTrue(readings.get(1).isSensorSeaLevelRising());
        assertEquals(2.0f, readings.get(1).getSensorStationChange(), 0.01f);
    }
}
