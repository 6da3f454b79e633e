/*
 * Shows the blocked-call log as a list fed by an asynchronous content-provider query, with an
 * option menu bar and an empty-state view whose visibility depends on the row count.
 * onFinishInflate wires up the list, adapter, QueryHandler, a DataSetObserver and the action-mode
 * handler, and it must run before any lifecycle or click callback, since they all use those
 * fields. startQuery hands the query to QueryHandler; onQueryComplete swaps the adapter cursor and
 * calls refreshShortCutButtonByCurrentItem, which shows either the list or the empty view and
 * enables the menu items. A long press or the edit item enters a multi-select mode run by
 * BlacklistActionModeHandler, and deletes, of the whole log or of one number, are followed by a
 * fresh query.
 */
package com.oppo.blacklist.block.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.oppo.blacklist.R;
import com.oppo.blacklist.block.adapter.CallBlocklogAdapter;
import com.oppo.blacklist.block.utils.BlockUtils;
import com.oppo.blacklist.handler.AdapterActionListener;
import com.oppo.blacklist.handler.BlacklistActionModeHandler;
import com.oppo.blacklist.handler.BlacklistActionModeListener;
import com.oppo.blacklist.widget.BaseTabView;
import com.oppo.blacklistconstants.block.BlacklistConstDefine;
import com.oppo.widget.OppoEmptyBottle;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;

import java.lang.ref.WeakReference;

public class CallBlockLogView extends BaseTabView implements AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener, AdapterActionListener {
    public static final String ACTION_CALL_BLOCK_VIEW       = "com.oppo.blacklist.action.call_block_view";
    private static final String TAG                         = "CallBlockView";

    private static final boolean DEBUG                      = true;

    /**
     * Columns read from the blocked-call log; the *_INDEX constants below are positions in this
     * array, so reordering it shifts them (number is 1, date 2, simid 6).
     */
    static final String[] CALL_LOG_PROJECTION = new String[] {
        "_id",
        "number",
        "date",
        "name",
        "photo_id",
        "new",
        "simid"
    };
    static final int NUMBER_COLUMN_INDEX        = 1;
    static final int DATE_COLUMN_INDEX          = 2;
    static final int INDEX_NEW                  = 5;
    static final int SIM_ID_INDEX               = 6;
    /**
     * Index 3 of CALL_LOG_PROJECTION is the name column.
     */
    static final int LABEL_COLUMN_INDEX         = 3;

    /**
     * Columns asked of the contacts phone lookup in onActivityResult; only column 0, the row id,
     * is read there.
     */
    static final String[] PHONES_PROJECTION = new String[] {
        "_id", // 0
        "display_name", // 1
        "type", // 2
        "label", // 3
        "number", // 4
        "photo_id" // 5
    };

    static final int PERSON_ID_COLUMN_INDEX = 0;
    static final int NAME_COLUMN_INDEX = 1;
    static final int PHONE_TYPE_COLUMN_INDEX = 2;
    static final int MATCHED_NUMBER_COLUMN_INDEX = 4;
    static final int ID_COLUMN_INDEX = 0;
    static final int CALLER_NAME_COLUMN_INDEX = 3;
    static final int PHOTO_ID_INDEX = 4;
    static final int LOOKUP_PHOTO_ID_INDEX = 5;
    /**
     * Request code matched in onActivityResult.
     */
    public static final int ENTER_FILE_SELECT = 0;

    /**
     * Newest rows first; used by both startQuery and onPrepareOptionsMenu.
     */
    public static final String DEFAULT_SORT_ORDER = "date DESC";

    private ListView mListView;
    private OppoOptionMenuBar mOptionMenuBar;

    // Query tokens for QueryHandler
    private static final int QUERY_TOKEN = 51;
    /**
     * Token for whole-log deletes; QUERY_TOKEN is the one cancelled before each new query, so a
     * pending query that has not yet started gives way to the new one.
     */
    private static final int DELETE_TOKEN       = 52;

