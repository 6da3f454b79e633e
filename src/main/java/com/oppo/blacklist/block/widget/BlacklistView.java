/*
 * Shows the blacklist as a list backed by a content-provider query, and lets the user add, select
 * and delete entries. startQuery runs the query through QueryHandler, an AsyncQueryHandler.
 * onQueryComplete passes the cursor to the BlacklistAdapter and refreshes the option menu bar and
 * the empty-state view. Adding starts with the add menu item, which opens a contact picker for a
 * result. onActivityResult stores the returned intent and runs AddBlacklistTask, which inserts
 * rows on a background thread and then queries again. Long-click or the edit item enters action
 * mode through BlacklistActionModeHandler. onFinishInflate builds the adapter, handler and menu
 * bar, so it must run before any other method here.
 */
package com.oppo.blacklist.block.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.oppo.blacklist.R;
import com.oppo.blacklist.block.ConstDefine;
import com.oppo.blacklist.block.adapter.BlacklistAdapter;
import com.oppo.blacklist.block.utils.BlockUtils;
import com.oppo.blacklist.handler.AdapterActionListener;
import com.oppo.blacklist.handler.BlacklistActionModeHandler;
import com.oppo.blacklist.handler.BlacklistActionModeListener;
import com.oppo.blacklist.widget.BaseTabView;
import com.oppo.blacklistconstants.block.BlacklistConstDefine;
import com.oppo.contacts.jars.ContactParcelable;
import com.oppo.widget.OppoEmptyBottle;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BlacklistView extends BaseTabView implements AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener, BlacklistAdapter.ICheckVisible, AdapterActionListener {
    public static final int DEFAULT_CONTACT_ID = -1;

    private static final String TAG = "BlacklistView";
    private static final boolean DEBUG = true;

    /**
     * Token for the list query, so that startQuery can cancel a pending query before it issues a
     * new one.
     */
    private static final int QUERY_TOKEN = 51;
    /**
     * One token is shared by every delete, whether it removes one row or many.
     */
    private static final int DELETE_TOKEN = 52;
    /**
     * Dialog ids that onCreateDialog accepts; any other id produces no dialog.
     */
    private static final int DELETE_ONE_DIALOG = 1;
    private static final int DELETE_MULTI_DIALOG = 2;
    /**
     * Request code for the contact picker; onActivityResult acts only on results that carry this
     * code.
     */
    private static final int PB_REQUEST = 0;
    
    private ListView mListView;
    private OppoEmptyBottle mEmptyBottle;
    private BlacklistAdapter mAdapter;
    private OppoOptionMenuBar mOptionMenuBar;
    private QueryHandler mQueryHandler;

    private ProgressDialog mProgressDialog;
    
    private BlackListDataSetObserver mBlackDataSetObserver;
    private Context mContext;
    
    private AlertDialog mOppoAddBlacklistDialog;
    private AlertDialog mOppoInputNumberDialog;
    private AlertDialog mOppoEditBlacklistDialog;
    /**
     * Row that the single-delete confirmation removes; the confirmation clears it once it has been
     * used.
     */
    private Cursor mDeleteItemCursor;
    private AddBlacklistTask mAddBlacklistTask;
    boolean mCanInvalidate = true;

    private BlacklistActionModeHandler mBlacklistActionModeHandler = null;
    private BlacklistActionModeListener mBlacklistActionModeListener = null;
    /**
     * Passes action-mode start and end from the handler to the outer listener, and restores the
     * normal menu when the mode ends.
     */
    private BlacklistActionModeHandler.ActionModeListener mBlacklistActionModeHandlerListener 
            = new BlacklistActionModeHandler.ActionModeListener() {

        @Override
        public void onActionModeCreate() {
            Log.d(TAG, "onActionModeCreate");
            if (mBlacklistActionModeListener != null) {
                mBlacklistActionModeListener.onActionMode();
            }
        }

        @Override
        public void onActionModeDestroy() {
            Log.d(TAG, "onActionModeDestroy");
            if (mBlacklistActionModeListener != null) {
                mBlacklistActionModeListener.onMenuUpdate();
            }
            // Puts back the normal two-item menu that setUpActionMode replaced, then re-enables
            // animation and redraws the rows without their selection.
            refreshOppoOptionMeunBar();
            mAdapter.setCanDoAnimation(true);
            mAdapter.notifyDataSetChanged();
            
        }
        
    };
    /**
     * True when the adapter reports that not all items are enabled; the data-set observer sets it,
     * and changeListState reads it to decide whether to clear checked positions.
     */
    private boolean mMenuState = false;
    /**
     * Picker result handed from onActivityResult to AddBlacklistTask; doInBackground reads this
     * field when it runs, not at the time the task was executed.
     */
    private Intent mData = null;
    /**
     * Shows a progress dialog on the UI thread, inserts the picked numbers on a worker thread,
     * then queries again and dismisses the dialog.
     */
    private class AddBlacklistTask extends AsyncTask<Void, Void, Void> {
        public AddBlacklistTask() {
        }

        protected void onPreExecute() {
            // The last two arguments make the dialog indeterminate and not cancelable, so the user
            // waits until onPostExecute dismisses it.
            mProgressDialog = ProgressDialog.show(mContext,
                    getString(R.string.please_wait),
                    getString(R.string.oppo_doing_add_blacklist), true, false);
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // Runs off the UI thread because dealwithPbsReturn does a blocking contacts lookup and
            // a provider batch for each number.
            dealwithPbsReturn(mData);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // The query starts before the dialog is dismissed, so the new rows appear after it
            // finishes loading.
            startQuery();
            // Any exception from dismiss is swallowed, so onPostExecute still finishes.
            try {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            } catch (Exception e) {
            }
        }

        @Override
        protected void onCancelled(Void unused) {
        }
    }

    /**
     * When the query finish,to showLoading false
     * Call changeCursor passing the associated cursor
     */
    private static final class QueryHandler extends AsyncQueryHandler {
        /**
         * Wraps the worker thread's message handling so that disk I/O, disk-full and
         * corrupt-database SQLite exceptions are logged rather than thrown out of the worker
         * thread.
         */
        protected class CatchingWorkerHandler extends AsyncQueryHandler.WorkerHandler {
            public CatchingWorkerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                try {
                    // Perform the operation.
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

        /**
         * AsyncQueryHandler calls this to build its worker handler, so every operation of this
         * handler runs inside the catching wrapper.
         */
        @Override
        protected Handler createHandler(Looper looper) {
            // Provide our special handler that catches exceptions
            return new CatchingWorkerHandler(looper);
        }

        /**
         * Weak reference, so a query or delete still in flight does not keep a discarded view
         * alive; each callback checks for null first.
         */
        private final WeakReference<BlacklistView> mView;

        public QueryHandler(Context context, BlacklistView view) {
            super(context.getContentResolver());
            mView = new WeakReference<BlacklistView>(view);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            Log.d(TAG, "onQueryComplete(), -------");
            BlacklistView view = mView.get();
            if (view != null) {
                BlacklistAdapter blacklistAdapter = (BlacklistAdapter)view.mAdapter;
                blacklistAdapter.setLoading(false);
                blacklistAdapter.changeCursor(cursor);
                view.refreshShortCutButtonByCurrentItem();
            } else {
                cursor.close();
            }
        }

        @Override
        protected void onDeleteComplete(int token, Object cookie, int result) {
            BlacklistView view = mView.get();
            if (view != null) {
                view.resetStatusAfterDelete();
                view.refreshShortCutButtonByCurrentItem();
                view.startQuery();
            }
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            BlacklistView view = mView.get();
            if (view != null) {
                // A null insert URI is reported to the user as an entry that already exists.
                if (uri == null) {
                    view.showToast(R.string.oppo_insert_blacklist_exist);
                }
                view.refreshShortCutButtonByCurrentItem();
                view.startQuery();
            }
        }
    }

    public BlacklistView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initOppoOptionMenuBar();
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnItemClickListener(this);
        mEmptyBottle = (OppoEmptyBottle) findViewById(R.id.bottle);
        mEmptyBottle.setMessage(R.string.oppo_empty_history);
        mEmptyBottle.useDeepColorStyle(false);
        mBlackDataSetObserver = new BlackListDataSetObserver();
        mAdapter = (BlacklistAdapter) new BlacklistAdapter(getContext(), this);
        ((BlacklistAdapter)mAdapter).registerDataSetObserver(mBlackDataSetObserver);
        mListView.setAdapter(mAdapter);
        mQueryHandler = new QueryHandler(getContext(), this);
        
        if (mOptionMenuBar != null) {
            mAdapter.setOppoOptionMenuBar(mOptionMenuBar);
        }
        
        mBlacklistActionModeHandler = new BlacklistActionModeHandler(mContext, mAdapter, mBlacklistActionModeHandlerListener, this, mAdapter);
        mAdapter.setBlacklistActionModeHandler(mBlacklistActionModeHandler);
    }
    
    /**
     * Switches the bar to the mark-mode menu with its delete item disabled when action mode
     * begins.
     */
    private void setUpActionMode() {
        mOptionMenuBar.setMenuItems(R.menu.blacklist_view_mark_button, 1,
                false);
        mOptionMenuBar
                .setMenuItemEnabled(R.id.delete_blacklist_mark_view_record, false);
    }
    public void refreshOppoOptionMeunBar(){
        mOptionMenuBar.setMenuItems(R.menu.blacklist_view_button, 2,
                false);
        mOptionMenuBar.invalidateOptionMenuBar();//refresh ori menuitem
    }
    public void setBlacklistActionModeListener(BlacklistActionModeListener listener) {
        mBlacklistActionModeListener = listener;
    }

    @Override
    protected void onDataSetChanged() {
        startQuery();
    }
    
    /**
     * Drops cached data and the adapter's pre-draw listener before querying again, so rows are
     * rebuilt from fresh data after resume.
     */
    @Override
    public void onResume() {
        if (mAdapter != null) {
            mAdapter.clearCache();
        }
        mAdapter.mPreDrawListener = null;
        startQuery();
        mAdapter.onResume();
        mAdapter.resume();
    }

    @Override
    public void onPause() {
        ((BlacklistAdapter) mAdapter).stopRequestProcessing();
        mAdapter.pause();
    }

    @Override
    public void onStop() {
        ((BlacklistAdapter) mAdapter).stopRequestProcessing();
        mAdapter.stop();
    }

    @Override
    public void onDestroy() {
        releaseDialogs();
        if (mAdapter != null) {
            mAdapter.clearCache();
        }
        if (mAdapter != null) {
            mAdapter.clearActionModeCache();
        }
        mAdapter.unregisterDataSetObserver(mBlackDataSetObserver);
        ((BlacklistAdapter) mAdapter).stopRequestProcessing();
        Cursor cursor = mAdapter.getCursor();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        super.onDestroy();
    }

    // Dismiss any dialog that is still showing before the view goes away
    private void releaseDialogs() {
        if (mOppoAddBlacklistDialog != null && mOppoAddBlacklistDialog.isShowing()) {
            mOppoAddBlacklistDialog.dismiss();
        }
        if (mOppoInputNumberDialog != null && mOppoInputNumberDialog.isShowing()) {
            mOppoInputNumberDialog.dismiss();
        }
        if (mOppoEditBlacklistDialog != null && mOppoEditBlacklistDialog.isShowing()) {
            mOppoEditBlacklistDialog.dismiss();
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog oppoDialog = null;
        switch (id) {
            case DELETE_ONE_DIALOG:
                oppoDialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.oppo_delete_confirmation_title)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.oppo_delete_one_item_message)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        // The row is deleted and the reference cleared, so a later
                                        // confirmation cannot reuse a stale cursor.
                                        deleteSelectItem(mDeleteItemCursor);
                                        mDeleteItemCursor = null;
                                    }
                                }).create();
                break;
            case DELETE_MULTI_DIALOG:
                oppoDialog = new AlertDialog.Builder(getContext())
                        .setTitle(R.string.oppo_delete_confirmation_title)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.oppo_delete_multi_item_message)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        deleteAllSelectItem();
                                    }
                                }).create();
                break;
            default:
                break;
        }
        return oppoDialog;
    }
    
    /**
     * Finds the bar and loads the normal menu, and routes item presses to OptionMenuListener.
     */
    private void initOppoOptionMenuBar() {
        mOptionMenuBar = (OppoOptionMenuBar) findViewById(R.id.blacklist_view_oppo_option_menu_bar);
        mOptionMenuBar.setMenuItems(R.menu.blacklist_view_button, 2,
                false);
        mOptionMenuBar.setOnOptionsItemSelectedListener(new OptionMenuListener());
        mOptionMenuBar.invalidateOptionMenuBar();
    }
    
    private class OptionMenuListener implements
            OppoOptionMenuBar.OnOptionsItemSelectedListener {
        @Override
        public boolean onOptionsItemSelected(OppoMenuItem item) {
            switch (item.getItemId()) {
                case R.id.add_blacklist:
                    Intent intent = new Intent("oppo.intent.action.OPPO_BLACK_LIST_CONTACTS");
                    startActivityForResult_2(intent, PB_REQUEST);
                    break;
                case R.id.edit:
                    // Same entry sequence as a long-click: the mark menu is set, adapter
                    // invalidation is turned off and animation turned on, then the mode starts.
                    if (!mBlacklistActionModeHandler.isEditMode()) {
                        setUpActionMode();
                        mAdapter.setCanInvalidate(false);
                        mAdapter.setCanDoAnimation(true);
                        mBlacklistActionModeHandler.enterActionMode();
                    }
                    break;
                case R.id.delete_blacklist_mark_view_record:
                    if (mBlacklistActionModeHandler.isEditMode()) {
                        mBlacklistActionModeHandler.deleteRecord();
                    }
                    break;
                default:
            }
            return false;
        }
    }
    
    /**
     * Enters action mode if needed and toggles the pressed row. It returns true to consume the
     * long-click, so no item click follows it.
     */
    public boolean onItemLongClick(AdapterView<?> parent, // The AdapterView that
                                                          // received the long
                                                          // click.
            View view, // The view within the AdapterView that was clicked
            int position, // The position of the view in the adapter.
            long id // The row id of the item that was clicked.
    ) {
        Log.d(TAG, "onItemLongClick");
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
     * Outside edit mode a tap does nothing; inside it, the tap toggles the row's check state.
     */
    public void onItemClick(AdapterView<?> parent, final View view, int position,
            long id) {
        Log.d(TAG, "onItemClick");
        if (mBlacklistActionModeHandler.isEditMode()) {
            mBlacklistActionModeHandler.updateItemCheckState(view, position);
        }
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult/requestCode=="+requestCode+" resultCode=="+resultCode+" data=="+data);
        // A cancelled picker or any other request code leaves the list unchanged.
        if (requestCode == PB_REQUEST) {
             if (resultCode == Activity.RESULT_OK) {
                 mData = data;
                 mAddBlacklistTask = new AddBlacklistTask();
                 mAddBlacklistTask.execute();
             }
        }
    }

    /**
     * For each picked contact and each of its numbers, it skips empty or already blacklisted
     * numbers and inserts one row in its own batch. A failed insert therefore affects only that
     * number. Example: contact one has numbers A and B, with B already listed, and contact two has
     * no numbers; only A is inserted.
     */
    private void dealwithPbsReturn(Intent data) {
        ArrayList<ContactParcelable> selectedContacts = data.getParcelableArrayListExtra("SELECTED_CONTACTS");
        if (selectedContacts == null || selectedContacts.size() == 0) {
            return;
        }
        for (int j = 0; j < selectedContacts.size(); j++) {
            ContactParcelable contact = selectedContacts.get(j);
            long contactId = contact.getId();
            ArrayList<String> phones = contact.getPhoneList();
            log("dealwithPbsReturn phones.size() ="+phones.size());
            log("dealwithPbsReturn contactId ="+contactId);
            if(phones.size() == 0) continue;
            int phoneCount = phones.size();
            for (int phoneIndex = 0; phoneIndex < phoneCount; phoneIndex++) {
                String number = phones.get(phoneIndex);
                boolean isInBlacklist = BlockUtils.isInBlackListNormalNumber(mContext, number);
                log("dealwithPbsReturn isInBlacklist ="+isInBlacklist);
                if (TextUtils.isEmpty(number) || isInBlacklist) continue;
                ArrayList<ContentProviderOperation> operationsList = new ArrayList<ContentProviderOperation>();
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(BlacklistConstDefine.BlacklistTable.BLACKLIST_CONTENT_URI);
                ContentValues values = new ContentValues(3);
                // The name comes from a contacts lookup of the number itself; when nothing
                // matches, the name column is left out of the insert.
                String name = getContactsNumber(number);
                values.put("contactid", contactId);
                values.put("type", 3);
                if (!TextUtils.isEmpty(name)) {
                    values.put("name", name);
                }
                values.put("number", number);
                builder.withValues(values);
                operationsList.add(builder.build());
                // Provider failures are printed, and the loop goes on to the next number.
                try {
                    getContentResolver().applyBatch("com.oppo.provider.blacklist", operationsList);
                } catch (final RemoteException e) {
                    e.printStackTrace();
                } catch (final OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks the number up through PhoneLookup and returns the matched display name, or null. The
     * number is URI-encoded so that characters such as '+' survive in the path segment.
     */
    private String getContactsNumber(String CallLogNumber) {
        Cursor phone = getContext().getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri
                        .encode(CallLogNumber)), ConstDefine.PHONES_PROJECTION,
                null, null, null);
        String name = null;
        // The display name of the first match; no match leaves the name null.
        if (phone != null && phone.moveToFirst()) {
            name = phone.getString(ConstDefine.PHONE_NAME_COLUMN_INDEX);
        }
        // The lookup cursor is closed whenever the query returned one, whether or not a row
        // matched.
        if (phone != null && !phone.isClosed()) {
            phone.close();
        }
        log("getContactsNumber name = "+name);
        return name;
    }
    
    private void showToast(int showId) {
        Toast.makeText(getContext(), showId, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * remove +86 if the number startsWith +86 
     * @param number the number for a contact
     */
    public static String removeNumberPrefix(String number) {
        if (!TextUtils.isEmpty(number) && number.startsWith("+86")) {
            return number.substring("+86".length());
        }
        return number;
    }
    
    /**
     * Uses the row id at the cursor's current position. A null or empty cursor does nothing. The
     * delete runs asynchronously and ends in onDeleteComplete.
     */
    private void deleteSelectItem(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return;
        }
        // The row id is matched as a quoted value.
        int filterID = cursor.getInt(ConstDefine.ID_COLUMN_INDEX);
        mQueryHandler.startDelete(DELETE_TOKEN, null,
                BlacklistConstDefine.BlacklistTable.BLACKLIST_CONTENT_URI, ConstDefine.BLACKLIST_PROJECTION[0]
                        + "='" + filterID + "'",
                null);
    }
    
    /**
     * Checked list positions are shifted by one: position 0 is never deleted, and position p maps
     * to adapter item p-1. For example, checked positions {0, 3} delete only adapter item 2. The
     * checked set is cleared after all deletes have been issued.
     */
    private void deleteAllSelectItem() {
        SparseBooleanArray ids = getListView().getCheckedItemPositions();
        int checkedID;
        for (int i = 0; i < ids.size(); i++) {
            if (ids.valueAt(i) && ids.keyAt(i) > 0) {
                Cursor cursor = (Cursor)mAdapter.getItem(ids.keyAt(i) - 1);
                if (cursor == null) {
                    continue;
                }
                checkedID = cursor.getInt(ConstDefine.ID_COLUMN_INDEX);
                mQueryHandler.startDelete(DELETE_TOKEN, null,
                        BlacklistConstDefine.BlacklistTable.BLACKLIST_CONTENT_URI,
                        ConstDefine.BLACKLIST_PROJECTION[0] + "='" + checkedID + "'", null);
            }
        }
        ids.clear();
    }
    
    /**
     * Acts only once the list is empty: it clears the menu state, so changeListState just redraws
     * the rows without clearing checks.
     */
    private void resetStatusAfterDelete() {
        if (mAdapter == null || mAdapter.getCount() < 1) {
            setMenuState(false);
            getMenuState();
            changeListState();
        }
    }
    
    /**
     * Launches only when the context is an Activity; otherwise the intent is dropped, and no
     * result ever reaches onActivityResult.
     */
    private void startActivityForResult_2(Intent intent, int requestCode) {
        Context context = getContext();
        if (context instanceof Activity) {
            ((Activity)context).startActivityForResult(intent, requestCode);
        }
    }
    
    /**
     * Always reports false to the adapter.
     */
    @Override
    public boolean getCheckVisible() {
        return false;
    }
    
    private boolean getMenuState() {
        return mMenuState;
    }

    private void setMenuState(boolean state) {
        mMenuState = state;
    }
    
    /**
     * Clears the checked positions only while the menu state is true, then redraws the visible
     * rows in either case.
     */
    private void changeListState() {
        if (getMenuState()) {
            SparseBooleanArray checked = getListView().getCheckedItemPositions();
            checked.clear();
        }
        getListView().invalidateViews();
    }
    
    private void log(String msg) {
        Log.i(TAG, "info:"+msg);
    }
    
    /**
     * Marks the adapter as loading and cancels any pending query with the same token, so only the
     * newest result reaches onQueryComplete. It then queries the full projection with no selection
     * and no sort order.
     */
    public void startQuery() {
        log("startQuery()");
        mAdapter.setLoading(true);
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        mQueryHandler.startQuery(QUERY_TOKEN, null, BlacklistConstDefine.BlacklistTable.BLACKLIST_CONTENT_URI,
                ConstDefine.BLACKLIST_PROJECTION, null, null, null);
    }
    
    /**
     * check the item count to refresh short cut button
     */
    private void refreshShortCutButtonByCurrentItem() {
        if (mOptionMenuBar != null) {
            if (mAdapter != null && mAdapter.getCount() >= 1) {
                mOptionMenuBar.setAllMenuItemsEnabled(true);
                mOptionMenuBar.invalidateOptionMenuBar();
                mListView.setVisibility(View.VISIBLE);
                mEmptyBottle.setVisibility(View.INVISIBLE);
            } else {
                mOptionMenuBar.setMenuItemEnabled(R.id.edit, false);
                mOptionMenuBar.invalidateOptionMenuBar();
                mListView.setVisibility(View.INVISIBLE);
                mEmptyBottle.setVisibility(View.VISIBLE);
                mEmptyBottle.startAnim();
            }
        }
    }
    
    private ListView getListView() {
        return mListView;
    }
    
    /**
     * On each adapter change, the menu state becomes true exactly when the adapter reports that
     * some item is not enabled; with no adapter it is false.
     */
    private class BlackListDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            if (mAdapter == null) {
                setMenuState(false);
            } else {
                mAdapter.areAllItemsEnabled();
                setMenuState(!mAdapter.areAllItemsEnabled());
            }
        }
    }
}
