/*
 * The constructor registers one receiver for connectivity broadcasts for the whole life of the
 * context. Each broadcast reads the active network and compares it with the last state, and all
 * listeners share that single state.
 */
package com.miverel.esafemepro.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners, on the main thread, when the device gets or loses its data connection. The
 * state at registration is reported too.
 */
public class DataConnectionListener {

    public interface IDataConnectionListener {
        void onDataConnected();

        void onDataDisconnected();
    }

    /**
     * Copy-on-write lets the receiver iterate while another thread adds a listener. A listener
     * added after a broadcast hears only the next change.
     */
    private final List<IDataConnectionListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Boxed so that null can mean no broadcast has come yet, which makes the first broadcast
     * always count.
     */
    private Boolean connected;

    public DataConnectionListener(Context context) {
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                boolean isConnected = networkInfo != null && networkInfo.isConnected();
                // A change between two networks sends several broadcasts; only edges count.
                if (connected != null && connected == isConnected)
                    return;
                connected = isConnected;
                for (IDataConnectionListener listener : listeners) {
                    if (isConnected)
                        listener.onDataConnected();
                    else
                        listener.onDataDisconnected();
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_EXPORTED);
    }

    public void addListener(IDataConnectionListener listener) {
        // Adding the same listener twice has no effect, so it is never called twice for one
        // change.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }
}
