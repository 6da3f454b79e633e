/*
 * Shows the blocked SMS log entries for one sender number, taken from the intent's data URI, and
 * lets the user block or unblock that number, delete an entry or copy it back to the SMS inbox.
 * onCreate builds the views, resolves the number and any contact name for the title, and starts a
 * background thread that marks that number's blocked messages as read. Each onResume runs an
 * asynchronous query; its result replaces the adapter's rows, stores the newest row's type in
 * mType and rebuilds the bottom menu bar. That bar depends on blacklist and whitelist membership
 * plus mType, so it is rebuilt after every list change. An empty query result closes the activity.
 */
package com.oppo.blacklist.activity;

import android.app.ActionBar;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.oppo.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.oppo.blacklist.R;
import com.oppo.blacklist.provider.BlacklistConstDefine;
import com.oppo.blacklist.utils.BlockUtils;
import com.oppo.blacklist.utils.SimCardUtil;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ViewSmsBlockThreadActivity extends BaseCursorActivity {

    private static final boolean DEBUG = false;
    private static final String TAG = "ViewSmsBlockThreadActivity";
    /**
     * Token for the asynchronous list query, so it can be cancelled and so onQueryComplete can
     * ignore other tokens; it is also passed to cancelNotification as the notification id.
     */
    private static final int TOKEN_QUERY = 888;
    private ListView mListView;

    private ActionBar mActionBar;

    private ViewThreadAdapter mAdapter;

    /**
     * Item ids for the row context menu; onContextItemSelected switches on these two values.
     */
    private final int DELETE_ITEM = 0;
    private final int RECOVER_ITEM = 1;

    private OppoOptionMenuBar mOptionMenuBar;

    /**
     * Sender number from the last path segment of the intent data; it stays empty when there is no
     * URI or no path, which disables the block and unblock buttons.
     */
    private String mNumber = "";

    /**
     * Type column of the newest row from the latest query; a value of 3 makes the bar offer
     * unblocking even when the number is not blacklisted.
     */
    private int mType = 0;

    private String mName = "";

    /**
     * Stays -1 unless the contact lookup in setupTitle finds a match; it is passed along when
     * removing the number from either list.
     */
    private int mContactId = -1;

    private Uri mUri = null;

    private ViewSmsDetailRunnable mViewSmsDetailRunnable;
    private Thread mViewSmsBlockThread;

    /**
     * Replaced on every startQuery, and the previous handler's pending query is cancelled first.
     */
    private MyQueryHandler mQueryHandler;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_view_sms_block_thread);
        // Order matters: setupTitle, called from setupView, writes to mActionBar and sets mNumber,
        // and initOppoOptionMenuBar reads mNumber to choose its buttons.
        configureActionBar();
        setupView();
        initOppoOptionMenuBar();

        // Starts with no cursor; rows arrive when MyQueryHandler delivers its query result.
        mAdapter = new ViewThreadAdapter(this, null);
        mListView.setAdapter(mAdapter);

        Uri uri = getIntent().getData();
        String number = null;
        if (uri != null) {
            number = uri.getLastPathSegment();
        }
        // The number is null when the intent has no data URI and is passed on unchanged to
        // markSmsBlockAsReaded.
        mViewSmsDetailRunnable = new ViewSmsDetailRunnable(getContentResolver(), number);
        mViewSmsBlockThread = new Thread(mViewSmsDetailRunnable, "ViewSmsBlockThreadActivity");
        mViewSmsBlockThread.start();

        BlockUtils.cancelNotification(this, TOKEN_QUERY);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requeries each time the screen becomes visible, which pairs with closeCursor in onStop.
        startQuery();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        closeCursor();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Cancels any pending query so onQueryComplete does not act on a destroyed activity.
        if (mQueryHandler != null) {
            mQueryHandler.cancelOperation(TOKEN_QUERY);
        }
        closeCursor();
    }

    private void configureActionBar() {

        mActionBar = getActionBar();
        if (mActionBar != null) {
            // Shows the up affordance, which onMenuItemSelected handles through android.R.id.home.
            mActionBar.setDisplayOptions(
                    ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_HOME);

            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(true);
        }
    }

    protected void startQuery() {
        // Cancelling first keeps an older, slower result from overwriting a newer one.
        if (mQueryHandler != null) {
            mQueryHandler.cancelOperation(TOKEN_QUERY);
        }
        mQueryHandler = new MyQueryHandler(getContentResolver());
        Uri uri = getIntent().getData();
        // Queries the intent's own URI with the ThreadQuery columns, newest first by the date
        // column.
        mQueryHandler.startQuery(TOKEN_QUERY, null, uri, ThreadQuery.PROJECT, null, null,
                "date DESC");
    }

    @Override
    protected CursorAdapter getAdapter() {
        return mAdapter;
    }

    @SuppressWarnings("unused")
    private void showAddSmsWhiteToast(int stringID) {
        Toast.makeText(this, stringID, Toast.LENGTH_SHORT).show();
    }

    private void initOppoOptionMenuBar() {
        mOptionMenuBar = (OppoOptionMenuBar) findViewById(R.id.oppo_option_menu_bar);
        refreshOppoOptionMeunBar();
        mOptionMenuBar.setOnOptionsItemSelectedListener(new OptionMenuListener());
    }

    /**
     * Handles the single button the bar shows, which is either block or unblock depending on
     * refreshOppoOptionMeunBar.
     */
    private class OptionMenuListener implements OppoOptionMenuBar.OnOptionsItemSelectedListener {
        public boolean onOptionsItemSelected(OppoMenuItem item) {
            if(item != null){
                switch(item.getItemId()){
                    case R.id.intercept_contact:
                        if (!TextUtils.isEmpty(mNumber)) {
                            boolean isInWhiteList = BlockUtils.isInWhiteList(
                                    ViewSmsBlockThreadActivity.this, mNumber);

                            // The number is removed from the whitelist before it is blacklisted,
                            // so it does not end up in both lists.
                            if (isInWhiteList) {
                                BlockUtils.removeNumberInWhitelist(ViewSmsBlockThreadActivity.this, mNumber, mContactId);
                            }
                            BlockUtils.insertBlackNumber(
                                    ViewSmsBlockThreadActivity.this, mNumber);
                            refreshOppoOptionMeunBar();

                        }
                        break;

                    case R.id.cancel_intercept_contact:
                        if (!TextUtils.isEmpty(mNumber)) {
                            boolean isInBlackList = BlockUtils
                                    .isInBlackListNormalNumber(
                                            ViewSmsBlockThreadActivity.this,
                                            mNumber);

                            // Blacklisted numbers are removed from the blacklist and whitelisted
                            // only if no contact matches; a number reaching here unlisted, which
                            // can happen when mType is 3, goes straight to the whitelist.
                            if (isInBlackList) {
                                BlockUtils.removeNumberInBlacklist(ViewSmsBlockThreadActivity.this, mNumber, mContactId);
                                String[] PHONES_PROJECTION = new String[] {
                                        "display_name",
                                        BaseColumns._ID
                                };
                                Cursor phonesCursor = getContentResolver().query(
                                        Uri.withAppendedPath(
                                                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, mNumber),
                                        PHONES_PROJECTION,
                                        null,
                                        null,
                                        null);
                                // Numbers that are not saved contacts go to the whitelist
                                if ((phonesCursor == null) || !phonesCursor.moveToFirst()) {
                                    BlockUtils.insertWhiteNumber(
                                            ViewSmsBlockThreadActivity.this, mNumber);
                                }
                                if (phonesCursor != null) {
                                    phonesCursor.close();
                                }
                            } else {
                                BlockUtils.insertWhiteNumber(
                                        ViewSmsBlockThreadActivity.this, mNumber);
                            }
                            refreshOppoOptionMeunBar();
                        }
                        break;

                    default:
                        break;
                }
            }
            // Returns false for every item, including after handling it.
            return false;
        }
    }

    @SuppressWarnings("ConstantConditions")
    protected void refreshOppoOptionMeunBar() {
        boolean isInBlackList = BlockUtils.isInBlackListNormalNumber(this, mNumber);
        boolean isInWhitelist = BlockUtils.isInWhiteList(this, mNumber);
        Log.i(TAG, "isInBlackList =" + isInBlackList + "  isInWhitelist =" + isInWhitelist);
        // Example: a number in neither list with mType 3 gets the unblock button; the same number
        // with mType 1, or a whitelisted number with mType 3, gets the block button.
        if (isInBlackList
                || (!isInWhitelist && mType == 3)) {
            mOptionMenuBar.setMenuItems(R.menu.view_cancel_intercept_contact_button,1);
            // With no number the button is still shown but disabled.
            if (TextUtils.isEmpty(mNumber)) {
                mOptionMenuBar.setMenuItemEnabled(
                        R.id.cancel_intercept_contact, false);
            }
        } else {
            mOptionMenuBar.setMenuItems(R.menu.view_intercept_contact_button,1);
            if (TextUtils.isEmpty(mNumber)) {
                mOptionMenuBar.setMenuItemEnabled(R.id.intercept_contact, false);
            }
        }
        mOptionMenuBar.invalidateOptionMenuBar();
    }

    private void setupView(){
        mListView = (ListView)findViewById(android.R.id.list);
        setupTitle();
        // Registers this activity to build row context menus, and a plain tap opens the same menu,
        // so tap and long press both offer delete and recover.
        mListView.setOnCreateContextMenuListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mListView.showContextMenuForChild(view);
                }
        });
    }

    private void setupTitle(){
        Uri uri = getIntent().getData();
        ContentResolver resolver = getContentResolver();
        // A null URI yields an empty list, leaving mNumber as the empty string.
        List<String> paths = uri != null ? uri.getPathSegments() : new ArrayList<String>();
        int num = paths.size();

        if (num >= 1) {
            mNumber = uri.getLastPathSegment();
        }

        String[] PHONES_PROJECTION = new String[] {
                "display_name",
                BaseColumns._ID
        };

        // The number is URI-encoded before it is appended to the phone lookup filter URI.
        Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mNumber));
        Cursor phonesCursor = resolver.query(
                phoneUri,
                PHONES_PROJECTION,
                null,
                null,
                null);

        if (phonesCursor != null) {
            // Only the first matching contact supplies the name and contact id.
            if (phonesCursor.moveToFirst()) {
                mName = phonesCursor.getString(0);
                mContactId = phonesCursor.getInt(1);
            }
            phonesCursor.close();
        }

        // A matched contact shows its name as title with the number as subtitle; otherwise the
        // number is the title.
        if (!TextUtils.isEmpty(mName)) {
            mActionBar.setTitle(mName);
            mActionBar.setSubtitle(mNumber);
        } else {
            mActionBar.setTitle(mNumber);
        }

    }

    public void onPhoneButtonClick() {
        Intent callIntent = null;
        // Does nothing for a null or empty number.
        if (mNumber != null && !mNumber.equals("")){
            callIntent = new Intent(Intent.ACTION_CALL_PRIVILEGED, Uri.fromParts("tel",mNumber, null));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(callIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.custom_actionbar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(mNumber);
        menu.add(0, DELETE_ITEM, 0, R.string.oppo_menu_delete);
        menu.add(0, RECOVER_ITEM, 0, R.string.oppo_menu_recover_to_sms);

    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        case R.id.oppo_action_dial:
            onPhoneButtonClick();
            break;
        case R.id.oppo_action_send_message:
            Intent intentSms = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("sms", mNumber, null));
            startActivity(intentSms);
            break;

        default:
            // Any other id is forwarded to onContextItemSelected, which does nothing when the item
            // has no context menu info.
            onContextItemSelected(item);
            break;
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        if (info != null) {
            int postion = info.position;
            // Converts a list position to an adapter position; for example position 3 with one
            // header view becomes 2.
            postion -= mListView.getHeaderViewsCount();
            switch (item.getItemId()) {
                case DELETE_ITEM:
                    deleteRecord(postion);
                    break;
                case RECOVER_ITEM:
                    // Recovery copies the row to the inbox before deleting it, because
                    // recoverRecord rereads the row by its id and would find nothing after the
                    // delete.
                    recoverRecord(postion);
                    deleteRecord(postion);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    private void deleteRecord(int position){
        ContentResolver resolver = getContentResolver();
        // The adapter's item id is the row's _id, so the delete targets exactly one log entry.
        String recordId = String.valueOf(mAdapter.getItemId(position));
        int result = resolver.delete(
                BlacklistConstDefine.FirewallLogSms.CONTENT_URI,
                "_id= ?",
                new String[]{
                    recordId
                });
       if (result == 0) {
           Log.w(TAG, "delete Record failure!!!");
       }
        // Requerying refreshes the list; if the last entry was removed, the empty result makes the
        // handler finish the activity.
        startQuery();
    }

    private void recoverRecord(int position){
        ContentResolver resolver = getContentResolver();
        String recordId = String.valueOf(mAdapter.getItemId(position));
        // Rereads the full row by _id rather than reusing the adapter's cursor.
        Cursor cursor = resolver.query(BlacklistConstDefine.FirewallLogSms.CONTENT_URI,
                                       ThreadQuery.PROJECT,
                                       "_id= ?",
                                       new String[]{recordId},
                                       null);
        Log.d(TAG, "recordId=" + recordId);
        Log.d(TAG, "(cursor != null)=" + (cursor != null));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The stored simid value is used as a slot; if SIM info exists for that slot, its
                // sim id replaces it, otherwise the stored value is passed on as is.
                int simId = cursor.getInt(ThreadQuery.INDEX_SIMID);
                Telephony.SIMInfo simInfo = Telephony.SIMInfo.getSIMInfoBySlot(this, cursor.getInt(ThreadQuery.INDEX_SIMID));
                if (simInfo != null) {
                    simId = (int) simInfo.mSimId;
                }
                // Adds the message to the inbox with its original address, body and log time, no
                // subject, and marked as read.
                Telephony.Sms.Inbox.addMessage(resolver,
                        cursor.getString(ThreadQuery.INDEX_ADDRESS),
                        cursor.getString(ThreadQuery.INDEX_BODY), null,
                        cursor.getLong(ThreadQuery.INDEX_DATE), true, simId);
            }

            cursor.close();
        }
    }

    private interface ThreadQuery {
        /**
         * Column order must match the INDEX_ constants below; the same projection serves the list
         * query and recoverRecord.
         */
        String[] PROJECT = {
                "address",
                "firewall_log_time",
                "read",
                "body",
                "_id",
                "simid",
                "type",
        };
        int INDEX_ADDRESS = 0;
        int INDEX_DATE = 1;
        @SuppressWarnings("unused")
        int INDEX_READ = 2;
        int INDEX_BODY = 3;
        int INDEX_ID = 4;
        int INDEX_SIMID = 5;
        int INDEX_TYPE = 6;
    }

    private class ViewThreadAdapter extends CursorAdapter {
        private SimpleDateFormat mDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        public ViewThreadAdapter(Context context, Cursor c) {
            super(context, c);
        }

        public void bindView(View view, Context context, final Cursor cursor) {
            ViewHolder holder = (ViewHolder)view.getTag();
            holder.content.setText(cursor.getString(ThreadQuery.INDEX_BODY));
            long timeL = cursor.getLong(ThreadQuery.INDEX_DATE);
            // Dots become colons, then the am/pm markers are restored; for example "9.05 a.m."
            // becomes "9:05 a:m:" and then "9:05 a.m.".
            String strTime= BlockUtils.formatTimeStampString(context, timeL);
            strTime = strTime.replace(".", ":");
            if(strTime.contains("a:m:")){
                strTime = strTime.replace("a:m:", "a.m.");
            }
            if(strTime.contains("p:m:")){
                strTime = strTime.replace("p:m:", "p.m.");
            }
            holder.time.setText(strTime);
            String strSimName = null;

            // The SIM label appears only when at least two SIM cards are inserted.
            if (SimCardUtil.getInsertedSIMCount(context) < 2) {
                holder.simname.setVisibility(View.GONE);
            } else {
                int simId = cursor.getInt(ThreadQuery.INDEX_SIMID);
                // Slot 0 shows "SIM1" and slot 1 shows "SIM2"; any other value leaves the label
                // text null.
                if(0 == simId || 1 == simId){
                    strSimName = "SIM" + String.valueOf(simId + 1);
                }
                Log.d(TAG, "strSimName = " + strSimName);
                holder.simname.setText(strSimName);
                holder.simname.setVisibility(View.VISIBLE);
            }
        }

        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The inflated row caches its three text views in a ViewHolder tag, which bindView
            // reads instead of looking the views up again.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_sms_thread, null);
            ViewHolder vh = new ViewHolder();
            vh.content = (TextView)v.findViewById(R.id.text_view);
            vh.time = (TextView)v.findViewById(R.id.text_time);
            vh.simname = (TextView)v.findViewById(R.id.text_simname);
            v.setTag(vh);
            return v;
        }
    }

    private class ViewHolder {
        TextView content;
        TextView time;
        TextView simname;
    }

    /**
     * Holds only the resolver and number, so the background thread keeps no reference to the
     * activity.
     */
    public static class ViewSmsDetailRunnable implements Runnable {
        private final ContentResolver mResolver;
        private final String mNumber;

        public ViewSmsDetailRunnable(ContentResolver resolver,String number) {
            mResolver = resolver;
            mNumber = number;
        }

        public void run() {
            BlockUtils.markSmsBlockAsReaded(mResolver, mNumber);
        }
    }
    private class MyQueryHandler extends AsyncQueryHandler {

        public MyQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (TOKEN_QUERY == token) {
                int count = cursor == null ? 0 : cursor.getCount();
                // A null or empty result still goes to changeCursor, and then the screen closes
                // because there is nothing left to show.
                if (count == 0) {
                    changeCursor(cursor);
                    finish();
                } else {
                    // With newest-first ordering, the first row's type becomes mType before the
                    // menu bar is rebuilt.
                    if(cursor.moveToFirst()){
                        mType = cursor.getInt(ThreadQuery.INDEX_TYPE);
                        Log.d(TAG, "mType = " + mType);
                        changeCursor(cursor);
                        refreshOppoOptionMeunBar();
                    }
                }
            }
        }
    }
}
