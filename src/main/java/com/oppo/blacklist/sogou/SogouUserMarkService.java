/*
 * Sends queued number marks from the provider's sogou_user_mark table to an external SDK and
 * deletes each row once both SDK calls for it return true. When a network is connected it
 * initializes the SDK, sets userUpdated and runs a background task. For each row, if
 * BlockUtils.checkUpdateStrangers is true, the task either adds the mark (marknumber "1") or
 * withdraws it (any other value). Rows that fail or are skipped stay queued for the next run, and
 * the flag is cleared when the task ends.
 */
package com.oppo.blacklist.sogou;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.oppo.blacklist.utils.BlockUtils;
import com.evrovan.hmt.sdk.manager.HmtSdkManager;

public class SogouUserMarkService extends Service {
    private static final String TAG = "SogouUserMarkService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent starts nothing and leaves userUpdated as it was.
        if(null != intent){
            startUpdateSogouUserMark();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 有可用网络时上传用户标记
     */
    private void startUpdateSogouUserMark() {
        Log.i(TAG, "startUpdateSogouUserMark...");
        // With no network (-1) nothing runs and userUpdated is untouched, so the receiver can try
        // again on the next connectivity change. init is called on this thread before the task
        // starts.
        if(SogouAutoUpdateUtils.getAvailableNetType(this)!=-1){
            HmtSdkManager.getInstance().init(this);
            SogouAutoUpdateUtils.setSogouUserMarkUpdated(this, true);
            // 启动UpdateTask
            new UpdateSogouUserMarkTask().execute();
        }
    }

    /**
     * 更新用户标记
     *
     */
    private class UpdateSogouUserMarkTask extends AsyncTask<Long, Void, Long> {

        @Override
        protected Long doInBackground(Long... params) {
            Cursor cursor = null;
            try {
                Uri uri = Uri.parse("content://com.oppo.provider.blacklist/sogou_user_mark");
                // This order fixes the cursor indexes used below: 0 is number, 1 is markcontent, 2
                // is marknumber.
                String [] projection = {"number","markcontent","marknumber"};
                cursor = getContentResolver().query(uri, projection, null, null, null);
                // moveToFirst is false on an empty result, so no row is visited and finally still
                // clears the flag.
                if(null!=cursor && cursor.moveToFirst()){
                    Log.i(TAG,"startUpdateSogouUserMark...cursor size = "+cursor.getCount());
                    do {
                        boolean isOK = false;
                        //toggle is on!
                        if(BlockUtils.checkUpdateStrangers(SogouUserMarkService.this)){
                            if("1".equals(cursor.getString(2))){
                                /**
                                 * set content first,and set phonenumber tag which was invoke interface inserUserMark!!
                                 */
                                if(HmtSdkManager.getInstance().uploadMark(cursor.getString(0), cursor.getString(1))
                                        && HmtSdkManager.getInstance().insertUserMark(cursor.getString(0), cursor.getString(1))){
                                    isOK = true;
                                }
                            }else{
                                /**
                                 * cancel phonenumber tag first,and then remove phonenumber tag which was invoke interface deleteUserMark!!
                                 */
                                if(HmtSdkManager.getInstance().cancelMark(cursor.getString(0), cursor.getString(1))
                                        && HmtSdkManager.getInstance().deleteUserMark(cursor.getString(0), cursor.getString(1))){
                                    isOK = true;
                                }
                            }
                        }
                        Log.i(TAG,"startUpdateSogouUserMark...isOK = "+isOK);
                        // The delete removes every row with this row's three values, so a failed
                        // row is kept for the next run. Each success also stamps
                        // lastUserMarkUpdateTime, which feeds the receiver's one-day gap.
                        if(isOK){
                            getContentResolver().delete(
                                    uri, "number = ? and markcontent = ? and marknumber = ?",
                                    new String[] {cursor.getString(0), cursor.getString(1), cursor.getString(2)});
                            SogouAutoUpdateUtils.setLastUserMarkUpdateTime(SogouUserMarkService.this, System.currentTimeMillis());
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // Any exception ends the loop, and rows not yet reached stay queued.
                e.printStackTrace();
            }finally{
                if(cursor!=null)
                  cursor.close();
                // Runs in every outcome, after the cursor is closed, so the receiver can start
                // another sync later.
                SogouAutoUpdateUtils.setSogouUserMarkUpdated(SogouUserMarkService.this,false);
            }
            return null;
        }

    }

}
