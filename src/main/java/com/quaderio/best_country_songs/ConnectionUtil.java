/*
 * Holds the checks that decide whether audio may be downloaded: whether there is a connection,
 * whether it is metered, and whether the cache directory's storage can be written. None of these
 * methods takes a Context. Each one reaches the system services through appContext, so code that
 * holds no Context can still call them.
 */
package com.quaderio.best_country_songs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

import java.io.File;

// Static network and cache-storage checks, and the application Context for static callers.
public final class ConnectionUtil {
    private ConnectionUtil() {
    }

    // The running application, from android.app.ActivityThread.currentApplication().
    public static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No application context", e);
        }
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        // With no active network the info is null, which reads as not connected.
        return info != null && info.isConnected();
    }

    // The storage of the cache folder is usable: the folder (or, before it is made, the external
    // or internal files dir that holds it) is writable.
    public static boolean isCacheEnabled() {
        File dir = AudioCacheMap.cacheDirectory();
        // Before the cache folder exists, its parent is checked instead. For example, a missing
        // cache folder under a writable files dir still counts as enabled.
        return dir.isDirectory() ? dir.canWrite() : dir.getParentFile().canWrite();
    }

    // Downloads start on their own only on a connected network that is not metered.
    public static boolean isAutoDownloadEnabled() {
        // The check short-circuits, so with no connection the metered test is never made.
        return isConnected() && !ConnectivityManagerCompat.isActiveNetworkMetered(connectivity());
    }
}
