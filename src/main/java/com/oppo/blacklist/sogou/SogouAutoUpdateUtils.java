/*
 * Keeps the refresh state in the SogouAutoUpdate shared preferences file and reports the active
 * network type. Two flags, updated and userUpdated, are true while a data refresh or a user-mark
 * sync runs. Two timestamps, lastUpdateTime and lastUserMarkUpdateTime, are in milliseconds and
 * read 0 when never written. Each setter writes one key with commit, which writes synchronously,
 * so the value is stored when it returns.
 */
package com.oppo.blacklist.sogou;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SogouAutoUpdateUtils {
    private static final String PREFS_NAME = "SogouAutoUpdate";
    private static final String TAG = "SogouAutoUpdateUtils";

    /**
     * Returns -1 for a null context, a missing ConnectivityManager, an exception, no active
     * network, or one that is not both available and connected. Otherwise it returns the
     * ConnectivityManager type constant, such as TYPE_WIFI or TYPE_MOBILE.
     */
    public static int getAvailableNetType(Context context) {
        if(null==context){
            return -1;
        }
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if(null==manager){
            return -1;
        }
        NetworkInfo info = null;
        try {
            info = manager.getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        if (info == null || !info.isAvailable()
                || info.getState() != NetworkInfo.State.CONNECTED) {
            return -1;
        }
        return info.getType();
    }


    public static long getLastUpdateTime(Context context) {
        // Mode 0 is Context.MODE_PRIVATE. A missing key reads as 0, so the elapsed-time checks
        // pass on the first run.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        long lastUpdateTime = settings.getLong("lastUpdateTime", 0);
        return lastUpdateTime;
    }

    public static void setLastUpdateTime(Context context, long currentTime) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("lastUpdateTime", currentTime);
        editor.commit();
    }

    public static boolean getUpdated(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        boolean updated = settings.getBoolean("updated", false);
        return updated;
    }

    /**
     * The update service sets this true before starting its task and clears it in the task's
     * finally block; the receiver's alarm path also resets it to false.
     */
    public static void setUpdated(Context context,boolean updated) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("updated", updated);
        editor.commit();
    }

    /**
     * Same role for the user-mark sync: SogouUserMarkService sets it before its task and clears it
     * in the task's finally block.
     */
    public static boolean getSogouUserMarkUpdated(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        boolean userUpdated = settings.getBoolean("userUpdated", false);
        return userUpdated;
    }

    public static void setSogouUserMarkUpdated(Context context,boolean updated) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("userUpdated", updated);
        editor.commit();
    }

    /**
     * Written only after a mark row is synced and deleted, so a run where every row fails keeps
     * the previous time.
     */
    public static void setLastUserMarkUpdateTime(Context context, long currentTime) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("lastUserMarkUpdateTime", currentTime);
        editor.commit();
    }

    public static long getLastUserMarkUpdateTime(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        long lastUpdateTime = settings.getLong("lastUserMarkUpdateTime", 0);
        return lastUpdateTime;
    }

}
