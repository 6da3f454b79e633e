/*
 * Static helpers that look up SIM records through Telephony.SIMInfo by card slot or by SIM id, and
 * return the slot, the id, the display name or the number of inserted cards. When no record is
 * found, the name lookups return null and the id lookup returns 0.
 */
package com.oppo.blacklist.utils;

import android.content.Context;
import android.provider.oppo.Telephony;
import android.util.Log;

import java.util.List;

public class SimCardUtil {
    private static final String TAG = "SimCardUtil";

    public static int getSlotById(Context ctx, long simId) {
        return Telephony.SIMInfo.getSlotById(ctx, simId);
    }

    public static int getSIMIdBySlot(Context ctx, int cardSlot) {
        int simId = 0;
        Telephony.SIMInfo simInfo = Telephony.SIMInfo.getSIMInfoBySlot(ctx, cardSlot);
        if (simInfo != null) {
            // The record's id is cast to int, so an id outside the int range is truncated.
            simId = (int) simInfo.mSimId;
        }
        return simId;
    }

    public static String getSIMNameBySlot(Context ctx, int cardSlot) {
        String simName = null;
        Telephony.SIMInfo simInfo = Telephony.SIMInfo.getSIMInfoBySlot(ctx, cardSlot);
        if (simInfo != null) {
            simName = simInfo.mDisplayName;
        }
        return simName;
    }

    public static String getSIMNameById(Context ctx, long simId) {
        String simName = null;
        Telephony.SIMInfo simInfo = Telephony.SIMInfo.getSIMInfoById(ctx, simId);
        if (simInfo != null) {
            simName = simInfo.mDisplayName;
        }
        return simName;
    }

    public static int getInsertedSIMCount(Context ctx) {
        int simCount = 0;

        // Any exception from the lookup is swallowed and leaves the count at 0, including a null
        // list failing on isEmpty. In that case only the second log line is written.
        try {
            List<Telephony.SIMInfo> simInfoList = Telephony.SIMInfo.getInsertedSIMList(ctx);
            if (simInfoList.isEmpty()) {
                simCount = 0;
            } else {
                simCount = simInfoList.size();
            }
            Log.d(TAG, "simCount = " + simCount);
        } catch (Exception e) {
        }
        Log.d(TAG, "simCount1 = " + simCount);
        return simCount;
    }
}
