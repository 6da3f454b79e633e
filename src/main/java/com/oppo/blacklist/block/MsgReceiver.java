/*
 * Message receiver that plugs MsgBlocker into the base flow and also reacts to boot completion.
 */
package com.oppo.blacklist.block;

import android.content.Context;
import android.content.Intent;

import com.oppo.blacklist.utils.BlockUtils;

public class MsgReceiver extends AbstractPhoneMsgReceiver {
    private static final String TAG = "Safe.MsgReceiver";
    private static final boolean DEBUG = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // On boot with blocking enabled, it starts BootReceiverService instead of detecting. A
        // boot broadcast with blocking off falls through to the base onReceive.
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
               && BlockUtils.getBlockSetting(context)) {
               Intent i = new Intent(context,BootReceiverService.class);
               context.startService(i);
        } else {
           super.onReceive(context, intent);
        }
    }

    @Override
    protected Blocker createBlocker() {
        return new MsgBlocker();
    }
}