    private CallBlocklogAdapter mAdapter;
    private QueryHandler mQueryHandler;
    private Uri mQueryUri;
    private BlockCallObserver mBlockCallObserver;

    private OppoEmptyBottle mEmptyBottle;

    /**
     * Passes action-mode start and end from the handler to the outside listener; on destroy it
     * also restores the normal menu and re-enables row animation before the list redraws.
     */
    private BlacklistActionModeHandler.ActionModeListener    mBlacklistActionModeHandlerListener      = new BlacklistActionModeHandler.ActionModeListener() {

                                                                                                        @Override
                                                                                                        public void onActionModeCreate() {
                                                                                                            if (mBlacklistActionModeListener != null) {
                                                                                                                mBlacklistActionModeListener.onActionMode();
                                                                                                            }

                                                                                                        }

        @Override
        public void onActionModeDestroy() {
        	Log.d(TAG,"onActionModeDestroy");
            if (mBlacklistActionModeListener != null) {
                mBlacklistActionModeListener.onMenuUpdate();
            }
            refreshOppoOptionMeunBar();

            mAdapter.setCanDoAnimation(true);
            mAdapter.notifyDataSetChanged();

        }

    };

    public static final String CALLERINFO_UNKNOWN_NUMBER        = "-1";
    public static final String CALLERINFO_PRIVATE_NUMBER        = "-2";
    public static final String CALLERINFO_PAYPHONE_NUMBER       = "-3";

    String mVoiceMailNumber;

    public interface OnCallBlockLogViewItemClickedListener {
        void onCallBlockLogViewItemClicked(String number, int simId);
    }

    /**
     * Plain holder of contact fields; EMPTY is one shared static instance, so writing its public
     * fields changes it for every reader.
     */
    public static final class ContactInfo {
        public static ContactInfo EMPTY = new ContactInfo();

        public String name;
        public String number;
        public String formattedNumber;
        public long personId;
        public long photoId;
    }

    final static class CallerInfoQuery {
        String number;
        String name;
        int position;
        long photoId;

        public String toString() {
            return number + " = number, " + name + " = name";
        }

    }

    /**
     * When true, the delete-all menu item asks for confirmation through DELETE_ALL_DIALOG; when
     * false it deletes at once. Nothing in this class sets it to false.
     */
    private boolean mIfDisplayDialog = true;

    private final int DELETE_ONE_DIALOG = 1;

    private final int DELETE_ALL_DIALOG = 2;

    /**
     * Checked-item count set through setCheckBoxCount; it starts at -1, and while it is 0
     * BlockCallObserver skips its refresh.
     */
    private int mCount = -1;

    /**
     * The context is kept in mContext for the action-mode handler built in onFinishInflate.
     */
    public CallBlockLogView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    private BlacklistActionModeHandler mBlacklistActionModeHandler = null;

    private BlacklistActionModeListener mBlacklistActionModeListener = null;

    /**
     * Builds the collaborators in order: the menu bar is found before the adapter is given it, and
     * the adapter exists before the action-mode handler, which receives it both as its data source
     * and as a listener.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        mEmptyBottle = (OppoEmptyBottle) findViewById(R.id.bottle);
        mEmptyBottle.setMessage(R.string.oppo_empty_history);
        mEmptyBottle.useDeepColorStyle(false);
        initOppoOptionMenuBar();

        mAdapter = new CallBlocklogAdapter(getContext(), this);
        mQueryHandler = new QueryHandler(getContext(), this);
        mBlockCallObserver = new BlockCallObserver();
        // This observer drives the list/empty-view toggle on every adapter data change; onDestroy
        // unregisters it.
        mAdapter.registerDataSetObserver(mBlockCallObserver);
        mListView.setAdapter(mAdapter);

        if (mOptionMenuBar != null) {
            mAdapter.setOppoOptionMenuBar(mOptionMenuBar);
        }
        mBlacklistActionModeHandler = new BlacklistActionModeHandler(mContext, mAdapter,mBlacklistActionModeHandlerListener,this,mAdapter);
        mAdapter.setBlacklistActionModeHandler(mBlacklistActionModeHandler);

    }

    /**
     * Swaps in the selection-mode menu and starts with its mark-delete item disabled.
     */
    private void setUpActionMode() {
        mOptionMenuBar.setMenuItems(R.menu.call_block_view_mark_button, 1, false);
        mOptionMenuBar.setMenuItemEnabled(R.id.delete_call_mark_block_record, false);
    }

