/*
 * Turns a list of measurements into pressure samples for a chart window, each sample holding a
 * timestamp, a pressure value and a delta. collectWeighted sets a lower time bound by subtracting
 * the chart span from the current clock. It then walks the measurements in their given order and
 * keeps those at or after that bound whose value for the chosen source and mode is positive. Each
 * delta depends on the samples kept before it, so the input order shapes the result. A sample's
 * fields never change after construction.
 */
package app.model;

import android.util.Log;

import app.barometer.AppPreferences;
import pressure.AltitudeMode;
import pressure.PressureSource;

import java.util.ArrayList;
import java.util.LinkedList;

public class WeightedSample {


    private long timestamp;
    private float value;
    private long delta;

    public WeightedSample(long timestamp, float value, long delta) {
        this.timestamp = timestamp;
        this.value = value;
        this.delta = delta;
    }

    public float getValue() {
        return value;
    }

    public long getDelta() {
        return delta;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * A null list gives an empty result. The output is never sorted and keeps the input order.
     */
    public static LinkedList<WeightedSample> collectWeighted(AppPreferences.ChartType type, PressureSource pressureSource, AltitudeMode altitudeMode, ArrayList<Measurement> syncMeasurements) {
        LinkedList<WeightedSample> samples = new LinkedList<>();
        if (syncMeasurements == null) {
            return samples;
        }

        // The window ends at the current wall-clock time, but only the lower bound is tested, so a
        // measurement stamped later than now is still kept.
        long maxTimestamp = System.currentTimeMillis();
        long minTimestamp=0;

        // A chart type that matches no case leaves minTimestamp at 0, which lets every measurement
        // through the time filter.
        switch (type) {
            case TYPE_1_DAY: {
                minTimestamp = maxTimestamp - 86400000;
                Log.d("BarometerSensor", "TC1: " + minTimestamp);
                break;
            }
            case TYPE_3_DAYS:{
                minTimestamp = maxTimestamp - (86400000 * 3);
                Log.d("BarometerSensor", "TC2: " + minTimestamp);
                break;
            }
            case TYPE_1_MONTH:{
                // Spans of a month or more need the L suffix: 86400000 * 31 = 2678400000 overflows
                // an int, while the 3-day product 259200000 still fits.
                minTimestamp = maxTimestamp - (86400000L * 31);
                Log.d("BarometerSensor", "TC3: " + minTimestamp);
                break;
            }
            case TYPE_3_MONTHS:{
                minTimestamp = maxTimestamp - (86400000L * 31 * 3);
                Log.d("BarometerSensor", "TC4: " + minTimestamp);
                break;
            }
            case TYPE_6_MONTHS:{
                minTimestamp = maxTimestamp - (86400000L * 31 * 6);
                Log.d("BarometerSensor", "TC5: " + minTimestamp + ", curr: " + maxTimestamp + ", heh: " + (86400000L * 31 * 6));
                break;
            }
        }

        if(minTimestamp > maxTimestamp)
            Log.d("BarometerSensor", "Time to check" + minTimestamp + ", current time: " + maxTimestamp);
        long timeDifference = 0;
        // Runs before any sample is added, so this sum stays 0.
        for (Measurement item: syncMeasurements) {
            if (item.getTimestamp() >= minTimestamp && samples.size() > 0) {
                timeDifference+= samples.getLast().getTimestamp() - item.getTimestamp();
            }
        }

        long expectedDifference = 0;
        for (Measurement item: syncMeasurements) {
            if (item.getTimestamp() >= minTimestamp) {
                float value = item.valueFor(pressureSource, altitudeMode);
                if(value > 0){
                    // Only kept samples add to the sum, so an item dropped for a non-positive
                    // value adds nothing. Example: kept 1000, skipped 1600, kept 2000 gives -1000.
                    if(samples.size() > 0){
                        expectedDifference += samples.getLast().getTimestamp() - item.getTimestamp();
                    }
                    // The first kept sample gets delta 0; with timeDifference 0 each later delta
                    // is minus the running sum, e.g. 1000 in the example above.
                    samples.add(new WeightedSample(item.getTimestamp(), value, timeDifference - expectedDifference));
                }
            }
        }

        return samples;
    }
}
