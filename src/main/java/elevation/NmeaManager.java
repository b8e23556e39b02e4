package elevation;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.util.Log;

import model.NmeaFix;
import nmea.LocationSource;
import nmea.NmeaParser;
import nmea.NmeaMeasurement;

/**
 * Parses NMEA sentences and reports accepted or rejected fixes to a callback.
 */

@SuppressWarnings("WeakerAccess")
public class NmeaManager
{
    /**
     * Callback handling for when we have a valid NMEA location and elevation pair
     * or fail to get a valid NMEA
     */
    public interface FixCallback
    {
        void onValidFix(NmeaFix model, long currentTime);
        void onInvalidFix();
    }

    // NMEA parsing info

    private NmeaParser nmeaParser;
    private double altitude;
    private long firstFixTime;
    private int sentenceCount;
    private long startTime;
    private LocationSource locationSource;

    /**
     * fixInterval is in seconds and msgMin is the warm-up sentence count. minAccuracy is the
     * largest accuracy value still accepted.
     */
    public NmeaManager(int fixInterval, int msgMin, int minAccuracy,
                       FixCallback listener)
    {
        // getAltitude returns 20.0 until the first parse.
        altitude = 20.0;
        accuracyThreshold = minAccuracy;
        intervalSeconds = fixInterval;
        minWarmup = msgMin;
        this.listener = listener;
        sentenceCount = 0;
        firstFixTime = System.currentTimeMillis();
    }

    /**
     * Get the listener for the legacy NMEA API
     */
    public GpsStatus.NmeaListener getLegacyNmeaListener()
    {
        if (legacyNmeaListener == null) {
            // Created once and reused, so callers get the same instance each time. The timestamp
            // from the system is ignored in favour of the clock checks in onNmeaSentence.
            legacyNmeaListener = new GpsStatus.NmeaListener()
            {
                public void onNmeaReceived(long timestamp, String nmea)
                {
                    onNmeaSentence(nmea);
                }
            };
        }

        return legacyNmeaListener;
    }

    /**
     * Get the time at which a fix was first rejected after accepted fixes,
     * or the creation time
     *
     * @return In milliseconds
     */
    public long getFirstFixTime()
    {
        return firstFixTime;
    }

    /**
     * Get the altitude of the last parsed measurement
     */
    public double getAltitude()
    {
        return altitude;
    }

    /**
     * Get the NMEA message listener
     */
    public OnNmeaMessageListener getNmeaListener()
    {
        if (nmeaListener == null) {
            nmeaListener = new OnNmeaMessageListener()
            {
                public void onNmeaMessage(String message, long timestamp)
                {
                    onNmeaSentence(message);
                }
            };
        }
        return nmeaListener;
    }

    /**
     * Get the last time we got a new fix
     *
     * @return Milliseconds since the epoch
     */
    public long getLastAcceptedTime()
    {
        return lastAcceptedTime;
    }

    /**
     * Return the time we started the tracker
     * @return Start time in milliseconds
     */
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * Return the number of sentences received until now
     * @return Count
     */
    public int getSentenceCount()
    {
        return sentenceCount;
    }

    /**
     * Initialize the NMEA parser
     */
    public void start(LocationManager manager)
    {
        // Must run before any sentence is used; onNmeaSentence ignores sentences while the parser
        // is null.
        locationSource = new LocationSource(manager);
        nmeaParser = new NmeaParser(accuracyPerHdop);
        nmeaParser.setLocationSource(locationSource);
        startTime = System.currentTimeMillis();
    }

    public NmeaFix fromLocation(Location location)
    {
        // Altitude and accuracy go in as 0. The location's altitude fills the last argument, the
        // slot parseNmea uses for the measurement height.
        NmeaFix fix = new NmeaFix(location.getProvider(), location.getLatitude(), location.getLongitude(), 0, 0, (float) location.getAltitude());
        fix.setTime(location.getTime());
        return fix;
    }

    /**
     * Stop the NMEA parser
     */
    public void stop()
    {
        if(nmeaParser != null) nmeaParser.stop();
    }

    /**
     * Add a new sentence
     *
     * @param sentence NMEA sentence received
     */
    private void onNmeaSentence(String sentence)
    {
        if (logging && sentence != null && (sentence.contains("GPGGA") || sentence.contains("GPGGA") ||
                sentence.contains("GPRMC") || sentence.contains("GNRMC"))) {
            Log.d("NmeaManager", "New GPS Sentence: " +  sentence);
        }
        if(nmeaParser == null) return;

        nmeaParser.addSentence(sentence);

        /*
         * Set a time so we know the interval between fixes.
         * We choose a minimum interval and a minimum number of sentences.
         */
        long currentTime = System.currentTimeMillis();
        // Example: intervalSeconds 5 needs 5000 ms since the last valid fix. lastReportTime starts
        // at 0, so the first sentence passes. Warm-up counts only sentences that arrive after the
        // interval, and parsing starts once more than minWarmup have been counted.
        if (currentTime - lastReportTime >= intervalSeconds*1000) {
            if (sentenceCount > minWarmup) {
                NmeaFix nmeaFix = parseNmea();
                if (nmeaFix != null && logging) Log.d("NmeaManager", "Parsed NmeaModel: " +  nmeaFix.toString());
                // A fix with a zero value is not usable
                if (nmeaFix != null && nmeaFix.getAltitude() != 0) {
                    // This is where we verify the fix came after the last one.
                    long time = nmeaFix.getTime();
                    // Only strictly newer fix times count, yet lastParsedTime also takes older or
                    // equal times.
                    if (time - lastParsedTime > 0) {
                        lastAcceptedTime = currentTime;
                        // Higher accuracy values are worse. The first rejection after accepted
                        // fixes restarts firstFixTime.
                        if (nmeaFix.getAccuracy() > accuracyThreshold) {
                            if (fixValid) {
                                firstFixTime = currentTime;
                                fixValid = false;
                            }
                            // Handle invalid fix
                            listener.onInvalidFix();
                        }
                        // Handle valid fix
                        else {
                            fixValid = true;
                            listener.onValidFix(nmeaFix, currentTime);
                            // Only valid fixes restart the interval, so after a rejection every
                            // following sentence is parsed again.
                            lastReportTime = currentTime;
                        }
                    }
                    lastParsedTime = time;
                }
            } else {
                sentenceCount++;
            }
        }
    }

    private NmeaFix parseNmea()
    {
        NmeaMeasurement measurement = nmeaParser.getMeasurement();
        long recordedTime = measurement.getTime();
        // Stored even when the fix is discarded below.
        altitude = measurement.getAltitude();

        // A time of 0 marks a measurement without a fix.
        if(recordedTime != 0) {
            NmeaFix nmeaFix = new NmeaFix("NMEA", measurement.getLatitude(), measurement.getLongitude(),
                    altitude, measurement.getAccuracy(), (float) measurement.getHeight());
            nmeaFix.setTime(recordedTime);
            return nmeaFix;
        } else {
            return null;
        }
    }

    public boolean isFixValid()
    {
        return fixValid;
    }

    private int accuracyThreshold;
    private OnNmeaMessageListener nmeaListener;
    private FixCallback listener;
    private int sentenceLimit = 20;
    private int intervalSeconds;
    private int minWarmup;
    private boolean fixValid;
    private long lastReportTime;
    private long lastParsedTime;
    private long lastAcceptedTime;
    private boolean logging;
    private GpsStatus.NmeaListener legacyNmeaListener;

    private float accuracyPerHdop = 5.1f;
}
