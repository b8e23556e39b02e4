/*
 * Turns the close button on the service notification into a shutdown. A matching stop action first
 * broadcasts the close-activity action, then stops BarometerService through the application
 * context.
 */
package com.dranotia.barometer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dranotia.barometer.services.BarometerService;

public class StopServiceBroadcastReceiver extends BroadcastReceiver {

    private final String closeActivityAction = "com.examobile.barometersensor.CLOSE_ACTIVITY";
    private final String stopServiceAction = "com.examobile.barometersensor.STOP_SERVICE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase(stopServiceAction)) {
            // The close-activity broadcast goes out before stopService, so its receivers get the
            // signal while the service is still being torn down.
            Intent broadcastIntent = new Intent(closeActivityAction);
            context.sendBroadcast(broadcastIntent);
            context.stopService(new Intent(context.getApplicationContext(), BarometerService.class));

        }
    }
}
