package com.oppo.blacklist.block;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evrovan.hmt.sdk.manager.HmtSdkManager;

/**
 * Started by MsgReceiver on boot while blocking is on: gets the number SDK ready
 * before the first message has to be checked.
 */
public class BootReceiverService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!HmtSdkManager.getInstance().isInit()) {
            HmtSdkManager.getInstance().init(this);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
