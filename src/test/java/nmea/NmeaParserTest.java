/*
 * Feeds NMEA sentences to NmeaParser one at a time and checks the combined measurement: the date
 * comes from RMC, and time, position, altitudes and accuracy come from GGA. The first test also
 * covers a checksum mismatch, which must leave the measurement unchanged, and no-fix sentences,
 * which reset the time to 0. The second covers southern and western hemispheres, fractional
 * seconds and an empty HDOP.
 */
package nmea;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NmeaParserTest {

    private static final String RMC = "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A";
    private static final String GGA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";

    @Test
    public void ggaOnTheRmcDateGivesTheFixBadChecksumIsDroppedNoFixClearsIt() {
        // The constructor argument is multiplied by the HDOP to give the accuracy, as the
        // assertion below shows (0.9 × 5.1).
        NmeaParser parser = new NmeaParser(5.1f);
        parser.addSentence(RMC);
        parser.addSentence(GGA + "\r\n");
        NmeaMeasurement m = parser.getMeasurement();
        assertEquals(764426119000L, m.getTime());              // 1994-03-23 12:35:19 UTC
        // 4807.038 N is 48 degrees plus 7.038/60, about 48.1173, and 01131.000 E is 11 + 31/60,
        // about 11.5167.
        assertEquals(48.1173, m.getLatitude(), 1e-4);
        assertEquals(11.5167, m.getLongitude(), 1e-4);
        assertEquals(545.4, m.getAltitude(), 1e-9);
        assertEquals(46.9, m.getHeight(), 1e-9);
        assertEquals(0.9f * 5.1f, m.getAccuracy(), 1e-4);

        parser.addSentence("$GPGGA,123520,4807.038,N,01131.000,E,1,08,0.9,999.9,M,46.9,M,,*47");  // wrong checksum
        assertEquals(545.4, parser.getMeasurement().getAltitude(), 1e-9);
        assertEquals(764426119000L, parser.getMeasurement().getTime());

        parser.addSentence("$GPGGA,123520,,,,,0,00,,,M,,M,,*61");   // empty fields, quality 0
        assertEquals(0, parser.getMeasurement().getTime());
        parser.addSentence(GGA);
        parser.addSentence("$GPRMC,123520,V,,,,,,,230394,,*39");    // receiver warning
        assertEquals(0, parser.getMeasurement().getTime());
    }

    @Test
    public void southWestAndFractionalTimeAndMissingHdop() {
        NmeaParser parser = new NmeaParser(5.1f);
        parser.addSentence(RMC);
        parser.addSentence("$GNGGA,000001.50,3351.500,S,15112.300,W,2,10,1.2,-12.5,M,-30.1,M,,*48");
        NmeaMeasurement m = parser.getMeasurement();
        assertEquals(-33.8583, m.getLatitude(), 1e-4);
        assertEquals(-151.205, m.getLongitude(), 1e-4);
        assertEquals(-12.5, m.getAltitude(), 1e-9);
        // Date 230394 from the earlier RMC starts at 764380800000, and time 000001.50 adds 1500
        // ms.
        assertEquals(764380801500L, m.getTime());
        parser.addSentence("$GPGGA,123521,4807.038,N,01131.000,E,1,08,,545.4,M,46.9,M,,*6B");
        assertEquals(Float.NaN, parser.getMeasurement().getAccuracy(), 0);
    }
}
