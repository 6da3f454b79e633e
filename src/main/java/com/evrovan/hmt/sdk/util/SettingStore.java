/*
 * Wraps one private SharedPreferences file through static fields. prefs and editor are null until
 * init(context) runs, so init must come before any get or set. Setters commit right away, and
 * getters default to 0 and null.
 */
package com.evrovan.hmt.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class SettingStore {

    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    private static SettingStore instance;

    private SettingStore() {
    }

    public static void init(Context context) {
        prefs = context.getSharedPreferences("OppoSdkSetting",
                Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /** 在初始化线程上预先建立实例 */
    public static synchronized void prepare() {
        getInstance();
    }

    public static SettingStore getInstance(){
        if(instance == null){
            instance = new SettingStore();
        }
        return instance;
    }

    public final synchronized void setLong(String key, long value) {
        editor.putLong(key, value);
        // commit writes synchronously and blocks the caller until the value is stored.
        editor.commit();
    }

    public final synchronized void setString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public final synchronized long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public final synchronized String getString(String key) {
        return prefs.getString(key, null);
    }

}
