/*
 * Base ordered-broadcast receiver that decides whether an incoming call or message is passed or
 * blocked by setting the result code. onReceive stores the context, intent and action in fields,
 * asks the subclass for a Blocker, and, when the global block setting is on, runs that blocker's
 * Detector with a listener. DealResultListener reads those same fields when detection ends. A null
 * result passes, except for holiday-mode incoming calls; a non-null result blocks and is dealt
 * with on a computed SIM slot. Holiday-mode call blocking is also tried when the global setting or
 * the blocker's own switch is off.
 */
package com.oppo.blacklist.block;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.oppo.blacklist.detect.DetectListenerCollect;
import com.oppo.blacklist.detect.DetectResult;
import com.oppo.blacklist.detect.Detector;
import com.oppo.blacklist.detect.IDetectListener;
import com.oppo.blacklist.detect.NotifyListener;
import com.oppo.blacklist.holidaymode.HolidayMode;
import com.oppo.blacklist.utils.BlockUtils;
import com.oppo.blacklist.utils.ConfigUtils;

public abstract class AbstractPhoneMsgReceiver extends BroadcastReceiver {
    private static final boolean DEBUG = true;
    private static final String TAG = "AbstractPhoneMsgReceiver";

    public static final String SUBSCRIPTION_KEY = "subscription";

    public final static String NEW_CLOUD_SMS_TO_BLACKLIST = "android.intent.action.NEW_CLOUD_SMS_TO_BLACKLIST";
    public final static String NEW_CLOUD_WAPPUSH_TO_BLACKLIST = "android.intent.action.NEW_CLOUD_WAPPUSH_TO_BLACKLIST";

    public final int RESULT_PASS = 0;
    public final int RESULT_BLOCK = 1;
    private Blocker mBlocker;
    /**
     * These three fields are set in onReceive before detection, because DealResultListener reads
     * them when detection finishes.
     */
    private Context mContext = null;
    private Intent mIntent = null;
    private String mAction = null;

    public class DealResultListener implements IDetectListener {

        @Override
        public void onStartDetect() {
        }

        @Override
        public void onEndDetect(DetectResult result) {
            Log.i(TAG, "onEndDetect(), result = " + result);

            // Null means nothing matched. An incoming call is blocked only if holiday mode is on,
            // the number is a holiday contact and the insert/update succeeds, and then it is also
            // written to the call log; otherwise the call's result code is left untouched.
            if (result == null) {
                if (mAction.equals("android.intent.action.NEW_INCOMING_CALL")) {
                    // 假日模式下拦截来电并写入通话记录
                    String pbNumber = HolidayMode.getPhoneNumber(mContext, mIntent);
                    log("rkt DealResultListener pbNumber = "+pbNumber);
                    if (HolidayMode.isHolidayMode(mContext) && HolidayMode.isHolidayModeContacts(mContext, pbNumber)
                            && HolidayMode.insertOrUpdateIncomingCall(mContext, pbNumber)) {
                        setResultCode(RESULT_BLOCK);
                        HolidayMode.insertCallLog(mContext,
                                pbNumber, mIntent);
                    }

                } else {
                    setResultCode(RESULT_PASS);
                }

                return;
            }
            // Result is non-null here, so this always sets RESULT_BLOCK.
            setResultCode(result == null ? RESULT_PASS : RESULT_BLOCK);
            if (result != null) {
            	// Cloud messages take the slot from the "sim_id" string in the message bundle plus
            	// one, so "0" gives 1; a missing sim_id keeps 0. Other actions ask BlockUtils.
            	int slotId = 0;      //默认为0
                if(NEW_CLOUD_SMS_TO_BLACKLIST.equals(mAction) ||
						NEW_CLOUD_WAPPUSH_TO_BLACKLIST.equals(mAction))
				{
					Bundle extra = mIntent.getBundleExtra("oppo_message");
                    String simId = extra.getString("sim_id");
                    if(simId != null)
                    {
                             slotId = Integer.parseInt(simId) + 1;
                    }
                    
				}else{
                    slotId = BlockUtils.getSlotId(mContext, mIntent);
			} 
                result.deal(slotId);
			} 
        }
    }

    protected abstract Blocker createBlocker();

    /**
     * When "notify_block_sms_phone" is on, the result fans out to both the dealing listener and a
     * NotifyListener; otherwise it only goes to the dealing listener.
     */
    protected IDetectListener createDetectListener(Context context) {
        IDetectListener listener = null;
        
        if (ConfigUtils.getStatus(context, "notify_block_sms_phone")) {
            DetectListenerCollect listenerCollect = new DetectListenerCollect();
            listenerCollect.addListener(new DealResultListener());
            listenerCollect.addListener(new NotifyListener(context));
            listener = listenerCollect;
        } else {
            listener = new DealResultListener();
        }

        return listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log("start deal whit the calls blocker!");
        // A null intent passes at once.
        if (intent == null) {
            log("intent is null pointer!");
            setResultCode(RESULT_PASS);
        } else {
            mContext = context;
            mIntent = intent;
            mAction = intent.getAction();
            log("onReceive: " + intent.toString());
            mBlocker = createBlocker();
            // A subclass returning no blocker lets everything pass.
            if (mBlocker == null) {
                setResultCode(RESULT_PASS);
            } else {
                log("onReceive: after createBlocker");
                // Holiday handling runs when either switch is off and returns as soon as it
                // blocks.
                if (!BlockUtils.getBlockSetting(context) || !mBlocker.isBlockOpened(context)) {
                   String pbNumber = HolidayMode.getPhoneNumber(mContext, mIntent);
            	   log("rkt DealResultListener pbNumber = "+pbNumber);
	               if (mAction.equals("android.intent.action.NEW_INCOMING_CALL") && HolidayMode.isHolidayMode(mContext) && HolidayMode.isHolidayModeContacts(mContext, pbNumber)
	                       && HolidayMode.insertOrUpdateIncomingCall(mContext, pbNumber)) {
	                   setResultCode(RESULT_BLOCK);
	                   HolidayMode.insertCallLog(mContext,
	                           pbNumber,mIntent);
	                   return;
	               }
                }

                // Detection depends only on the global setting and not on isBlockOpened. When it
                // is off, no result code is set on this path.
                if (!BlockUtils.getBlockSetting(context)) {
                    log("onReceive: blockSetting close ... return");
                } else {
                	log("onReceive: before create detector");
                    Detector detector = mBlocker.createDetector(context, intent);
                	detector.setDetectListener(createDetectListener(context));
                	detector.detect();
                   	log("onReceive: after detect()");
                	
                }
            }
        }
    }

    private void log(String arg) {
        if (DEBUG) {
            Log.i(TAG, arg);
        }
    }
}
