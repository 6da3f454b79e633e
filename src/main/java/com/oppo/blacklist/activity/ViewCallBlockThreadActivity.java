/*
 * Shows the blocked-call log for one number and SIM, newest first, and lets the user delete
 * entries, copy them back into the system call log, call or text the number, and move it between
 * blacklist and whitelist. The number comes from the last path segment of the intent's data URI
 * and the SIM from its "simid" extra. onCreate sets the number before the option bar reads it,
 * then starts a background thread that marks these blocks as read. Each resume reruns an
 * AsyncQueryHandler query whose cursor feeds ViewThreadAdapter, and an empty result closes the
 * screen. Context-menu actions change the call-log provider and then query again.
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
import android.provider.ContactsContract;
import android.provider.oppo.CallLog;
import android.provider.oppo.Telephony;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oppo.blacklist.R;
import com.oppo.blacklist.provider.BlacklistConstDefine;
import com.oppo.blacklist.utils.BlockUtils;
import com.oppo.blacklist.utils.SimCardUtil;
import com.oppo.util.OppoThailandCalendarUtil;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ViewCallBlockThreadActivity extends BaseCursorActivity {

    private static final String TAG = "ViewCallBlockThreadActivity";
    private static final boolean DEBUG = false;
    /**
     * Token that ties a started query to its onQueryComplete callback and to cancelOperation.
     */
    private static final int TOKEN_QUERY = 999;
    public static final long SECOND_IN_MILLIS = 1000;
    public static final long MINUTE_IN_MILLIS = 60 * SECOND_IN_MILLIS;
    public static final long HOUR_IN_MILLIS = 60 * MINUTE_IN_MILLIS;
    /**
     * 86,400,000 ms; formatCallDate measures its day windows in multiples of this.
     */
    public static final long DAY_IN_MILLIS = 24 * HOUR_IN_MILLIS;
    public static final long WEEK_IN_MILLIS = 7 * DAY_IN_MILLIS;
    public static final long SIXDAY_IN_MILLIS = 6 * DAY_IN_MILLIS;
    private ActionBar mActionBar;
    private OppoOptionMenuBar mOptionMenuBar;

    private ViewThreadAdapter mAdapter;

    private ListView mListView;
    private Thread mViewCallBlockThread;
    private ViewCallDetailRunnable mViewCallDetailRunnable;
    private MyQueryHandler mQueryHandler;
    /**
     * Empty until setupTitle reads the URI; stays empty when the intent has no data, which
     * disables the intercept buttons.
     */
    private String mNumber = "";
    /**
     * Set from the first PhoneLookup match; remains -1 when the number is not a contact, and is
     * passed to the blacklist and whitelist removal calls.
     */
    private int mContactId = -1;
    private final int DELETE_ITEM = 0;
    private final int RECOVER_ITEM = 1;
    private Time mNowTime;
    private Time mThenTime;
    private String[] mDayOfWeek;
    private DateFormat mTimeFormat;
    private DateFormat mDateFormat;

    // call presentation
    public static int PRESENTATION_ALLOWED = 1;

    /**
     * The index constants below must follow the order of PROJECT, because the adapter and
     * recoverRecord read columns by position.
     */
    private interface ThreadQuery {
        String[] PROJECT = {
                "_id", "number",
                "date", "name",
                "photo_id", "new",
                "simid",
        };

        int ID_COLUMN_INDEX = 0;
        int NUMBER_COLUMN_INDEX = 1;
        int DATE_COLUMN_INDEX = 2;
        int CALLER_NAME_COLUMN_INDEX = 3;
        int PHOTO_ID_INDEX = 4;
        int INDEX_NEW = 5;
        int INDEX_SIMID = 6;
    }

    /**
     * Runs markCallBlockAsRead on its own thread so the provider write stays off the UI thread;
     * the number may be null when the intent carries no URI.
     */
    public static class ViewCallDetailRunnable implements Runnable {
        private final ContentResolver mResolver;
        private final String mNumber;
        private final int mSimId;

        public ViewCallDetailRunnable(ContentResolver resolver, String number, int simId) {
            mResolver = resolver;
            mNumber = number;
            mSimId = simId;
        }

        public void run() {
            BlockUtils.markCallBlockAsRead(mResolver, mNumber, mSimId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureActionBar();
        setContentView(R.layout.activity_view_call_block_thread);
        setupView();
        initOppoOptionMenuBar();
        mAdapter = new ViewThreadAdapter(this, null);
        mListView.setAdapter(mAdapter);

        // The number and SIM id here are read the same way as in setupTitle and startQuery, so all
        // three refer to the same thread of blocked calls.
        Uri uri = getIntent().getData();
        String number = (uri == null) ? null : uri.getLastPathSegment();
        int simid = getIntent().getIntExtra("simid", 0);
        mViewCallDetailRunnable = new ViewCallDetailRunnable(
                this.getContentResolver(), number, simid);
        mViewCallBlockThread = new Thread(mViewCallDetailRunnable,
                "ViewCallBlockThreadActivity");
        mViewCallBlockThread.start();

        BlockUtils.cancelNotification(ViewCallBlockThreadActivity.this, 888);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startQuery();
        if (mAdapter != null) {
            mAdapter.refreshData();
        }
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
    protected void onDestroy() {
        super.onDestroy();
        if (mQueryHandler != null) {
            mQueryHandler.cancelOperation(TOKEN_QUERY);
        }
        closeCursor();
    }

    private void configureActionBar() {
        mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Any earlier pending query is cancelled before a new handler is made, so only the latest
     * result reaches onQueryComplete. Rows come from the intent's URI, sorted newest date first.
     */
    protected void startQuery() {
        if (mQueryHandler != null) {
            mQueryHandler.cancelOperation(TOKEN_QUERY);
        }
        mQueryHandler = new MyQueryHandler(this.getContentResolver());
        Uri uri = getIntent().getData();
        int simId = getIntent().getIntExtra("simid", 0);
        String selection = "simid" + " = " + simId;
        mQueryHandler.startQuery(TOKEN_QUERY, null, uri, ThreadQuery.PROJECT, null, null,
                "date DESC");
    }

    private class MyQueryHandler extends AsyncQueryHandler {

        public MyQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            if (TOKEN_QUERY == token) {
                int count = (cursor == null) ? 0 : cursor.getCount();
                changeCursor(cursor);
                if (count == 0) {
                    finish();
                }
            }
        }
    }

    private void initOppoOptionMenuBar() {
        mOptionMenuBar = (OppoOptionMenuBar) findViewById(R.id.oppo_option_menu_bar);
        refreshOppoOptionMeunBar();
        mOptionMenuBar.setOnOptionsItemSelectedListener(new OptionMenuListener());
    }

    /**
     * Chooses the "cancel intercept" menu when the number is already blacklisted and the
     * "intercept" menu when it is not; with no number the single item is disabled. It runs again
     * after each toggle so the bar matches the new list state.
     */
    private void refreshOppoOptionMeunBar() {
        boolean isInBlackList = BlockUtils.isInBlackListNormalNumber(this, mNumber);
        Log.i(TAG, "isInBlackList =" + isInBlackList);
        if (isInBlackList) {
            mOptionMenuBar.setMenuItems(R.menu.view_cancel_intercept_contact_button, 1);
            if (TextUtils.isEmpty(mNumber)) {
                mOptionMenuBar.setMenuItemEnabled(R.id.cancel_intercept_contact, false);
            }
        } else {
            mOptionMenuBar.setMenuItems(R.menu.view_intercept_contact_button, 1);
            if (TextUtils.isEmpty(mNumber)) {
                mOptionMenuBar.setMenuItemEnabled(R.id.intercept_contact, false);
            }
        }
        mOptionMenuBar.invalidateOptionMenuBar();
    }

    private void setupView() {
        mListView = (ListView) findViewById(R.id.list);
        setupTitle();
        mListView.setOnCreateContextMenuListener(this);
    }

    /**
     * Must run before initOppoOptionMenuBar, because the option bar checks the blacklist using the
     * mNumber set here.
     */
    private void setupTitle() {
        Uri uri = getIntent().getData();
        ContentResolver cr = getContentResolver();
        List<String> pathSegments = uri != null ? uri.getPathSegments() : new ArrayList<String>();
        int segmentSize = pathSegments.size();
        String name = "";
        if (segmentSize >= 1) {
            mNumber = uri.getLastPathSegment();
        }

        final String[] PHONES_PROJECTION = new String[] {
                ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID
        };
        // Looks up the contact by number; only the first match is used, giving its display name
        // and contact id.
        Cursor phonesCursor = cr.query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mNumber)),
                PHONES_PROJECTION, null, null, null);

        if (phonesCursor != null) {
            if (phonesCursor.moveToFirst()) {
                name = phonesCursor.getString(0);
                mContactId = phonesCursor.getInt(1);
            }
            phonesCursor.close();
        }
        // A known contact shows the name as title and the number as subtitle; otherwise the number
        // alone is the title.
        if (!TextUtils.isEmpty(name)) {
            mActionBar.setTitle(name);
            mActionBar.setSubtitle(mNumber);
        } else {
            mActionBar.setTitle(mNumber);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.custom_actionbar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.oppo_action_dial: {
                Uri telUri = Uri.fromParts("tel", mNumber, null);
                Intent intent = new Intent(Intent.ACTION_CALL, telUri);
                startActivity(intent);
                break;
            }
            case R.id.oppo_action_send_message: {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "sms", mNumber, null));
                startActivity(intent);
                break;
            }
            default:
                // Any other item goes to the context-menu handler, which returns early when the
                // item has no list-position info.
                onContextItemSelected(item);
                break;
        }
        return true;
    }

    @Override
    protected CursorAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(mNumber);
        menu.add(0, DELETE_ITEM, 0, R.string.oppo_menu_delete);
        menu.add(0, RECOVER_ITEM, 0, R.string.oppo_menu_recover_to_call_history);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (info == null) {
            return true;
        }
        // List positions include header views, so they are subtracted to get the adapter index;
        // with one header, position 3 maps to row 2.
        int id = info.position - mListView.getHeaderViewsCount();
        switch (item.getItemId()) {
            case DELETE_ITEM:
                deleteRecord(id);
                break;
            case RECOVER_ITEM:
                // Recovery reads the row's date and SIM before deleteRecord removes it, so this
                // order cannot be swapped.
                recoverRecord(id);
                deleteRecord(id);
                break;
            default:
                break;
        }
        return true;
    }

    private void deleteRecord(int position) {
        // The adapter's row id is the provider's "_id", so the delete matches exactly one log
        // entry by key.
        String recordId = String.valueOf(mAdapter.getItemId(position));
        int result = this.getContentResolver().delete(
                BlacklistConstDefine.FirewallLogCall.CALLSLOG_CONTENT_URI,
                "_id" + "= ?", new String[] {
                    recordId
                });
        if (result == 0) {
            Log.w(TAG, "delete Record failure!!!");
        }
        // Requerying refreshes the list; when nothing is left, onQueryComplete closes the
        // activity.
        startQuery();
    }

    private void recoverRecord(int position) {
        String recordId = String.valueOf(mAdapter.getItemId(position));
        // Reads the row from the firewall call log with the thread projection, so
        // DATE_COLUMN_INDEX points at the same column as in the list.
        Cursor cursor = this.getContentResolver().query(
                BlacklistConstDefine.FirewallLogCall.CALLSLOG_CONTENT_URI,
                ThreadQuery.PROJECT, "_id" + "= ?",
                new String[] {
                    recordId
                }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int simId = cursor.getInt(cursor.getColumnIndexOrThrow("simid"));
                Telephony.SIMInfo simInfo = Telephony.SIMInfo.getSIMInfoBySlot(this, simId);
                // The stored simid is treated as a slot and converted to the system's SIM id; -1
                // is passed when no SIM info exists for that slot.
                int callLogSimId = simInfo != null ? (int) simInfo.mSimId : -1;
                CallLog.Calls.addCall(null, ViewCallBlockThreadActivity.this, mNumber,
                        PRESENTATION_ALLOWED, 10, cursor.getLong(ThreadQuery.DATE_COLUMN_INDEX), 0,
                        callLogSimId);
            }
            cursor.close();
        }
    }

    private class ViewHolder {
        TextView date_and_time;
        TextView simname;
    }

    private class ViewThreadAdapter extends CursorAdapter {
        private Context mContext;

        public ViewThreadAdapter(Context context, Cursor c) {
            super(context, c);
            mContext = context;
            mNowTime = new Time();
            mThenTime = new Time();
            // The adapter also sets up the outer activity's Time objects and weekday names, which
            // formatCallDate needs; the weekday array must hold at least seven entries for the
            // index mapping below.
            mDayOfWeek = context.getResources().getStringArray(R.array.dayofweek);
            refreshData();
        }

        public void refreshData()
        {
            setTimeFormat(android.text.format.DateFormat.getTimeFormat(mContext));
            setDateFormat(OppoThailandCalendarUtil.OppoAndroidDateFormat.getDateFormat(mContext));
        }

        public void setTimeFormat(DateFormat format) {
            mTimeFormat = format;
        }

        public void setDateFormat(DateFormat format) {
            mDateFormat = format;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            long date = cursor.getLong(ThreadQuery.DATE_COLUMN_INDEX);
            String time = formatCallDate(date);
            holder.date_and_time.setText(time);

            String strSimName = null;
            // SIM labels appear only with two or more SIMs inserted. Slot 0 shows "SIM1" and slot
            // 1 shows "SIM2"; any other simid leaves the label text null.
            int insertedSIMCount = SimCardUtil.getInsertedSIMCount(context);
            if (insertedSIMCount < 2) {
                holder.simname.setVisibility(View.GONE);
            } else {
                int simid = cursor.getInt(ThreadQuery.INDEX_SIMID);
                if (simid == 0 || simid == 1) {
                    strSimName = "SIM" + String.valueOf(simid + 1);
                }
                Log.d(TAG, "strSimName = " + strSimName);
                holder.simname.setVisibility(View.VISIBLE);
                holder.simname.setText(strSimName);
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each new row stores its two TextViews in a ViewHolder tag, so bindView avoids
            // repeated findViewById calls.
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.call_detail_history_item, null);
            ViewHolder holder = new ViewHolder();
            holder.date_and_time = (TextView) view.findViewById(R.id.date_and_time);
            holder.simname = (TextView) view.findViewById(R.id.date_text_simname);
            view.setTag(holder);
            return view;
        }
    }

    /**
     * Sorts the span since the call into windows based on time since local midnight, ignoring
     * milliseconds. At 14:30:00, sinceMidnight is 52,200,000 ms. A call 10 hours earlier
     * (36,000,000) shows its time, and a call 20 hours earlier (72,000,000 < 138,600,000) shows
     * "yesterday". The weekday window ends at weekDay days before midnight, so it only adds
     * anything from Tuesday on; on Sunday or Monday older calls fall straight to the full date.
     */
    private String formatCallDate(long date) {
        long now = System.currentTimeMillis();
        long span = now - date;
        mNowTime.set(now);
        mThenTime.set(date);
        String result = "";
        long sinceMidnight = mNowTime.hour * HOUR_IN_MILLIS + mNowTime.minute * MINUTE_IN_MILLIS
                + mNowTime.second * SECOND_IN_MILLIS;

        // A timestamp later than now, for example from a changed clock, shows the full date.
        if (span < 0) {
            // future date
            result = mDateFormat.format(date);
        } else if (span < sinceMidnight) {
            // today
            result = mTimeFormat.format(date);
        } else if (span < DAY_IN_MILLIS + sinceMidnight) {
            // yesterday
            result = getResources().getString(R.string.oppo_yesterday);
        } else if (span < DAY_IN_MILLIS * mNowTime.weekDay + sinceMidnight) {
            // during this week
            int weekDay = -1;
            // Maps the call's Time weekday constant to an index into the weekday string array; an
            // unmatched value keeps -1 and leaves the result empty.
            switch (mThenTime.weekDay) {
                case Time.SUNDAY:
                    weekDay = 0;
                    break;
                case Time.MONDAY:
                    weekDay = 1;
                    break;
                case Time.TUESDAY:
                    weekDay = 2;
                    break;
                case Time.WEDNESDAY:
                    weekDay = 3;
                    break;
                case Time.THURSDAY:
                    weekDay = 4;
                    break;
                case Time.FRIDAY:
                    weekDay = 5;
                    break;
                case Time.SATURDAY:
                    weekDay = 6;
                    break;
                default:
                    break;
            }
            if (weekDay != -1) {
                result = mDayOfWeek[weekDay];
            }
        } else {
            result = mDateFormat.format(date);
        }
        return result;
    }

    /**
     * Intercepting first removes the number from the whitelist so it does not sit in both lists.
     * Cancelling removes it from the blacklist, or adds it to the whitelist if it is not
     * blacklisted. Both cases do nothing without a number and then rebuild the bar.
     */
    private class OptionMenuListener implements OppoOptionMenuBar.OnOptionsItemSelectedListener {

        @Override
        public boolean onOptionsItemSelected(OppoMenuItem item) {
            if (item != null) {
                switch (item.getItemId()) {
                    case R.id.intercept_contact:
                        if (!TextUtils.isEmpty(mNumber)) {
                            boolean isInWhiteList = BlockUtils.isInWhiteList(
                                    ViewCallBlockThreadActivity.this, mNumber);
                            if (isInWhiteList) {
                                BlockUtils.removeNumberInWhitelist(ViewCallBlockThreadActivity.this,
                                        mNumber, mContactId);
                            }
                            BlockUtils.insertBlackNumber(ViewCallBlockThreadActivity.this, mNumber);
                            refreshOppoOptionMeunBar();
                        }
                        break;
                    case R.id.cancel_intercept_contact:
                        if (!TextUtils.isEmpty(mNumber)) {
                            if (BlockUtils.isInBlackListNormalNumber(ViewCallBlockThreadActivity.this,
                                    mNumber)) {
                                BlockUtils.removeNumberInBlacklist(ViewCallBlockThreadActivity.this,
                                        mNumber, mContactId);
                            } else {
                                BlockUtils.insertWhiteNumber(ViewCallBlockThreadActivity.this,
                                        mNumber);
                            }
                            refreshOppoOptionMeunBar();
                        }
                        break;
                    default:
                        break;
                }
            }
            // Returns false for every item, including handled ones.
            return false;
        }
    }
}
