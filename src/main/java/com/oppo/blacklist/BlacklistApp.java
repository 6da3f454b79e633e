/*
 * Sets up app-wide services when the process starts. It loads the default shared preferences and
 * registers a receiver that, on a locale change, cancels the notification through ConfigUtils if
 * the notification_switch preference is on.
 */
package com.oppo.blacklist;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.oppo.blacklist.utils.ConfigUtils;
import com.oppo.statistics.NearMeStatistics;

public class BlacklistApp extends Application {
    private final static String KEY_NOTIFICATION_SWITCH = "notification_switch";
    /**
     * Guards against registering the receiver twice or unregistering one that was never
     * registered.
     */
    private boolean mIsReceiverRegistered = false;
    private MyBroadcastReceiver mMyBroadcastReceiver;
    private SharedPreferences mSharedPrefs;
    
    @Override
    public void onCreate() {
        super.onCreate();
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        registerLocaleChangeReceiver();
        NearMeStatistics.onError(this);
    }
    
    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android does not call onTerminate on production devices, so the receiver usually stays
        // registered for the life of the process.
        unRegisterLocaleChangeReceiver();
    }
    
    private boolean isSwitchedOn() {
        // Reads false when the key has never been stored.
        return mSharedPrefs.getBoolean(KEY_NOTIFICATION_SWITCH, false);
    }

    private void registerLocaleChangeReceiver() {
        if (!mIsReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
            mMyBroadcastReceiver = new MyBroadcastReceiver();
            registerReceiver(mMyBroadcastReceiver, intentFilter);
            mIsReceiverRegistered = true;
        }
    }

    private void unRegisterLocaleChangeReceiver() {
        if (mIsReceiverRegistered) {
            unregisterReceiver(mMyBroadcastReceiver);
            mIsReceiverRegistered = false;
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter only allows locale changes.
            boolean localeChanged = Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction());
            if (localeChanged && isSwitchedOn()) {
                ConfigUtils.cancelNotify(context);
            }
        }
    }
}
