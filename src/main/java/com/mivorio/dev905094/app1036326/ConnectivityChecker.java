package com.mivorio.dev905094.app1036326;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The offline cache's checks of the platform's network state. Its callers run only while an
 * AudioCacheService exists (the service itself, and the screens once it is bound), and that
 * service hands over the application context when it is created.
 */
public final class ConnectivityChecker {
    static Context context;

    private static ConnectivityManager manager() {
        // Null until the service has set the context, and then every check is false.
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** True while a network is connected. */
    public static boolean isAvailable() {
        ConnectivityManager manager = manager();
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // With no active network, the answer is false.
        return info != null && info.isConnected();
    }

    /** Cached files are checked against the disk while a network is connected. */
    public static boolean canAccessFiles() {
        // The same test as isAvailable.
        return isAvailable();
    }

    /** Queued downloads start only on a connected network that is not metered. */
    public static boolean canDownload() {
        // manager() cannot be null here, because isAvailable already needed it.
        return isAvailable() && !manager().isActiveNetworkMetered();
    }
}
