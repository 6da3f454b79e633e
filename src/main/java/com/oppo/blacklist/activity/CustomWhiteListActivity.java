/*
 * Shows the SMS whitelist as a list filled by an asynchronous content-provider query, and lets the
 * user add numbers (typed into a dialog or picked from contacts) and select rows for deletion.
 * startQuery sends the query through QueryHandler. onQueryComplete gives the cursor to the
 * adapter, and refreshShortCutButtonByCurrentItem then switches between the list and the empty
 * view and sets which menu items are enabled. Each add path writes to the provider and then calls
 * startQuery to reload. Typed numbers are inserted on the UI thread; picked contacts are inserted
 * by AddBlacklistTask in the background. BlacklistActionModeHandler owns edit mode:
 * setUpActionMode swaps in the mark menu on entry, and its destroy callback restores the normal
 * menu.
 */
package com.oppo.blacklist.activity;

import android.app.ActionBar;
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
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.oppo.blacklist.R;
import com.oppo.blacklist.adapter.BlackAndWhiteListAdapter;
import com.oppo.blacklist.handler.BlacklistActionModeHandler;
import com.oppo.blacklist.provider.BlacklistConstDefine.SMSWhitelistTable;
import com.oppo.blacklist.utils.BlockUtils;
import com.oppo.contacts.jars.ContactParcelable;
import com.oppo.widget.OppoEditText;
import com.oppo.widget.OppoEmptyBottle;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;

import java.util.ArrayList;

/**
 * custom set white list activity
 */