    /**
     * Restores the normal menu resource and redraws the bar; called when action mode ends and on
     * refreshes outside edit mode.
     */
    public void refreshOppoOptionMeunBar() {
        mOptionMenuBar.setMenuItems(R.menu.call_block_view_button, 2);
        mOptionMenuBar.invalidateOptionMenuBar();
    }

    public void setBlacklistActionModeListener(BlacklistActionModeListener listener) {
        mBlacklistActionModeListener = listener;
    }

    /**
     * Re-reads the system time format (12/24-hour) and date format, so rows show the current
     * settings after a resume.
     */
    private void refreshData() {
    	Log.d(TAG,"refreshData");
        mAdapter.setTimeFormat(DateFormat.getTimeFormat(getContext()));
        mAdapter.setDateFormat(DateFormat.getDateFormat(getContext()));
    }

    /**
     * Overrides the URI used by getUri; null falls back to the all-threads view URI.
     */
    public void setQueryUri(Uri uri) {
        mQueryUri = uri;
    }

    /**
     * Restarts the query, then clears the adapter cache and its pre-draw listener, so rows are
     * rebuilt with freshly read formats.
     */
    @Override
    public void onResume() {
        startQuery();
        mAdapter.clearCache();
        mAdapter.mPreDrawListener = null;
        if (mAdapter != null) {
            refreshData();
        }

        mAdapter.resume();
    }

    /**
     * Stops the adapter's background request work while the view is hidden.
     */
    @Override
    public void onPause() {
        mAdapter.stopRequestProcessing();
        mAdapter.pause();
    }

    @Override
    public void onStop() {
        mAdapter.stopRequestProcessing();
        mAdapter.stop();
    }

    /**
     * Closes the cursor the adapter still holds, then detaches the observer and clears both
     * adapter caches.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdapter.stopRequestProcessing();
        Cursor cursor = mAdapter.getCursor();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mBlockCallObserver);
        }
        if (mAdapter != null) {
            mAdapter.clearCache();
        }
        if (mAdapter != null) {
            mAdapter.clearActionModeCache();
        }
    }

    public CursorAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Looks up the menu bar inside this view, loads the normal menu and sends item selections to
     * OptionMenuListener.
     */
    private void initOppoOptionMenuBar() {
        mOptionMenuBar = (OppoOptionMenuBar) findViewById(R.id.call_view_oppo_option_menu_bar);
        mOptionMenuBar.setMenuItems(R.menu.call_block_view_button, 2, false);
        mOptionMenuBar.setOnOptionsItemSelectedListener(new OptionMenuListener());
        mOptionMenuBar.invalidateOptionMenuBar();
    }

