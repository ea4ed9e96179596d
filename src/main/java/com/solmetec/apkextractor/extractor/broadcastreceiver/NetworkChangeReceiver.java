package com.solmetec.apkextractor.extractor.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver to handle network change broadcasts.
 * A ConnectivityListener registered through setListener
 * is notified of every received change.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Static so that a listener set through one instance is seen by the new instance the system
     * creates for each broadcast.
     */
    private static ConnectivityListener listener;

    public void setListener(ConnectivityListener cl) {
        listener = cl;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Changes are ignored while no listener is set.
        if (listener != null)
            listener.onNetworkChanged();
    }

    public interface ConnectivityListener {
        void onNetworkChanged();
    }

}
