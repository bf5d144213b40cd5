package com.miverel.esafemepro.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners, on the main thread, when the device gets or loses its data connection
 * (the default network).
 */
public class DataConnectionListener {

    public interface IDataConnectionListener {
        void onDataConnected();

        void onDataDisconnected();
    }

    private final List<IDataConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Network network;

    public DataConnectionListener(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network available) {
                handler.post(() -> {
                    network = available;
                    for (IDataConnectionListener listener : listeners)
                        listener.onDataConnected();
                });
            }

            @Override
            public void onLost(Network lost) {
                handler.post(() -> {
                    // When the default network changes, the new one may be announced before the
                    // old one is lost; only the loss of the current one counts.
                    if (!lost.equals(network))
                        return;
                    network = null;
                    for (IDataConnectionListener listener : listeners)
                        listener.onDataDisconnected();
                });
            }
        });
    }

    public void addListener(IDataConnectionListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }
}
