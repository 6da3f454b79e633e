/*
 * Call receiver that plugs PhoneBlocker into the base receiver's shared pass/block flow.
 */
package com.oppo.blacklist.block;

public class PhoneReceiver extends AbstractPhoneMsgReceiver {
    private static final String TAG = "Safe.PhoneReceiver";
    private static final boolean DEBUG = false;

    /**
     * Same config key that PhoneBlocker queries.
     */
    public String getCurrentBlacklistName() {
        return "phone_blacklist_switch";
    }

    @Override
    protected Blocker createBlocker() {
        return new PhoneBlocker();
    }
}