    /**
     * Runs a synchronous query on the calling thread only to learn whether the log has any row;
     * menu group 0 is enabled only if it does, and a null cursor counts as empty.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        Cursor cursor = getContentResolver().query(BlacklistConstDefine.FirewallLogCall.CALLSLOG_CONTENT_URI, CALL_LOG_PROJECTION, null, null, DEFAULT_SORT_ORDER);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                menu.setGroupEnabled(0, true);
            } else {
                menu.setGroupEnabled(0, false);
            }
            cursor.close();
        } else {
            menu.setGroupEnabled(0, false);
        }
        return true;
    }

    /**
     * In edit mode a tap toggles the row's check state; otherwise it opens the per-number detail
     * screen with that row's number and SIM id.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	 Log.d(TAG,"onItemClick");
    	if (mBlacklistActionModeHandler.isEditMode()) {
            mBlacklistActionModeHandler.updateItemCheckState(view, position);
        } else {
            // getItem returns the adapter cursor moved to this position, so the columns read next
            // belong to the tapped row.
            Cursor cursor = (Cursor) mAdapter.getItem(position);
            String number = cursor.getString(NUMBER_COLUMN_INDEX);
            int simId = cursor.getInt(SIM_ID_INDEX);

            Intent intent = new Intent(ACTION_CALL_BLOCK_VIEW);
            // The number is URI-encoded, so characters such as + or # stay inside one path
            // segment.
            intent.setData(Uri.withAppendedPath(BlacklistConstDefine.FirewallLogCall.CONTENT_URI_FILTER_BY_NUMBER, Uri.encode(number)));

            intent.putExtra("simid", simId);
            Log.d(TAG,"onItemClick");
            startActivity(intent);
        }
    }

    /**
     * A long press enters edit mode only once: it stops menu invalidation, enables row animation,
     * and then toggles the pressed row. Returning true consumes the press, so no click follows.
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {

    	Log.d(TAG,"onItemLongClick");
        if (!mBlacklistActionModeHandler.isEditMode()) {

            setUpActionMode();

            mAdapter.setCanInvalidate(false);
            mAdapter.setCanDoAnimation(true);

            mBlacklistActionModeHandler.enterActionMode();
        }
        mBlacklistActionModeHandler.updateItemCheckState(view, position);
        return true;
    }

    /**
     * Refreshes the empty state and the menu on each adapter data change, first updating the
     * action bar when in edit mode; it does nothing while the checked count is 0.
     */
    class BlockCallObserver extends DataSetObserver {
        @Override
        public void onChanged() {
        	  if(mCount != 0){
        if (mBlacklistActionModeHandler != null && mBlacklistActionModeHandler.isEditMode()) {
            mBlacklistActionModeHandler.updateActionBar();
        }
        refreshShortCutButtonByCurrentItem();
        }
        }

        @Override
        public void onInvalidated() {
        }
    }

    /**
     * Edit enters selection mode; delete-all removes every log row, after confirmation while
     * mIfDisplayDialog is set; mark-delete removes the checked rows and cancels notification 888.
     */
    private class OptionMenuListener implements OppoOptionMenuBar.OnOptionsItemSelectedListener {

        @Override
        public boolean onOptionsItemSelected(OppoMenuItem item) {
            switch (item.getItemId()) {
                case R.id.edit: {
                    if (!mBlacklistActionModeHandler.isEditMode()) {

                        setUpActionMode();
                        mAdapter.setCanInvalidate(false);
                        mAdapter.setCanDoAnimation(true);

                        mBlacklistActionModeHandler.enterActionMode();
                    }
                    break;
                }
                case R.id.delete_call_block_record: {
                    Log.d(TAG, "onOptionsItemSelected call edit");
                    if (mIfDisplayDialog) {
                        showDialog(DELETE_ALL_DIALOG);
                    } else {
                        // A null selection deletes every row of the log; startQuery runs right
                        // away, and onDeleteComplete queries again once the delete has finished.
                        mQueryHandler.startDelete(DELETE_TOKEN, null, BlacklistConstDefine.FirewallLogCall.CALLSLOG_CONTENT_URI, null, null);
                        startQuery();
                    }
                    break;
                }
                case R.id.delete_call_mark_block_record: {
                    if (mBlacklistActionModeHandler.isEditMode()) {
                        mBlacklistActionModeHandler.deleteRecord();
                        BlockUtils.cancelNotification(getContext(), 888);
                    }
                    break;
                }
            }
            // Returns false for every item, including handled ones.
            return false;
        }
    }