public class CustomWhiteListActivity extends Activity implements
        android.widget.AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = "CustomWhiteListActivity";
    /**
     * Controls the debug logging in onActivityResult and onQueryComplete.
     */
    private static final boolean DEBUG = true;
    /**
     * Request code for the contact pick; onActivityResult acts only when this code comes back with
     * RESULT_OK.
     */
    private static final int PB_REQUEST = 0;
    /**
     * A single token, so startQuery can cancel a query that is still pending before it sends a new
     * one.
     */
    private static final int QUERY_TOKEN = 1;

    private ListView mListview;
    private BlackAndWhiteListAdapter mAdapter;
    private OppoEmptyBottle mEmptyBottle;
    private OppoOptionMenuBar mOptionMenuBar;

    /**
     * Holds the add-number dialog's text with every space removed; the text watcher writes it and
     * the positive button reads it.
     */
    private String mAddNumber = null;
    /**
     * Set on the UI thread in onActivityResult and read on the worker thread by
     * AddBlacklistTask.doInBackground, so it must be assigned before the task is executed.
     */
    private Intent mData = null;

    private QueryHandler mQueryHandler;
    private ActionBar mActionBar;
    private AddBlacklistTask mAddBlacklistTask;
    /**
     * Created in AddBlacklistTask.onPreExecute, then dismissed and set to null in onPostExecute.
     */
    private ProgressDialog mProgressDialog;

    private BlacklistActionModeHandler mBlacklistActionModeHandler = null;
    /**
     * When edit mode ends, rebuilds the normal menu bar, turns row animation back on, redraws the
     * rows and puts back the whitelist title.
     */
    private BlacklistActionModeHandler.ActionModeListener mBlacklistActionModeHandlerListener =
            new BlacklistActionModeHandler.ActionModeListener() {
                @Override
                public void onActionModeCreate() {
                }

                @Override
                public void onActionModeDestroy() {
                    refreshOppoOptionMeunBar();
                    mAdapter.setCanDoAnimation(true);
                    mAdapter.notifyDataSetChanged();
                    mActionBar.setTitle(R.string.custom_whitelist);
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The view is inflated here rather than through setContentView(int), so the same root can
        // be used for every findViewById below.
        View decorView = inflater.inflate(R.layout.activity_list_view, null);
        setContentView(decorView);

        mActionBar = getActionBar();
        // Shows the up arrow; pressing it reaches onOptionsItemSelected as android.R.id.home,
        // which finishes the activity.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        mActionBar.setTitle(R.string.custom_whitelist);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // Must run before the adapter and the action-mode handler are built, because both are
        // given mOptionMenuBar.
        initOppoOptionMenuBar(decorView);

        mEmptyBottle = (OppoEmptyBottle) decorView.findViewById(R.id.bottle);
        mEmptyBottle.setMessage(R.string.oppo_empty_history);
        mEmptyBottle.useDeepColorStyle(false);

        mListview = (ListView) decorView.findViewById(R.id.list);
        // The ListView keeps no checked state; rows are selected through each row's checkbox by
        // BlacklistActionModeHandler.
        mListview.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mListview.setOnItemLongClickListener(this);
        mListview.setOnItemClickListener(this);

        // The adapter gets the same whitelist URI that startQuery queries.
        mAdapter =
                new BlackAndWhiteListAdapter(this,
                        SMSWhitelistTable.SMS_WHITELIST_CONTENT_URI);
        mListview.setAdapter(mAdapter);

        mQueryHandler = new QueryHandler(this);
        if (mOptionMenuBar != null) {
            mAdapter.setOppoOptionMenuBar(mOptionMenuBar);
        }

        // mAdapter is passed twice, once as the adapter and once as the explicit
        // BlackAndWhiteListAdapter argument.
        mBlacklistActionModeHandler =
                new BlacklistActionModeHandler(this, mAdapter,
                        mBlacklistActionModeHandlerListener, mOptionMenuBar,
                        (BlackAndWhiteListAdapter) mAdapter);
        mAdapter.setBlacklistActionModeHandler(mBlacklistActionModeHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            // The cache is cleared and startQuery runs on every resume, so rows added while the
            // activity was in the background, such as by the contact picker, appear on return.
            mAdapter.clearCache();
        }
        mAdapter.mPreDrawListener = null;
        startQuery();
        mAdapter.onResume();
        mAdapter.resume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // onPause and onStop both stop the adapter's request processing, so it stays stopped
        // whichever of them runs.
        mAdapter.stopRequestProcessing();
        mAdapter.stop();
    }

    @Override
    public void onPause() {
        super.onPause();
        mAdapter.stopRequestProcessing();
        mAdapter.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            mAdapter.clearCache();
        }

        if (mAdapter != null) {
            mAdapter.clearActionModeCache();
        }

        mAdapter.stopRequestProcessing();
        // The adapter's current cursor comes from onQueryComplete; it is closed here unless it is
        // already closed.
        Cursor cursor = mAdapter.getCursor();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DEBUG) {
            Log.d(TAG, "onActivityResult/requestCode==" + requestCode + " resultCode==" + resultCode
                    + " data==" + data);
        }

        // Other request codes and cancelled picks are ignored. The result is stored in mData
        // before the task starts because doInBackground reads that field.
        if (requestCode == PB_REQUEST && resultCode == RESULT_OK) {
            mData = data;
            mAddBlacklistTask = new AddBlacklistTask();
            mAddBlacklistTask.execute();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press enters edit mode if it is not already active and then toggles the pressed
        // row, so that row becomes selected. Returning true consumes the press, so no normal click
        // follows.
        if (mBlacklistActionModeHandler.isEditMode() == false) {

            setUpActionMode();
            mAdapter.setCanInvalidate(false);
            mAdapter.setCanDoAnimation(true);
            mBlacklistActionModeHandler.enterActionMode(R.string.oppo_select_whitelist);
        }
        mBlacklistActionModeHandler.updateItemCheckState(
                (CheckBox) view.findViewById(R.id.blacklist_delete_checkbox), position);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A plain tap toggles a row's checkbox only in edit mode; outside edit mode it does
        // nothing.
        if (mBlacklistActionModeHandler.isEditMode()) {
            mBlacklistActionModeHandler.updateItemCheckState(
                    (CheckBox) view.findViewById(R.id.blacklist_delete_checkbox), position);
        }
    }

    /**
     * initialize oppo custom option menu bar
     * 
     * @param decorView
     */
    private void initOppoOptionMenuBar(View decorView) {
        mOptionMenuBar = (OppoOptionMenuBar) decorView.findViewById(R.id.list_view_oppo_option_menu_bar);
        mOptionMenuBar.setMenuItems(R.menu.oppo_list_view_menu, 2,
                false);
        mOptionMenuBar.setMenuItemTitle(R.id.add_list, getString(R.string.oppo_add_whitelist));
        mOptionMenuBar.setOnOptionsItemSelectedListener(new OptionMenuListener());
        // The add item is enabled only when BlockUtils.getBlockSetting returns true;
        // refreshShortCutButtonByCurrentItem checks this again after each query.
        mOptionMenuBar.setMenuItemEnabled(R.id.add_list, BlockUtils.getBlockSetting(this));
    }

    /**
     * show for add number list dialog
     */
    private void showListDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.oppo_add_number_choice_dialog_title)
                .setItems(R.array.oppo_add_number_choice, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choice 0 opens the contact picker for a result and choice 1 opens the
                        // typed-number dialog; the indexes follow the order of the array resource.
                        if (which == 0) {
                            Intent intent =
                                    new Intent("oppo.intent.action.OPPO_BLACK_LIST_CONTACTS");
                            startActivityForResult(intent, PB_REQUEST);
                        } else if (which == 1) {
                            final Dialog addNumberDialog = addWhiteNumberDialog();
                            addNumberDialog.show();
                            // This must come after show(), because AlertDialog creates its buttons
                            // when it is first shown. The button starts disabled since the field
                            // is empty.
                            Button positiveButton = ((AlertDialog) addNumberDialog).getButton(DialogInterface.BUTTON_POSITIVE);
                            positiveButton.setEnabled(false);
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Builds the add-number dialog but does not show it. The caller must show it before calling
     * getButton, as showListDialog does.
     */
    public Dialog addWhiteNumberDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View setNumberView = inflater.inflate(R.layout.oppo_add_white_number_dialog, null);
        final OppoEditText editNumber =
                (OppoEditText) setNumberView.findViewById(R.id.custom_number);

        final Dialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.oppo_add_white_number_dialog_title)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setView(setNumberView)
            .setPositiveButton(R.string.oppo_add, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Inserts mAddNumber exactly as the text watcher last left it, then reloads
                    // the list so the new row appears.
                    BlockUtils.insertWhiteNumber(CustomWhiteListActivity.this, mAddNumber);
                    startQuery();
                }
                }).setNegativeButton(R.string.cancel, null).create();

        // Makes the soft keyboard appear together with the dialog.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // beforeTextChanged clears mAddNumber, and onTextChanged re-reads the field without spaces
        // and enables Add only when the result is not empty. For example, typing "12 34" gives
        // "1234" with Add enabled, while a field of only spaces gives "" and keeps Add disabled.
        editNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                mAddNumber = null;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mAddNumber = editNumber.getText().toString();
                if (mAddNumber != null) {
                    mAddNumber = mAddNumber.replace(" ", "");
                 }
                Button positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setEnabled(!TextUtils.isEmpty(mAddNumber));
            }

            @Override
            public void afterTextChanged(Editable s) {
                 // Recomputes the same space-free value from the Editable, so mAddNumber matches
                 // the final text.
                 mAddNumber = s.toString();
                 if (mAddNumber != null) {
                     mAddNumber = mAddNumber.replace(" ", "");
                 }
            }
        });
        // Tapping outside the dialog does not close it, so typed input is not lost by a stray
        // touch.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Runs on the AsyncTask worker thread. For each selected contact it inserts a whitelist row
     * for every phone number that is not empty and that BlockUtils.isInWhiteList does not report
     * as already present. Each row holds contactid, number and, when the contact-name lookup
     * returns one, name.
     */
    private void dealwithPbsReturn(Intent data) {
        ArrayList<ContactParcelable> result =
                data.getParcelableArrayListExtra("SELECTED_CONTACTS");

        // When nothing is selected, nothing is inserted; onPostExecute still reloads the list.
        if (result == null || result.size() == 0) {
            return;
        }

        long contactId = 0;
        ArrayList<String> phones = null;
        String number = null;
        ContactParcelable contact = null;
        boolean isInWhiteList = false;
        int size = 0;
        for (int i = 0; i < result.size(); i++) {
            contact = result.get(i);
            contactId = contact.getId();
            phones = contact.getPhoneList();
            // Contacts with no phone numbers add nothing.
            if (phones.size() == 0) {
                continue;
            }

            size = phones.size();
            for (int j = 0; j < size; j++) {
                number = phones.get(j);

                isInWhiteList =
                        BlockUtils.isInWhiteList(this, number);

                if (TextUtils.isEmpty(number)
                        || isInWhiteList) {
                    continue;
                }

                // Each number goes in its own one-operation batch, so a failed insert affects only
                // that number and the loop goes on with the rest.
                ArrayList<ContentProviderOperation> operationsList =
                        new ArrayList<ContentProviderOperation>();
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(SMSWhitelistTable.SMS_WHITELIST_CONTENT_URI);
                // The capacity of 3 matches the three keys that can be put: contactid, name and
                // number.
                ContentValues values = new ContentValues(3);
                String name = BlockUtils.getContactsName(this, number);
                values.put("contactid", contactId);
                if (!TextUtils.isEmpty(name)) {
                    values.put("name", name);
                }
                values.put("number", number);
                builder.withValues(values);
                operationsList.add(builder.build());

                // RemoteException and OperationApplicationException are printed and skipped; the
                // number is simply left out.
                try {
                    getContentResolver().applyBatch("com.oppo.provider.blacklist",
                            operationsList);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called after every completed query and when edit mode ends. With no adapter or zero rows, it
     * disables Edit, hides the list and starts the empty-view animation. Otherwise it enables Edit
     * and shows the list. The add item always follows the block setting.
     */
    private void refreshShortCutButtonByCurrentItem() {
        if (mOptionMenuBar != null) {
            mOptionMenuBar.setMenuItemEnabled(R.id.add_list, BlockUtils
                    .getBlockSetting(CustomWhiteListActivity.this));
            if (mAdapter == null || mAdapter.getCount() < 1) {
                mOptionMenuBar.setMenuItemEnabled(R.id.edit, false);
                mOptionMenuBar.invalidateOptionMenuBar();
                mListview.setVisibility(View.INVISIBLE);
                mEmptyBottle.setVisibility(View.VISIBLE);
                mEmptyBottle.startAnim();
            } else {
                mOptionMenuBar.setMenuItemEnabled(R.id.edit, true);
                mOptionMenuBar.invalidateOptionMenuBar();
                mListview.setVisibility(View.VISIBLE);
                mEmptyBottle.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Marks the adapter as loading and cancels any pending query with the same token, so only the
     * latest result reaches onQueryComplete. It then queries every whitelist row, ordered by _id
     * ascending.
     */
    public void startQuery() {
        mAdapter.setLoading(true);
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        mQueryHandler.startQuery(QUERY_TOKEN, null,
                SMSWhitelistTable.SMS_WHITELIST_CONTENT_URI,
                SMSWhitelistTable.SMS_WHITELIST_PROJECTION, null, null,
                    "_id ASC");
    }

    /**
     * refresh oppo option menu bar
     */
    private void refreshOppoOptionMeunBar() {
        // Puts back the normal menu that setUpActionMode replaced with the mark menu, then
        // re-applies the enabled states through refreshShortCutButtonByCurrentItem.
        mOptionMenuBar.setMenuItems(R.menu.oppo_list_view_menu, 2, false);
        mOptionMenuBar.setMenuItemTitle(R.id.add_list, getString(R.string.oppo_add_whitelist));
        refreshShortCutButtonByCurrentItem();
        mOptionMenuBar.invalidateOptionMenuBar();
    }

    private void setUpActionMode() {
        // Switches to the mark menu with Delete disabled at first; edit mode starts with no rows
        // selected.
        mOptionMenuBar.setMenuItems(R.menu.oppo_list_view_mark_menu, 1, false);
        mOptionMenuBar.setMenuItemEnabled(R.id.delete, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The framework menu is used only for the up arrow; the other actions come through
        // OptionMenuListener.
        if (item == null) {
            return false;
        }
        boolean handleResult = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handleResult = true;
                break;
            default:
                handleResult = super.onOptionsItemSelected(item);
                break;
        }
        return handleResult;
    }

    /**
     * Edit enters edit mode in the same way as a long press, but without toggling a row. Delete
     * works only in edit mode and calls deleteOrRecoverRecord(false). Add opens the source
     * chooser. Every path returns false.
     */
    private class OptionMenuListener implements OppoOptionMenuBar.OnOptionsItemSelectedListener {
        @Override
        public boolean onOptionsItemSelected(OppoMenuItem item) {
            if (item != null) {
                switch (item.getItemId()) {
                    case R.id.edit: {
                        if (mBlacklistActionModeHandler.isEditMode() == false) {
                            setUpActionMode();
                            mAdapter.setCanInvalidate(false);
                            mAdapter.setCanDoAnimation(true);
                            mBlacklistActionModeHandler.
                                enterActionMode(R.string.oppo_select_whitelist);
                        }
                        break;
                    }

                    case R.id.delete: {
                        if (mBlacklistActionModeHandler.isEditMode()) {
                            mBlacklistActionModeHandler.deleteOrRecoverRecord(false);
                        }
                        break;
                    }
                    case R.id.add_list:
                        showListDialog();
                        break;
                    default:
                        break;
                }
            }

            return false;
        }
    }

    /**
     * Shows an indeterminate progress dialog that the user cannot cancel, inserts the picked
     * contacts off the UI thread through dealwithPbsReturn, then reloads the list and dismisses
     * the dialog on the UI thread.
     */
    private class AddBlacklistTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            mProgressDialog = ProgressDialog.show(CustomWhiteListActivity.this,
                    getString(R.string.please_wait),
                    getString(R.string.oppo_doing_add_whitelist), true, false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            dealwithPbsReturn(mData);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            startQuery();
            // Any exception from dismiss is swallowed, so a dialog whose window has already gone
            // does not stop the task from finishing.
            try {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            } catch (Exception e) {

            }
        }

        @Override
        protected void onCancelled(Void result) {
        }
    }

    /**
     * Created in onCreate on the UI thread, so onQueryComplete runs there and can update views.
     * The queries themselves run on the worker handler that createHandler returns.
     */
    private final class QueryHandler extends AsyncQueryHandler {
        /**
         * Asynchronous query handler that services requests to look-up white number details
         *
         * @param context Context to use for the content resolver
         */
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected Handler createHandler(Looper looper) {
            // Replaces the default worker handler with one that logs and swallows the three SQLite
            // exceptions below, so they do not escape on the worker thread.
            return new CatchingWorkerHandler(looper);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

            if (DEBUG) {
                Log.d(TAG, "onQueryComplete(), -------");
            }
            try {
                // The loading flag is cleared and the cursor handed over before
                // refreshShortCutButtonByCurrentItem, which reads the new row count. If any of
                // these steps throws, the exception is printed and this cursor is closed.
                mAdapter.setLoading(false);
                mAdapter.changeCursor(cursor);

                refreshShortCutButtonByCurrentItem();
            } catch (Exception e) {
                e.printStackTrace();
                cursor.close();
            }
        }

        /**
         * This class simply adds the ability to catch SQLite disk I/O, full and
         * corrupt database exceptions being thrown by AsyncQueryHandler internals.
         */
        protected class CatchingWorkerHandler extends AsyncQueryHandler.WorkerHandler {
            public CatchingWorkerHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                try {
                    // Perform the actual query from the worker thread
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
    }
}
