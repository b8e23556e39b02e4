/*
 * Holds the latest altitude value and status for each trend period in two five-slot lists indexed
 * by TrendPeriod ordinal. Every change, plus a location name, is forwarded to a weakly held
 * altitude listener. One process-wide instance comes from getInstance, and it keeps the first
 * Context passed.
 */
package app.data;

import android.content.Context;

import altimeter.AltitudeListener;
import model.SensorStatus;
import model.TrendPeriod;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class SensorDataCache {

    public static double unsetValue = -999;

    private WeakReference<AltitudeListener> listener;
    private Context context;

    private String name;
    private ArrayList<Double> values;
    private ArrayList<SensorStatus> statuses;

    private static SensorDataCache instance;

    private SensorDataCache(Context context) {
        this.context = context;
        // Slots start at unsetValue and LIMITED. A period whose ordinal is 5 or more makes
        // setValue and setStatus throw IndexOutOfBoundsException.
        this.values = new ArrayList<>(Collections.nCopies(5, unsetValue));
        this.statuses = new ArrayList<>(Collections.nCopies(5, SensorStatus.LIMITED));
    }

    public static SensorDataCache getInstance(Context context) {
        if (instance == null) {
            instance = new SensorDataCache(context);
        }
        return instance;
    }

    private void notifyNameChanged() {
        AltitudeListener altitudeListener = getListener();
        if (altitudeListener != null) {
            altitudeListener.showAddress(name);
        }
    }

    private void notifyValueChanged(double value, TrendPeriod period) {
        AltitudeListener altitudeListener = getListener();
        if (altitudeListener != null) {
            altitudeListener.onAltitudeChanged(value, period);
        }
    }

    private void notifyStatusChanged(SensorStatus status, TrendPeriod period) {
        AltitudeListener altitudeListener = getListener();
        if (altitudeListener != null) {
            altitudeListener.onStatusChanged(status, period);
        }
    }

    public AltitudeListener getListener() {
        return listener == null ? null : listener.get();
    }

    public String getName() {
        return name;
    }

    public ArrayList<SensorStatus> getStatuses() {
        return statuses;
    }

    /**
     * Returns the live list, so callers see later updates and can change the cached values
     * directly.
     */
    public ArrayList<Double> getValues() {
        return values;
    }

    public void setName(String name) {
        this.name = name;
        notifyNameChanged();
    }

    public void setListener(AltitudeListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * The listener is notified before the slot is stored, so a listener that reads getValues
     * during the callback still sees the previous value.
     */
    public void setValue(double value, TrendPeriod period) {
        notifyValueChanged(value, period);
        values.set(period.ordinal(), value);
    }

    /**
     * Same order as setValue: the listener is notified first, then the status is stored.
     */
    public void setStatus(SensorStatus status, TrendPeriod period) {
        notifyStatusChanged(status, period);
        statuses.set(period.ordinal(), status);
    }
}
