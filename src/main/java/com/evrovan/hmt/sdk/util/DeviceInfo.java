/*
 * Reports the app's version name, a fixed product id, and device and subscriber ids taken from the
 * telephony service. The two ids are cached in one lazily created shared instance. When telephony
 * returns an empty or zero device id, the code falls back to an MD5 hex string of the wifi MAC
 * address.
 */
package com.evrovan.hmt.sdk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public final class DeviceInfo {

    private static DeviceInfo instance = null;

    private String deviceId = null;
    private String subscriberId = null;

    public static String getVersionName(Context context) {
        return readVersionName(context);
    }

    /**
     * Any exception, such as the package not being found, gives "...", and so does an empty
     * version name.
     */
    private static String readVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            String versionName = info.versionName;
            if (!TextUtils.isEmpty(versionName)) {
                return versionName;
            } else {
                return "...";
            }
        } catch (Exception e) {
            return "...";
        }
    }

    /**
     * True only for text that parses as the int zero, such as "0" or "000"; non-numeric text, and
     * digit strings too large for an int, throw and give false.
     */
    private static boolean isZeroId(String id) {
        boolean result = false;
        try {
            result = Integer.parseInt(id) == 0;
        } catch (NumberFormatException e){
            //ignore
        }

        return result;
    }

    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    public static String getProductId() {
        return "10746";
    }

    public final String getDeviceId(Context context) {
        // A cached id is reused unless it is empty or zero; in that case telephony is asked again
        // on every call.
        if (TextUtils.isEmpty(deviceId) || isZeroId(deviceId)) {
            deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if(TextUtils.isEmpty(deviceId) || isZeroId(deviceId)) {
                // fall back to a hash of the wifi MAC address
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                String mac = wm.getConnectionInfo().getMacAddress();
                // With no MAC, deviceId keeps whatever telephony returned, which may be empty or
                // zero.
                if(!TextUtils.isEmpty(mac)){
                    deviceId = Md5Util.toMd5Hex(mac.getBytes());
                }
            }
        }
        return deviceId;
    }

    public final String getSubscriberId(Context context) {
        // Cached only once non-null; a null result means the next call asks telephony again.
        if (subscriberId == null) {
            subscriberId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
        }
        return subscriberId;
    }
}
