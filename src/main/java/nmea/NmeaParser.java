/*
 * Checks each sentence's checksum, splits it into fields and updates one shared NmeaMeasurement in
 * place. GGA writes the time, position, altitude, geoid height and accuracy. RMC either clears the
 * fix or records its date for later GGA times. Before any RMC, times fall on the day of the
 * LocationSource's time. stop resets all state.
 */
package nmea;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reads NMEA 0183 GGA and RMC sentences of any talker (GP, GN, GL...) into one measurement.
 * GGA gives the time, position, altitude, geoid height and HDOP; RMC gives the date, which GGA
 * lacks, and whether the receiver has a fix. A sentence with a wrong checksum is dropped.
 */
public class NmeaParser {

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;

    /**
     * Multiplier that turns an HDOP value into metres.
     */
    private final float accuracyPerHdop;
    private LocationSource locationSource;
    /**
     * Replaced only by stop; between stops the same object is updated, so a reference taken from
     * getMeasurement sees later sentences.
     */
    private NmeaMeasurement measurement = new NmeaMeasurement();
    // UTC midnight of the last RMC date in ms, -1 until one came
    private long date = -1;

    /**
     * @param accuracyPerHdop the accuracy in metres at an HDOP of 1; the accuracy is HDOP times this
     */
    public NmeaParser(float accuracyPerHdop) {
        this.accuracyPerHdop = accuracyPerHdop;
    }

    /**
     * Without one, GGA times before the first RMC fall back to the device clock.
     */
    public void setLocationSource(LocationSource locationSource) {
        this.locationSource = locationSource;
    }

    public NmeaMeasurement getMeasurement() {
        return measurement;
    }

    /**
     * Also drops the date, so after a restart times come from the location source until a new RMC
     * arrives; references taken earlier keep the old object.
     */
    public void stop() {
        measurement = new NmeaMeasurement();
        date = -1;
    }

    public void addSentence(String sentence) {
        // Leading whitespace also fails this check, because trimming happens only afterwards.
        if (sentence == null || !sentence.startsWith("$")) {
            return;
        }
        // trim removes the trailing CR/LF so that the checksum digits parse.
        String body = sentence.trim().substring(1);
        int star = body.indexOf('*');
        try {
            // The checksum is the XOR of every character between $ and *, compared with the hex
            // digits after *; a sentence without * is accepted unchecked.
            if (star >= 0) {
                int sum = 0;
                for (int i = 0; i < star; i++) {
                    sum ^= body.charAt(i);
                }
                if (Integer.parseInt(body.substring(star + 1), 16) != sum) {
                    return;
                }
                body = body.substring(0, star);
            }
            // The -1 limit keeps trailing empty fields, so field indices stay fixed even when the
            // last fields are blank.
            String[] f = body.split(",", -1);
            // The first two letters are the talker, e.g. GNGGA gives GGA; a type field of any
            // other length matches nothing.
            String type = f[0].length() == 5 ? f[0].substring(2) : "";
            // The length checks guarantee the highest index each parser reads: 11 for GGA and 9
            // for RMC.
            if (type.equals("GGA") && f.length >= 12) {
                parseGga(f);
            } else if (type.equals("RMC") && f.length >= 10) {
                parseRmc(f);
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            // a damaged sentence is dropped
        }
    }

    private void parseGga(String[] f) {
        // fix quality 0 or a missing time or position: no fix
        if (f[6].isEmpty() || f[6].equals("0") || f[1].isEmpty() || f[2].isEmpty() || f[4].isEmpty()) {
            measurement.time = 0;
            return;
        }
        // Everything is parsed into locals first, so a malformed field throws before the
        // measurement is touched and the old values stay.
        double latitude = coordinate(f[2], f[3]);
        double longitude = coordinate(f[4], f[5]);
        // A blank altitude or geoid height becomes 0.
        double altitude = f[9].isEmpty() ? 0 : Double.parseDouble(f[9]);
        double height = f[11].isEmpty() ? 0 : Double.parseDouble(f[11]);
        // E.g. an HDOP of 1.2 with accuracyPerHdop 5 gives 6 m.
        float accuracy = f[8].isEmpty() ? Float.NaN : Float.parseFloat(f[8]) * accuracyPerHdop;
        long time = toTime(f[1]);
        measurement.latitude = latitude;
        measurement.longitude = longitude;
        measurement.altitude = altitude;
        measurement.height = height;
        measurement.accuracy = accuracy;
        measurement.time = time;
    }

    /**
     * RMC never touches the position; it only clears the fix or records the date.
     */
    private void parseRmc(String[] f) {
        // status V: the receiver has no fix
        if (!f[2].equals("A")) {
            measurement.time = 0;
            return;
        }
        // A date field of any other length leaves the previous date in place.
        if (f[9].length() == 6) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Clearing drops the current time of day, so the result is UTC midnight of the given
            // day.
            calendar.clear();
            // two-digit year: 80..99 are 19xx
            int year = Integer.parseInt(f[9].substring(4, 6));
            // The month field is one-based in NMEA and zero-based in Calendar, hence the -1.
            calendar.set(year + (year < 80 ? 2000 : 1900), Integer.parseInt(f[9].substring(2, 4)) - 1, Integer.parseInt(f[9].substring(0, 2)));
            date = calendar.getTimeInMillis();
        }
    }

    // ddmm.mmmm / dddmm.mmmm with hemisphere to signed degrees
    private static double coordinate(String value, String hemisphere) {
        // E.g. 4807.038 N: 4807.038 / 100 truncates to 48 degrees and the remaining 7.038 are
        // minutes, giving 48 + 7.038 / 60 = 48.1173. S or W negate the result; any other
        // hemisphere letter counts as positive.
        double raw = Double.parseDouble(value);
        int degrees = (int) (raw / 100);
        double result = degrees + (raw - degrees * 100) / 60.0;
        return hemisphere.equals("S") || hemisphere.equals("W") ? -result : result;
    }

    // hhmmss(.sss) UTC on the RMC date, or on the day of the location source's time
    private long toTime(String hhmmss) {
        // E.g. 123519.5 gives (12*3600 + 35*60) * 1000 + 19500 = 45319500 ms after midnight; the
        // seconds part may carry a fraction.
        long timeOfDay = (Integer.parseInt(hhmmss.substring(0, 2)) * 3600L + Integer.parseInt(hhmmss.substring(2, 4)) * 60L) * 1000L
                + Math.round(Double.parseDouble(hhmmss.substring(4)) * 1000);
        // Once an RMC date has been seen, it is used as is.
        if (date >= 0) {
            return date + timeOfDay;
        }
        long base = locationSource != null ? locationSource.getTime() : System.currentTimeMillis();
        // base - base % DAY is UTC midnight of the reference day, because epoch milliseconds count
        // from UTC midnight. E.g. with base at 00:05 and a sentence at 23:59:50, the time lands
        // almost 24 h ahead, more than half a day, so one day is taken off.
        long time = base - base % DAY + timeOfDay;
        // just after midnight a sentence from shortly before belongs to the day before
        return time - base > DAY / 2 ? time - DAY : time;
    }
}
