package com.elvaria.sia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks of the network and of the storage that holds the audio cache.
 */
public final class NetworkState {

    /**
     * Set once by AudioCacheService.onCreate; read from any thread, hence volatile. The
     * application Context is kept so no service or activity is leaked.
     */
    private static volatile Context appContext;

    private NetworkState() {
    }

    /**
     * Must come before isAvailable and isDownloadAllowed.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The cache lives on external storage, so it is usable only while that is mounted, whatever
     * the network.
     */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloads need only a connected network.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
