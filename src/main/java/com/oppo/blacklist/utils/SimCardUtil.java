package com.oppo.blacklist.utils;

import android.content.Context;
import android.provider.oppo.Telephony;
import android.util.Log;

import java.util.List;

public class SimCardUtil {
    private static final String TAG = "SimCardUtil";

    public static int getSlotById(Context ctx, long SIMId) {
        return Telephony.SIMInfo.getSlotById(ctx, SIMId);
    }

    public static int getSIMIdBySlot(Context ctx, int cardSlot) {
        int Id = 0;
        Telephony.SIMInfo siminfoTemp = null;
        siminfoTemp = Telephony.SIMInfo.getSIMInfoBySlot(ctx, cardSlot);
        if (siminfoTemp != null) {
            Id = (int) siminfoTemp.mSimId;
        }
        return Id;
    }

    public static String getSIMNameBySlot(Context ctx, int cardSlot) {
        String SIMName = null;
        Telephony.SIMInfo siminfoTemp = null;
        siminfoTemp = Telephony.SIMInfo.getSIMInfoBySlot(ctx, cardSlot);
        if (siminfoTemp != null) {
            SIMName = siminfoTemp.mDisplayName;
        }
        return SIMName;
    }

    public static String getSIMNameById(Context ctx, long SIMId) {
        String SIMName = null;
        Telephony.SIMInfo siminfoTemp = null;
        siminfoTemp = Telephony.SIMInfo.getSIMInfoById(ctx, SIMId);
        if (siminfoTemp != null) {
            SIMName = siminfoTemp.mDisplayName;
        }
        return SIMName;
    }

    public static int getInsertedSIMCount(Context ctx) {
        int simCount = 0;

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
