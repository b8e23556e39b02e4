/*
 * On each broadcast it reads the active network and stores in the shared AppState whether it is a
 * connected Wi-Fi or a connected mobile network. It then tells the optional listener connected or
 * disconnected.
 */
package network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import state.AppState;

/** Keeps AppState's network state current and tells the listener when the network comes or goes. */
public class ConnectivityReceiver extends BroadcastReceiver {

    public interface ConnectivityListener {
        void onConnected();
        void onDisconnected();
        void onConnectionChanged();
    }

    private ConnectivityListener listener;

    public void setListener(ConnectivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        AppState.NetworkState state = AppState.getInstance().getNetworkState();
        // Both flags are written on every broadcast, so moving from Wi-Fi to mobile clears Wi-Fi.
        // A connected network of another type clears both flags but still counts as connected.
        // info is never dereferenced when connected is false.
        state.getWifi().setConnected(connected && info.getType() == ConnectivityManager.TYPE_WIFI);
        state.getMobile().setConnected(connected && info.getType() == ConnectivityManager.TYPE_MOBILE);
        if (listener != null) {
            // Sent on every broadcast, even when the state has not changed since the last one.
            if (connected) {
                listener.onConnected();
            } else {
                listener.onDisconnected();
            }
        }
    }
}
