/*
 * Asks ConnectivityManager on every call rather than caching a result.
 */
package com.evlanix.pmapps.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected active network.
 */
public class NetworkUtil {

    private final Context context;

    public NetworkUtil(Context context) {
        // Only the application context is kept, so an Activity passed in is not held alive.
        this.context = context.getApplicationContext();
    }

    public boolean isConnectionAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // No active network gives null, hence false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
