/*
 * Shows the blocked SMS messages of one sender, named by the last path segment of the intent's
 * data URI, newest first, and lets the user delete a message or restore it to the SMS inbox.
 * onCreate builds the list and the action bar title and starts a background thread that passes the
 * number to BlockUtils.markSmsBlockAsReaded. onResume runs an AsyncQueryHandler query on the same
 * URI, and its cursor goes to the base class through changeCursor. Each row's context menu leads
 * to deleteRecord and recoverRecord, which work by row id against the blocked-SMS provider and
 * then query again. When a query returns no rows the activity finishes, so removing the last
 * message closes the screen.
 */
package com.oppo.blacklist.block.activity;

import android.app.ActionBar;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.oppo.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oppo.blacklist.R;
import com.oppo.blacklist.block.utils.BlockUtils;
import com.oppo.blacklist.block.utils.SimCardUtil;
import com.oppo.blacklist.common.BaseCursorActivity;
import com.oppo.blacklistconstants.block.BlacklistConstDefine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ViewSmsBlockThreadActivity extends BaseCursorActivity {
    private static final String TAG = "ViewSmsBlockThreadActivity";
    private static final boolean DEBUG = true;
    /**
     * Shared by startQuery, onQueryComplete and the cancel calls, so only this query's result is
     * handled or cancelled.
     */
    private static final int TOKEN_QUERY = 888;
    /**
     * Context menu item ids; onContextItemSelected switches on them to pick delete or restore.
     */
    private final int DELETE_ITEM = 0;
    private final int RECOVER_ITEM = 1;
    private ActionBar mActionBar;
    private ListView mListView;
    private MyQueryHandler mQueryHandler;
    private ViewThreadAdapter mAdapter;
    /**
     * Set by setupTitle from the URI's last path segment; used as the context menu header and as
     * the action bar title or subtitle.
     */
    private String mNumber = "";
    private Uri mUri = null;

    /**
     * Created once per onCreate and run on its own thread named after TAG, so the read marking
     * happens off the UI thread.
     */
    private ViewSmsDetailRunnable mViewSmsDetailRunnable;
    private Thread mViewSmsBlockThread;

    /**
     * Holds the three row views; newView creates one per inflated row and stores it as the view
     * tag, and bindView reads it back instead of searching the row again.
     */
    private class ViewHolder {
        TextView content;
        TextView time;
        TextView simname;
    }

    /**
     * The adapter starts without a cursor, so rows appear only when onResume's query completes;
     * number is null when the intent has no data and is passed on as is.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_sms_block_thread);
        configureActionBar();
        setupView();

        mAdapter = new ViewThreadAdapter(this, null);
        mListView.setAdapter(mAdapter);

        Uri uri = getIntent().getData();
        String number = null;
        if (uri != null) {
            number = uri.getLastPathSegment();
        }

        mViewSmsDetailRunnable = new ViewSmsDetailRunnable(getContentResolver(), number);
        mViewSmsBlockThread = new Thread(mViewSmsDetailRunnable, TAG);
        mViewSmsBlockThread.start();

        BlockUtils.cancelNotification(this, 888);
    }

    /**
     * Queries again on every resume, so the list is rebuilt after onStop has closed the cursor.
     */
    @Override
    protected void onResume() {
        super.onResume();

        startQuery();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Calls the base class's closeCursor on every stop; the next onResume supplies a new cursor.
     */
    @Override
    protected void onStop() {
        super.onStop();
        closeCursor();
    }

    /**
     * Cancels a pending query first to keep its result from being delivered to a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mQueryHandler != null) {
            mQueryHandler.cancelOperation(TOKEN_QUERY);
        }
        closeCursor();
    }

    /**
     * Home-as-up and show-home are set together, then show-home is switched off, leaving the up
     * arrow and the title; nothing happens when the window has no action bar.
     */
    private void configureActionBar() {
        mActionBar = getActionBar();
        Log.d(TAG, "configureActionBar actionBar = " + mActionBar);
        if (mActionBar != null) {
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);

            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Cancels any earlier query with the same token and builds a new handler each time, then
     * queries the intent's data URI with the ThreadQuery columns, newest date first; the result
     * comes back in MyQueryHandler.onQueryComplete.
     */
    protected void startQuery() {
        if (mQueryHandler != null) {
            mQueryHandler.cancelOperation(TOKEN_QUERY);
        }
        mQueryHandler = new MyQueryHandler(getContentResolver());
        Uri uri = getIntent().getData();
        if (DEBUG) Log.d(TAG, "startQuery(), uri = " + uri);
        mQueryHandler.startQuery(TOKEN_QUERY, null, uri, ThreadQuery.PROJECT, null, null, "date DESC");
    }

    @Override
    protected CursorAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Hands the cursor to changeCursor and finishes the activity when the result is null or has no
     * rows, for example after the last message was deleted or restored.
     */
    private class MyQueryHandler extends AsyncQueryHandler {
        public MyQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
                case TOKEN_QUERY:
                    int count = 0;
                    if (cursor != null) {
                        if (DEBUG) Log.d(TAG, "cursor count = " + cursor.getCount());
                        count = cursor.getCount();
                    }
                    changeCursor(cursor);
                    if (count == 0) {
                        finish();
                    }
                    break;
            }
        }
    }

    /**
     * Each INDEX_ constant must equal its column's position in PROJECT, for example body is the
     * fourth column, so INDEX_BODY is 3; recoverRecord reuses the same projection on the provider
     * URI.
     */
    private interface ThreadQuery {
        static final String[] PROJECT = {
            "address",
            "firewall_log_time",
            "read",
            "body",
            "_id",
            "simid",
        };
        static final int INDEX_ADDRESS = 0;
        static final int INDEX_DATE = 1;
        static final int INDEX_READ = 2;
        static final int INDEX_BODY = 3;
        static final int INDEX_ID = 4;
        static final int INDEX_SIMID = 5;
    }

    /**
     * Registering the activity as the list's context menu creator is what routes long presses to
     * onCreateContextMenu.
     */
    private void setupView() {
        mListView = (ListView) findViewById(android.R.id.list);

        setupTitle();

        mListView.setOnCreateContextMenuListener(this);
    }

    /**
     * Runs a contacts phone lookup for mNumber synchronously on the UI thread; a match puts the
     * contact name in the title and the number in the subtitle, and otherwise the number alone
     * becomes the title.
     */
    private void setupTitle() {
        String title = "";
        Uri uri = getIntent().getData();
        ContentResolver cr = getContentResolver();
        // Without intent data mNumber stays empty.
        List<String> pathSegments = uri != null ? uri.getPathSegments() : new ArrayList<String>();
        final int pathSize = pathSegments.size();
        // A non-empty list means uri is not null, because a null uri gives an empty list.
        if (pathSize >= 1) {
            mNumber = uri.getLastPathSegment();
        }

        // Look up the contact name for the number
        final String[] PHONES_PROJECTION = new String[] {
                "display_name"
            };
        Cursor numberCursor = cr.query(Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                mNumber), PHONES_PROJECTION, null, null, null);

        // Only the first matching contact's name is used, and the cursor is closed whether or not
        // a row matched.
        if (null != numberCursor) {
            if (numberCursor.moveToFirst()) {
                title = numberCursor.getString(0);
            }
            numberCursor.close();
        }

        if (!TextUtils.isEmpty(title)) {
            mActionBar.setTitle(title);
            mActionBar.setSubtitle(mNumber);
        } else {
            title = mNumber;
            mActionBar.setTitle(title);
        }
    }

    /**
     * If menuInfo is not the adapter form, the menu gets only its header and no items. Each item
     * carries the row id as its group id, and its item id selects the action in
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(mNumber);
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }

        final int ROWID = (int) info.id;
        menu.add(ROWID, DELETE_ITEM, 0, R.string.oppo_menu_delete);
        menu.add(ROWID, RECOVER_ITEM, 0, R.string.oppo_menu_recover_to_sms);
    }

    /**
     * Every item id other than the home button goes to onContextItemSelected, and true is returned
     * in all cases.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                onContextItemSelected(item);
                break;
        }
        return true;
    }

    /**
     * Restore first copies the message into the inbox and then deletes the blocked record, so both
     * steps read the same position before deleteRecord queries again. A null menu info or any
     * other item id does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (info != null) {
            // getHeaderViewsCount return the number of header views in the listView
            // position: item position in the adapter, excluding header views
            final int POSITION = info.position - mListView.getHeaderViewsCount();
            final int id = item.getItemId();
            item.getGroupId();
            switch (id) {
                case DELETE_ITEM:
                    deleteRecord(POSITION);
                    break;
                case RECOVER_ITEM:
                    recoverRecord(POSITION);
                    deleteRecord(POSITION);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Binds each row's body, formatted block time and an optional SIM label from the cursor set by
     * changeCursor.
     */
    private class ViewThreadAdapter extends CursorAdapter {
        private SimpleDateFormat mDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        public ViewThreadAdapter(Context context, Cursor c) {
            super(context, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();

            String body = cursor.getString(ThreadQuery.INDEX_BODY);
            holder.content.setText(body);
            long time = cursor.getLong(ThreadQuery.INDEX_DATE);
            String strTime = BlockUtils.formatTimeStampString(context, time);
            holder.time.setText(strTime);

            // The label is "sim1" or "sim2" only for SIM ids 1 and 2, and it shows only when at
            // least two SIM cards are inserted; because rows are recycled, the GONE branch also
            // hides a label left over from an earlier row.
            String simName = null;
            long simId = cursor.getLong(ThreadQuery.INDEX_SIMID);
            if(simId == 1 || simId == 2){
                simName = "sim" + simId;
            }
            if(simName != null && SimCardUtil.getInsertedSIMCount(context) >= 2){
                holder.simname.setText(simName);
                holder.simname.setVisibility(View.VISIBLE);
            }else{
                holder.simname.setVisibility(View.GONE);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_view_sms_thread, null);
            ViewHolder holder = new ViewHolder();
            holder.content = (TextView) view.findViewById(R.id.text_view);
            holder.time = (TextView) view.findViewById(R.id.text_time);
            holder.simname = (TextView) view.findViewById(R.id.text_simname);
            view.setTag(holder);

            return view;
        }

    }

    /**
     * Turns the adapter position into the row's _id and deletes that row from the blocked-SMS
     * provider; a result of zero is only logged. The query that follows refreshes the list and
     * closes the activity if no rows remain.
     */
    private void deleteRecord(int pos) {
        String recordId = String.valueOf(mAdapter.getItemId(pos));
        int deleteResult = getContentResolver().delete(
                BlacklistConstDefine.FirewallLogSms.CONTENT_URI,
                "_id= ?",
                new String[] { recordId });
        if (deleteResult == 0) {
            Log.d(TAG, "delete Record failure!!!");
        }

        startQuery();
    }

    /**
     * Reads the record's address and body again by _id and passes them, with the current time
     * rather than the block time, to Telephony.Sms.Inbox.addMessage; if no row matches, nothing is
     * added.
     */
    private void recoverRecord(int pos) {
        long now = System.currentTimeMillis();
        String recordId = String.valueOf(mAdapter.getItemId(pos));
        Cursor cursor = getContentResolver().query(
                BlacklistConstDefine.FirewallLogSms.CONTENT_URI,
                ThreadQuery.PROJECT,
                "_id= ?",
                new String[] { recordId },
                null);
        if (DEBUG) {
            Log.d(TAG, "recordId=" + recordId);
            Log.d(TAG, "(cursor != null)=" + (cursor != null));
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Telephony.Sms.Inbox.addMessage(getContentResolver(),
                        cursor.getString(ThreadQuery.INDEX_ADDRESS),
                        cursor.getString(ThreadQuery.INDEX_BODY),
                        null,
                        now,
                        true);
            }
            cursor.close();
        }
    }

    /**
     * As a static class it holds only the resolver and the number, not the activity; run makes one
     * BlockUtils call with a number that may be null.
     */
    public static class ViewSmsDetailRunnable implements Runnable {
        private final ContentResolver mResolver;
        private final String mNumber;

        public ViewSmsDetailRunnable(ContentResolver resolver, String number) {
            mResolver = resolver;
            mNumber = number;
        }

        @Override
        public void run() {
            BlockUtils.markSmsBlockAsReaded(mResolver, mNumber);
        }
    }

}
