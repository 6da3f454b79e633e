/*
 * Shows the list of blocked SMS threads as a tab view and lets the user open, select or delete
 * them. startQuery cancels any pending query and hands a new one to SmsBlockLogQueryhandler, which
 * is given the adapter as its target. A DataSetObserver registered on the adapter then switches
 * the option menu bar, the list and the empty bottle to match the row count. A long press or the
 * edit button enters a multi-select action mode run by BlacklistActionModeHandler, and its destroy
 * callback restores the normal two-item menu. Deletes go through confirmation dialogs or the
 * action mode handler and are followed by a requery.
 */
package com.oppo.blacklist.block.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.oppo.blacklist.R;
import com.oppo.blacklist.block.adapter.SmsBlockListAdapter;
import com.oppo.blacklist.block.utils.BlockUtils;
import com.oppo.blacklist.block.utils.SmsBlockLogQueryhandler;
import com.oppo.blacklist.handler.AdapterActionListener;
import com.oppo.blacklist.handler.BlacklistActionModeHandler;
import com.oppo.blacklist.handler.BlacklistActionModeListener;
import com.oppo.blacklist.utils.ContactInfoLoader;
import com.oppo.blacklist.widget.BaseTabView;
import com.oppo.blacklistconstants.block.BlacklistConstDefine;
import com.oppo.widget.OppoEmptyBottle;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;

/**
 * Registers itself as the list's click and long-click listener and is passed to
 * BlacklistActionModeHandler as its AdapterActionListener.
 */
public class SmsBlockLogView extends BaseTabView
implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterActionListener{
    /**
     * Set to true, so every guarded Log.d call in this class runs.
     */
    private static final boolean DEBUG = true;
    private static final String TAG = "SmsBlockLogView";

    public static final String ACTION_SMS_BLOCK_VIEW = "com.oppo.blacklist.action.sms_block_view";

    /**
     * Ids that onCreateDialog compares against to pick which confirmation dialog to build; any
     * other id falls through to the superclass.
     */
    private static final int DIALOG_DELETE_SIMGLE_THREAD = 88;
    private static final int DIALOG_DELETE_ALL_LOG = 8;
    private ListView mListView;
    private OppoEmptyBottle mEmptyBottle;
    private SmsBlockListAdapter mAdapter;

    private SmsBlockLogQueryhandler mQueryHandler;

    /**
     * two buttons in the OppoOptionMeunBar
     */
    private OppoOptionMenuBar mOptionMenuBar;

    private Dialog mDeleteConfirmDialog;

    private ShortCutButtonObserver mShortCurObserver;

    /**
     * Child views do not exist yet at construction; all wiring happens in onFinishInflate.
     */
    public SmsBlockLogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        mEmptyBottle = (OppoEmptyBottle) findViewById(R.id.bottle);
        mEmptyBottle.setMessage(R.string.oppo_empty_history);
        mEmptyBottle.useDeepColorStyle(false);

        // The adapter starts without a cursor; rows arrive only once a query completes.
        mAdapter = new SmsBlockListAdapter(this, getContext(), null);
        mListView.setAdapter(mAdapter);

        // Must run before mAdapter.setOppoOptionMenuBar below, because that call reads
        // mOptionMenuBar.
        initOppoOptionMenuBar();
        mContactLoader = new ContactInfoLoader(getContext());
        mAdapter.setContactLoader(mContactLoader);

        // The observer fires on every adapter data change, so buttons and the empty view follow
        // each new cursor.
        mShortCurObserver = new ShortCutButtonObserver();
        mAdapter.registerDataSetObserver(mShortCurObserver);

        if(mOptionMenuBar != null){
            mAdapter.setOppoOptionMenuBar(mOptionMenuBar);
        }

