/*
 * Receives a broadcast carrying an int, maps it by ordinal onto a TrendPeriod constant and passes
 * that constant to the listener given at construction, so the listener applies the source setting
 * again. Absent or out-of-range values are dropped without any call.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import model.TrendPeriod;
import sources.SourceList;

/**
 * Turns the altitude-configuration broadcast into refreshSource. The int extra is the source:
 * 0 services, 1 sensor, 2 GPS, 3 network, the TrendPeriod ordinals.
 */
public class AltitudeConfigReceiver extends BroadcastReceiver {

    private final SourceList.RefreshListener listener;

    public AltitudeConfigReceiver(SourceList.RefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The default of -1 stands for a missing extra, which the range check below rejects along
        // with any value past the last constant.
        int type = intent.getIntExtra("com.examobile.barometersensor.ALTITUDE_TYPE_INTENT", -1);
        if (type >= 0 && type < TrendPeriod.values().length) {
            listener.refreshSource(TrendPeriod.values()[type]);
        }
    }
}
