package com.garlemex.sdk.player.networkcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stand-in for the Deezer SDK's NetworkStateChecker (not served): asks the ConnectivityManager
 * whether a network is connected, and tells its listener on each connectivity broadcast.
 */
public class NetworkStateChecker extends BroadcastReceiver {

    private final ConnectivityManager connectivityManager;
    private volatile NetworkStateListener listener;

    public NetworkStateChecker(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void setNetworkStateListener(NetworkStateListener listener) {
        this.listener = listener;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.networkStateChanged(isNetworkAvailable());
        }
    }
}
