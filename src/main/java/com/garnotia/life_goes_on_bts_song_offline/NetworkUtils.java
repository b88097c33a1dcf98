/*
 * Reports whether the device has a connected active network, reaching the system service through
 * the current application rather than through a passed-in Context.
 */
package com.garnotia.life_goes_on_bts_song_offline;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * Asks the app's ConnectivityManager whether the active network is connected.
     */
    static boolean isConnected() {
        // A missing application, service or active network each makes the result false rather than
        // throwing.
        Context context = ActivityThread.currentApplication();
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