        // Built last because it needs the finished adapter, which it receives in two roles, plus
        // this view as the action listener.
        mBlacklistActionModeHandler = new BlacklistActionModeHandler(getContext(),
                mAdapter, mBlacklistActionModeHandlerListener, this, mAdapter);
        mAdapter.setBlacklistActionModeHandler(mBlacklistActionModeHandler);
    }

    /**
     * Switches the bar to the one-item mark-mode menu with its delete item starting disabled.
     */
    private void setUpActionMode() {
        mOptionMenuBar.setMenuItems(R.menu.sms_block_view_mark_button, 1, false);
        mOptionMenuBar.setMenuItemEnabled(R.id.delete_sms_mark_view_record, false);
    }

    /**
     * Restores the normal two-item menu and redraws it at once.
     */
    public void refreshOppoOptionMeunBar(){
        mOptionMenuBar.setMenuItems(R.menu.sms_block_view_button, 2);
        mOptionMenuBar.invalidateOptionMenuBar();
    }
    private BlacklistActionModeListener mBlacklistActionModeListener;

    public void setBlacklistActionModeListener(BlacklistActionModeListener listener) {
        mBlacklistActionModeListener = listener;
    }

    /**
     * Requeries on each resume so changes made while the tab was hidden show up, and clears the
     * adapter cache so row data is rebuilt.
     */
    @Override
    public void onResume() {
        startQuery();
        mContactLoader.resume();
        mAdapter.clearCache();

        mAdapter.mPreDrawListener = null;
        mAdapter.resume();
    }

    @Override
    public void onPause() {
        // Pausing the contact loader and the adapter's request processing keeps background lookups
        // from running while hidden.
        mContactLoader.pause();
        mAdapter.stopRequestProcessing();
        mAdapter.pause();
    }

    public void onStop() {
        mAdapter.stopRequestProcessing();
        mContactLoader.stop();
        mAdapter.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending query is cancelled first; the cursor is closed here because the adapter still
        // holds it after the query handler is gone.
        stopQuery();
        closeCursor();
        mContactLoader.stop();
        mAdapter.unregisterDataSetObserver(mShortCurObserver);

        // Dismissing the open dialog keeps it from outliving the view.
        if(mDeleteConfirmDialog != null){
            mDeleteConfirmDialog.dismiss();
        }

        mAdapter.stopRequestProcessing();
        if(mAdapter != null){
            mAdapter.clearCache();
        }
        if(mAdapter != null){
            mAdapter.clearActionModeCache();
        }
    }

    private void initOppoOptionMenuBar() {
        mOptionMenuBar = (OppoOptionMenuBar)findViewById(R.id.sms_view_oppo_option_menu_bar);
        mOptionMenuBar.setMenuItems(R.menu.sms_block_view_button, 2, false);
        mOptionMenuBar.setOnOptionsItemSelectedListener(new OptionMenuListener());
        mOptionMenuBar.invalidateOptionMenuBar();
    }

    /**
     * In edit mode a tap only toggles the row's check state. Otherwise the row's address is
     * URI-encoded into the single-thread path, so "+86 123" becomes "%2B86%20123", and the
     * resulting intent opens that thread.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(mBlacklistActionModeHandler.isEditMode()){
            mBlacklistActionModeHandler.updateItemCheckState(view, position);
            return;
        }

        String number = ((Cursor)mAdapter.getItem(position)).getString(SmsBlockListAdapter.INDEX_ADDRESS);
        Uri uri = Uri.withAppendedPath(BlacklistConstDefine.FirewallLogSms.CONTENT_URI_VIEW_SINGLE_THREAD, Uri.encode(number));
        Intent intent = new Intent(ACTION_SMS_BLOCK_VIEW);
        intent.setData(uri);
        getContext().startActivity(intent);
    }
    
    private BlacklistActionModeHandler.ActionModeListener mBlacklistActionModeHandlerListener
    = new BlacklistActionModeHandler.ActionModeListener(){

        // Forwarded to the outside listener, if one was set, so the host can react to the mode
        // starting.
        public void onActionModeCreate() {
            if(DEBUG){
                Log.d(TAG, "onActionModeCreate");
            }
            if(mBlacklistActionModeListener != null){
                mBlacklistActionModeListener.onActionMode();
            }
        }

        // Undoes the action mode state: the host updates its menu, the bar returns to two items,
        // and notifyDataSetChanged redraws the rows before the buttons are refreshed for the
        // current row count.
        public void onActionModeDestroy() {
            if(DEBUG){
                Log.d(TAG, "onActionModeDestroy");
            }
            if(mBlacklistActionModeListener != null){
                mBlacklistActionModeListener.onMenuUpdate();
            }

            refreshOppoOptionMeunBar();
            mAdapter.setCanDoAnimation(true);
            mAdapter.notifyDataSetChanged();
            refreshShortCutButtonByCurrentItem();
        }

    };
    
    /**
     * Other components post UPDATE_ADAPTER to this public handler to trigger a requery on the main
     * thread.
     */
    public Handler mHandler = new Handler(){
        // Runs on the thread that created the view, so a requery posted from elsewhere still
        // starts there.
        public void handleMessage(Message msg){
            switch(msg.what){
                case UPDATE_ADAPTER:
                    startQuery();
                    break;
                    
                default:
                    break;
            }
        }
    };
    
    /**
     * The first long press enters action mode and then checks the pressed row; later long presses
     * only toggle rows.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    	if(DEBUG){
            Log.d(TAG, "onItemLongClick");
        }
        if(!mBlacklistActionModeHandler.isEditMode()){
            setUpActionMode();
            // refreshShortCutButtonByCurrentItem only invalidates the menu bar when the adapter's
            // mCanInvalidate flag is set.
            mAdapter.setCanInvalidate(false);
            mAdapter.setCanDoAnimation(true);
            mBlacklistActionModeHandler.enterActionMode();
        }
        mBlacklistActionModeHandler.updateItemCheckState(view, position);
        // Returning true consumes the event, so no item click follows the long press.
        return true;
    }
    private BlacklistActionModeHandler mBlacklistActionModeHandler = null;
	
	 @Override
	    protected Dialog onCreateDialog(int id, final Bundle bundle) {
	        Dialog dialog;
	        if (DIALOG_DELETE_SIMGLE_THREAD == id) {
	            // The thread to delete comes from the bundle's "address" entry, captured for the
	            // positive-button callback.
	            final String number = bundle.getString("address");
	            dialog = new AlertDialog.Builder(getContext())
	                    .setTitle(R.string.confirm_delete)
	                    .setMessage(R.string.delete_block_msg_log_warning)
	                    .setNegativeButton(R.string.cancel, null)
	                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The delete runs synchronously, then the requery reloads the
                                // list.
                                deleteRecord(number);
                                startQuery();
                            }
                        }).create();
	        } else if(DIALOG_DELETE_ALL_LOG == id) {
	            dialog = new AlertDialog.Builder(getContext())
	                    .setTitle(R.string.confirm_delete)
                        .setMessage(R.string.delete_all_block_msg_log_warning)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancels notification id 888 before wiping all SMS block log
                                // rows.
                                BlockUtils.cancelNotification(getContext(),888);
                                deleteAllRecerd();
                                // Detaching the cursor empties the list immediately instead of
                                // leaving old rows until the requery finishes.
                                mAdapter.changeCursor(null);
                                startQuery();
                                refreshShortCutButtonByCurrentItem();
                            }
                        }).create();
	        }else{
	            dialog = super.onCreateDialog(id, bundle);
	        }
	        return dialog;
	    }
    
    private void displayRemoveAllRecordDialog() {
        removeDialog(DIALOG_DELETE_ALL_LOG);
        showDialog(DIALOG_DELETE_ALL_LOG);
    }
    
    /**
     * Deletes every log row for one address through the single-thread URI and logs how many rows
     * went.
     */
    private void deleteRecord(final String number){
        Uri uri = Uri.withAppendedPath(BlacklistConstDefine.FirewallLogSms.CONTENT_URI_VIEW_SINGLE_THREAD, number);
        int rows = getContext().getContentResolver().delete(uri, null, null);
        if(DEBUG){
            Log.d(TAG, "delete Record rows = " + rows);
        }
    }
    
    /**
     * Deletes through the base SMS log URI with no selection, so it targets every row.
     */
    private void deleteAllRecerd() {
        int rows = getContext().getContentResolver().delete(
                BlacklistConstDefine.FirewallLogSms.CONTENT_URI, null, null);
        if(DEBUG){
            Log.d(TAG, "deleteAllRecerd(), rows = " + rows);
        }
    }
    
    /**
     * Any data set change reported to the base view triggers a fresh query.
     */
    @Override
    protected void onDataSetChanged() {
        startQuery();
    }

    /**
     * Cancelling first means an earlier pending query cannot deliver results after a newer one
     * starts.
     */
    public void startQuery() {
        stopQuery();
        // The handler is created on first use and then reused for later queries.
        if(mQueryHandler == null){
            ContentResolver resolver = getContext().getContentResolver();
            mQueryHandler = new SmsBlockLogQueryhandler(resolver, mAdapter);
        }

        // Queries the all-thread view with the adapter's projection, newest first by date.
        mQueryHandler.startQuery(BlacklistConstDefine.FirewallLogSms.CONTENT_URI_VIEW_ALL_THREAD,
                SmsBlockListAdapter.PROJECT, null, null, "date DESC");
    }


    private void stopQuery(){
        if(mQueryHandler != null){
            mQueryHandler.cancelOperation();
        }
    }

    /**
     * Closes the adapter's current cursor only if it exists and is still open, so repeated calls
     * do nothing.
     */
    private void closeCursor(){
        if(mAdapter != null){
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * With no adapter or zero rows, every menu item is disabled, the list is hidden and the
     * animated empty bottle is shown. With one or more rows, the reverse applies.
     */
    public void refreshShortCutButtonByCurrentItem() {
        if(mOptionMenuBar != null){
            if(DEBUG){
                Log.d(TAG, "mCount = " + mCount);
            }
            if(mAdapter == null || mAdapter.getCount() < 1){
                mOptionMenuBar.setAllMenuItemsEnabled(false);
                mListView.setVisibility(View.INVISIBLE);
                mEmptyBottle.setVisibility(View.VISIBLE);
                mEmptyBottle.startAnim();
            }else{
                mOptionMenuBar.setAllMenuItemsEnabled(true);
                mListView.setVisibility(View.VISIBLE);
                mEmptyBottle.setVisibility(View.INVISIBLE);
            }

            if(mAdapter.mCanInvalidate){
                mOptionMenuBar.invalidateOptionMenuBar();
            }
        }
    }

    /**
     * Starts at -1 and is set by setCheckBoxCount; the observer skips refreshing while it is 0.
     */
    private int mCount = -1;
    boolean mCanInvalidate = true;
    public void setCheckBoxCount(int count){
        mCount = count;
    }

    /**
     * Keeps the buttons and, in edit mode, the action bar in step with adapter changes.
     */
    private class ShortCutButtonObserver extends DataSetObserver{

        @Override
        public void onChanged() {
            // A count of 0 suppresses the refresh entirely; the initial -1 does not.
            if(mCount == 0){
                return;
            }
            if(mBlacklistActionModeHandler != null && mBlacklistActionModeHandler.isEditMode()){
                mBlacklistActionModeHandler.updateActionBar();
            }
            refreshShortCutButtonByCurrentItem();
        }

        @Override
        public void onInvalidated() {
            refreshShortCutButtonByCurrentItem();
        }
        
    }

    private class OptionMenuListener implements
            com.oppo.widget.OppoOptionMenuBar.OnOptionsItemSelectedListener {

        /**
         * Returns false for every item.
         */
        public boolean onOptionsItemSelected(OppoMenuItem item) {
            switch (item.getItemId()) {
                // Enters action mode the same way a long press does, but checks no row.
                case R.id.edit:
                    if (!mBlacklistActionModeHandler.isEditMode()) {
                        setUpActionMode();
                        mAdapter.setCanInvalidate(false);
                        mAdapter.setCanDoAnimation(true);
                        mBlacklistActionModeHandler.enterActionMode();
                    }
                    break;
                case R.id.delete_sms_block_record:
                    if (DEBUG) {
                        Log.d(TAG, "onOptionsItemSelected sms edit");
                    }
                    Cursor c = mAdapter.getCursor();
                    // The delete-all dialog opens only when the current cursor holds at least one
                    // row.
                    if (c != null && c.getCount() != 0) {
                        displayRemoveAllRecordDialog();
                    }
                    break;
                case R.id.delete_sms_mark_view_record:
                    // Deleting marked rows is left to the action mode handler and only happens in
                    // edit mode; notification 888 is cancelled afterwards.
                    if (mBlacklistActionModeHandler.isEditMode()) {
                        if (DEBUG) {
                            Log.d(TAG, "deleteRecord");
                        }
                        mBlacklistActionModeHandler.deleteRecord();
                        BlockUtils.cancelNotification(getContext(), 888);
                    }
                    break;
                default:
                    break;
            }
            return false;
        }

    }

    /**
     * Plain holder for one contact's lookup fields; EMPTY is a shared instance with all fields at
     * their defaults.
     */
    static final class ContactInfo
    {
        public long personId;
        public String name;
        public String number;
        public String formattedNumber;
        public long photoId;

        public static ContactInfo EMPTY = new ContactInfo();
    }

    /**
     * Message code that mHandler answers by requerying.
     */
    public static final int UPDATE_ADAPTER = 16;

    private ContactInfoLoader mContactLoader;

    /**
     * Column positions within PHONES_PROJECTION: 0 is "_id", 1 "display_name", 2 "type", 3
     * "label", 4 "number", 5 "photo_id".
     */
    static final int PERSON_ID_COLUMN_INDEX = 0;

    static final int PHONE_TYPE_COLUMN_INDEX = 2;

    static final int LABEL_COLUMN_INDEX = 3;

    static final int MATCHED_NUMBER_COLUMN_INDEX = 4;

    public static final int NAME_COLUMN_INDEX = 1;

    public static final int LOOKUP_PHOTO_ID_INDEX = 5;

    /**
     * Order must match the *_INDEX constants above, since rows read with this projection are
     * indexed by those numbers.
     */
    public static final String[] PHONES_PROJECTION = new String[] {
            "_id",
            "display_name", "type",
            "label", "number",
            "photo_id"
        };
}
