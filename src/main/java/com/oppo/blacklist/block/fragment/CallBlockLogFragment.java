/*
 * Hosts the blocked-call log view and forwards the fragment's resume, pause, stop and destroy
 * calls to it. A broadcast receiver for the new-block action makes the view re-run its query and
 * refresh its shortcut button while the fragment is alive.
 */
package com.oppo.blacklist.block.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oppo.blacklist.R;
import com.oppo.blacklist.block.widget.CallBlockLogView;

public class CallBlockLogFragment extends Fragment {

    private static final String TAG = "CallBlockLogFragment";
    private static final boolean DEBUG = false;

    private CallBlockLogView mView;
    /**
     * This literal matches the one in SmsBlockLogFragment, so a single broadcast refreshes both
     * logs.
     */
    private static final String ACTION_NEW_BLOCK = "com.oppo.blacklist.newblock.sendBroadcast";
    private NewBlockReceiver mNewBlockReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The cast requires the layout root to be a CallBlockLogView. attachToRoot is false
        // because the fragment framework attaches the returned view itself.
        mView = (CallBlockLogView) inflater.inflate(R.layout.block_call_record_view, container,
                false);
        if (DEBUG)
            Log.d(TAG, "onCreateView(),---------");
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered on the first resume and unregistered in onDestroy.
        if (mNewBlockReceiver == null) {
            // The null check keeps a single registration across repeated resumes.
            mNewBlockReceiver = new NewBlockReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_NEW_BLOCK);
            getActivity().registerReceiver(mNewBlockReceiver, filter);
        }
        mView.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        mView.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        mView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mView.onDestroy();
        getActivity().unregisterReceiver(mNewBlockReceiver);
    }

    /**
     * Returns null until onCreateView has run.
     */
    public View getCallBlockLogView() {
        return mView;
    }

    public class NewBlockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(ACTION_NEW_BLOCK)) {

                // Reloads the call log first, then updates the shortcut button for the current
                // item.
                mView.startQuery();
                mView.refreshShortCutButtonByCurrentItem();

            }

        }
    }
}
