/*
 * Registers a CONNECTIVITY_ACTION receiver on the given context at construction. On each broadcast
 * it rereads the active network's state and passes that state to every listener. Listeners are
 * kept in a list with no removal.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

// Tells its listeners whether the device is connected: at once when added, then on every change.
public class TTPConnectivityManager {
    public interface Listener {
        void onConnectivityChanged(boolean connected);
    }

    private final Context mContext;
    private final List<Listener> mListeners = new ArrayList<>();

    public TTPConnectivityManager(Context context) {
        mContext = context;
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean connected = isConnected();
                // Iterates a copy, so a listener added during a callback does not disturb the
                // loop.
                for (Listener listener : new ArrayList<>(mListeners)) {
                    listener.onConnectivityChanged(connected);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
        // Called at once, so a new listener need not wait for a change. It may hear the same value
        // again when the next broadcast arrives.
        listener.onConnectivityChanged(isConnected());
    }

    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no active network.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