    /**
     * Builds the delete-all confirmation; OK cancels notification 888, starts an async delete of
     * the whole log and re-queries. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch (id) {
            case DELETE_ALL_DIALOG: {
                builder = new AlertDialog.Builder(getContext());
                dialog = builder.setTitle(R.string.oppo_delete_confirmation_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(
                        R.string.oppo_delete_all_item_message).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                BlockUtils.cancelNotification(getContext(), 888);
                                mQueryHandler.startDelete(DELETE_TOKEN, null, BlacklistConstDefine.FirewallLogCall.CALLSLOG_CONTENT_URI, null, null);
                                startQuery();
                            }
                        }).create();
                break;
            }
        }

        return dialog;
    }

    /**
     * Builds the single-number delete confirmation from the bundle's number and simid; other ids
     * go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id, final Bundle bundle) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch (id) {
            case DELETE_ONE_DIALOG: {
                final String number = bundle.getString("number");
                final int simId = bundle.getInt("simid");

                builder = new AlertDialog.Builder(getContext());
                dialog = builder.setTitle(R.string.oppo_delete_confirmation_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(
                        R.string.oppo_delete_one_item_message).setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // simId is an int, so it is written into the clause, while the
                                // number is bound as a ? argument. For simId 1 and number 123 the
                                // clause is simid = 1 AND number = ? with args {123}.
                                String where = new StringBuilder(80).append("simid").append(" = ").append(simId).append(" AND ")
                                        .append("number").append(" = ?").toString();
                                // This delete runs synchronously on the UI thread, unlike the
                                // async delete-all path.
                                getContentResolver().delete(BlacklistConstDefine.FirewallLogCall.CALLSLOG_CONTENT_URI, where,
                                        new String[] { number });
                                startQuery();
                            }
                        }).create();
                break;

            }
            default:
                dialog = super.onCreateDialog(id, bundle);
                break;
        }

        return dialog;
    }

    /**
     * Handles the result of ENTER_FILE_SELECT: extra ID picks contact (0), dial (1) or SMS (2) for
     * the returned number. Non-OK results, an empty number and other IDs do nothing.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case ENTER_FILE_SELECT: {
                int index = data.getIntExtra("ID", 0);
                String number = data.getStringExtra("number");

                if (null == number || 0 == number.length()) {
                    return;
                }
                switch (index) {
                    case 0: {
                        Cursor c = getContentResolver().query(
                                Uri.withAppendedPath(android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), PHONES_PROJECTION,
                                null, null, null);

                        // With no matching contact, it asks an insert-contact activity to add the
                        // number; otherwise it opens the first match by its contact id.
                        if (null == c || c.getCount() < 1) {
                            if (null != c) {
                                c.close();
                            }
                            try {
                                Intent intent = new Intent("oppo.intent.insertcontact_resolver", android.provider.ContactsContract.Contacts.CONTENT_URI);
                                intent.putExtra("phone", number);
                                startActivity(intent);
                            } catch (Exception e) {
                            }

                        } else {
                            c.moveToFirst();
                            // Column 0 is _id in PHONES_PROJECTION.
                            long id = c.getLong(0);
                            c.close();

                            try {
                                Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
                                Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
                                startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                ex.printStackTrace();
                            }
                        }
                        break;
                    }
                    case 1: {
                        try {
                            Uri telUri = Uri.fromParts("tel", number, null);
                            Intent intent = new Intent(Intent.ACTION_DIAL, telUri);
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                        break;
                    }
                    case 2: {
                        try {

                            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", number, null));
                            startActivity(intent);
                        } catch (Exception e) {
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows the list when the adapter has at least one row and the animated empty view otherwise,
     * and enables all menu items only in the first case. Outside edit mode it reloads the normal
     * menu first, and it redraws the bar only while the adapter allows invalidation, which a long
     * press and the edit item turn off.
     */
    public void refreshShortCutButtonByCurrentItem() {
        if (null != mOptionMenuBar) {
            boolean menuItemsEnable = false;
            if (null != mAdapter && mAdapter.getCount() >= 1) {
                menuItemsEnable = true;

                mListView.setVisibility(View.VISIBLE);

                mEmptyBottle.setVisibility(View.INVISIBLE);

            } else {

                mListView.setVisibility(View.INVISIBLE);

                mEmptyBottle.setVisibility(View.VISIBLE);
                mEmptyBottle.startAnim();

            }
            Log.d(TAG, "menuItemsEnable  = " + menuItemsEnable);
            if (!mBlacklistActionModeHandler.isEditMode()) {

                refreshOppoOptionMeunBar();

            }

            mOptionMenuBar.setAllMenuItemsEnabled(menuItemsEnable);

            if (mAdapter.mCanInvalidate) {

                mOptionMenuBar.invalidateOptionMenuBar();

            }

        }
    }

