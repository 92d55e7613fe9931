/*
 * Static helpers for network state, external storage and file sizes. Both network checks share one
 * lookup of the active network and treat "no active network" as false.
 */
package com.soltavio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Util {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // getActiveNetworkInfo gives null when there is no default network, so the null check
        // makes that case plain "not available".
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getActiveNetworkInfo();
    }

    /**
     * Picks the largest unit the size reaches and gives one decimal. For example, 1023 gives
     * "1023B", 1024 gives "1.0KB" and 5000 gives 5000/1024 = 4.88, so "4.9KB". Locale.US keeps the
     * decimal point a dot. Negative sizes fall into the bytes branch.
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.1fGB", size / (1024.0 * 1024 * 1024));
    }

    public static boolean hasStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getDownloadStorageRoot() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    public static boolean createDir(String path) {
        File dir = new File(path);
        // isDirectory is tested first because mkdirs returns false for a folder that already
        // exists. If the path is an existing plain file, both checks fail and the result is false.
        return dir.isDirectory() || dir.mkdirs();
    }
}