    public void setCheckBoxCount(int count){
    	mCount=count;
    }

    /**
     * Marks the adapter as loading and cancels any not-yet-started query with the same token
     * before issuing the new one, so rapid calls collapse into the latest; onQueryComplete clears
     * the loading flag.
     */
    @Override
    public void startQuery() {

        mAdapter.setLoading(true);
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        mQueryHandler.startQuery(QUERY_TOKEN, null, getUri(), CALL_LOG_PROJECTION, null, null, DEFAULT_SORT_ORDER);
    }

    /**
     * Runs log queries and deletes on a worker thread and calls back on the thread that created
     * it; the view is held through a WeakReference, so a pending operation does not keep the view
     * reachable.
     */
    public class QueryHandler extends AsyncQueryHandler {
        private final WeakReference<CallBlockLogView> mView;

        /**
         * Simple handler that wraps background calls to catch
         * SQLite exceptions, such as when the disk is full.
         */
        protected class CatchingWorkerHandler extends AsyncQueryHandler.WorkerHandler {
            public CatchingWorkerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                try {
                    // Perform same query while catching any exceptions
                    super.handleMessage(msg);
                } catch (SQLiteDiskIOException e) {
                    Log.w(TAG, "Exception on background worker thread", e);
                } catch (SQLiteFullException e) {
                    Log.w(TAG, "Exception on background worker thread", e);
                } catch (SQLiteDatabaseCorruptException e) {
                    Log.w(TAG, "Exception on background worker thread", e);
                }
            }
        }

        public QueryHandler(Context context, CallBlockLogView tabView) {
            super(context.getContentResolver());
            mView = new WeakReference<CallBlockLogView>(tabView);
        }

        /**
         * AsyncQueryHandler calls this to create its worker handler.
         */
        @Override
        protected Handler createHandler(Looper looper) {
            // Provide our special handler that catches exceptions
            return new CatchingWorkerHandler(looper);
        }

        /**
         * changeCursor gives the new cursor to the adapter, which closes the old one, then the
         * empty state is refreshed. If the view has been collected, the cursor is closed here.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            final CallBlockLogView view = mView.get();
            if (view != null) {
                final CallBlocklogAdapter callsAdapter = view.mAdapter;

                callsAdapter.setLoading(false);
                callsAdapter.changeCursor(cursor);
                view.refreshShortCutButtonByCurrentItem();
            } else {
                cursor.close();
            }
        }

        /**
         * After an async delete, refreshes the menu state and queries again so the removed rows
         * leave the list.
         */
        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {

            final CallBlockLogView view = mView.get();
            if (view != null) {
                view.refreshShortCutButtonByCurrentItem();
                view.startQuery();
            }

        }

        /**
         * Inserts get the same refresh and re-query as deletes.
         */
        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {

            final CallBlockLogView view = mView.get();
            if (view != null) {
                view.refreshShortCutButtonByCurrentItem();
                view.startQuery();
            }
        }
    }

    private Context mContext;

    /**
     * The base-class data-change hook simply runs the query again.
     */
    @Override
    protected void onDataSetChanged() {
        startQuery();
    }

    /**
     * Falls back to the all-threads view URI when setQueryUri has not set one.
     */
    protected Uri getUri() {
        return mQueryUri != null ? mQueryUri : BlacklistConstDefine.FirewallLogCall.CONTENT_URI_VIEW_ALL_THREAD;
    }

}
