/*
 * Shows the blocked calls from one number on one SIM as a list of call dates, with actions to
 * delete them, restore them to the system call log, call back or text. onCreate takes the number
 * from the intent URI's last path segment, titles the action bar from a contact lookup and marks
 * the number's blocked calls as read on a worker thread. onResume re-runs an asynchronous query on
 * the intent URI, and onQueryComplete swaps the result into the adapter, closing the screen when
 * nothing is left. mNumber, the Time objects and the date formats are activity fields shared by
 * the title code, the menus, the adapter and formatCallDate.
 */
package com.oppo.blacklist.block.activity;

import android.app.ActionBar;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.Time;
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
import com.oppo.blacklist.common.BaseCursorActivity;
import com.oppo.blacklistconstants.block.BlacklistConstDefine;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ViewCallBlockThreadActivity extends BaseCursorActivity {

	private static final String TAG = "ViewCallBlockThreadActivity";
	private static final boolean DEBUG = true;
	/**
	 * Token that tags the list query, so its result can be recognised in onQueryComplete and a
	 * pending run can be cancelled.
	 */
	private static final int TOKEN_QUERY = 999;

	/**
	 * Filled by setupTitle and then used for the title, the context menu header, restored call log
	 * entries and the call and SMS intents.
	 */
	private String mNumber = "";
	public static int PRESENTATION_ALLOWED = 1;
	private MyQueryHandler mQueryHandler;
	private ActionBar mActionBar;
	private ListView mListView;
	private ViewThreadAdapter mAdapter;
	private DateFormat mDateFormat;
	private DateFormat mTimeFormat;
	private Thread mViewCallBlockThread;
	private ViewCallDetailRunnable mViewCallDetailRunnable;
	private final int DELETE_ITEM = 0;
	private final int RECOVER_ITEM = 1;
	private OppoOptionMenuBar mOptionMenuBar;
	/**
	 * Created in the adapter constructor and reused by formatCallDate for each row, so no Time
	 * objects are allocated per bind.
	 */
	private Time mNowTime;
	private Time mThenTime;
	private String[] mDayOfWeek;
	public static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
	public static final long HOUR_IN_MILLIS = 60 * 60 * 1000;
	public static final long MINUTE_IN_MILLIS = 60 * 1000;
	public static final long SECOND_IN_MILLIS = 1000;
	public static final long WEEK_IN_MILLIS = DAY_IN_MILLIS * 7;
	public static final long SIXDAY_IN_MILLIS = DAY_IN_MILLIS * 6;

	/** The projection to use when querying the call log table */
	private interface ThreadQuery {
		/**
		 * The index constants below must match the positions in this array; "simid" is also the
		 * column filtered in startQuery.
		 */
		static final String[] PROJECT = { CallLog.Calls._ID,
				CallLog.Calls.NUMBER, CallLog.Calls.DATE,
				CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_PHOTO_ID,
				CallLog.Calls.NEW, "simid" };

		static final int ID_COLUMN_INDEX = 0;
		static final int NUMBER_COLUMN_INDEX = 1;
		static final int DATE_COLUMN_INDEX = 2;
		static final int CALLER_NAME_COLUMN_INDEX = 3;
		static final int PHOTO_ID_INDEX = 4;
		static final int INDEX_NEW = 5;
		static final int INDEX_SIMID = 6;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		configureActionBar();
		setContentView(R.layout.activity_view_call_block_thread);
		setupView();
		initOppoOptionMenuBar();
		// The adapter starts with no cursor and gets one only when onQueryComplete runs.
		mAdapter = new ViewThreadAdapter(this, null);
		mListView.setAdapter(mAdapter);
		final Intent intent = getIntent();
		final Uri data = intent.getData();
		String number = null;
		if (null != data) {
			number = data.getLastPathSegment();
		}
		// Defaults to 0 when the extra is absent; startQuery reads the same extra so both work on
		// the same SIM.
		int simId = getIntent().getIntExtra("simid",0);
		mViewCallDetailRunnable = new ViewCallDetailRunnable(getContentResolver(), number, simId);
		mViewCallBlockThread = new Thread(mViewCallDetailRunnable, TAG);
		// Marking as read runs off the main thread so the database write does not hold up drawing
		// the screen.
		mViewCallBlockThread.start();
		BlockUtils.cancelNotification(this, 888);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requerying on every resume picks up rows changed while paused; refreshData re-reads the
		// system time and date formats, so a changed 12/24-hour setting shows.
		startQuery();
		if (null != mAdapter) {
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
		// The cursor is released when hidden; onResume builds a fresh one.
		closeCursor();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mQueryHandler != null) {
			// Cancelling stops a late result from reaching changeCursor after the activity is
			// gone.
			mQueryHandler.cancelOperation(TOKEN_QUERY);
		}
		closeCursor();
	}

	private void configureActionBar() {
		mActionBar = getActionBar();
		if (DEBUG)
			Log.d(TAG, "configureActionBar actionBar = " + mActionBar);
		if (mActionBar != null) {
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
					| ActionBar.DISPLAY_HOME_AS_UP);
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowTitleEnabled(true);
		}
	}

	/**
	 * Each call drops the previous handler's pending query and makes a new handler. The filter is
	 * built by string concatenation, e.g. sim id 1 gives "simid = 1".
	 */
	protected void startQuery() {
		if(mQueryHandler != null){
			mQueryHandler.cancelOperation(TOKEN_QUERY);
		}
		mQueryHandler = new MyQueryHandler(getContentResolver());
		Uri uri = getIntent().getData();
		if (DEBUG)
			Log.d(TAG, "startQuery(), uri = " + uri);
		int simId = getIntent().getIntExtra("simid",0);
		String strWhere = "simid = " + simId;
		mQueryHandler.startQuery(TOKEN_QUERY, null, uri, ThreadQuery.PROJECT,
				strWhere, null, CallLog.Calls.DEFAULT_SORT_ORDER);
	}

	private void initOppoOptionMenuBar() {
		mOptionMenuBar = (OppoOptionMenuBar) findViewById(R.id.oppo_option_menu_bar);
		mOptionMenuBar.setMenuItems(R.menu.view_call_detail_button, 2);
		mOptionMenuBar
				.setOnOptionsItemSelectedListener(new OptionMenuListener());
	}

	private void setupView() {
		mListView = (ListView) findViewById(R.id.list);
		setupTitle();
		// Context menu for the call log.
		mListView.setOnCreateContextMenuListener(this);
	}

	private void setupTitle() {
		Uri uri = getIntent().getData();
		ContentResolver contentResolver = getContentResolver();
		// With no intent data the list is empty, segmentCount is 0 and mNumber stays empty.
		List<String> pathSegments = uri != null ? uri.getPathSegments() : new ArrayList<String>();
		int segmentCount = pathSegments.size();
		String title = "";
		// mNumber stays empty if the intent has no data or its URI has no path segments, and the
		// contact lookup then runs with an empty filter.
		if (segmentCount >= 1) {
			mNumber = uri.getLastPathSegment();
		}
		String[] PHONES_PROJECTION = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, };
		final int NAME_COLUMN_INDEX = 0;
		Cursor phoneCursor = contentResolver.query(Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI, mNumber), PHONES_PROJECTION,
				null, null, null);// 执行查询

		// The title takes the display name of the first matching contact only.
		if (null != phoneCursor) {
			if (phoneCursor.moveToFirst()) {
				title = phoneCursor.getString(NAME_COLUMN_INDEX);
			}
			phoneCursor.close();
		}
		// With a contact name the bar shows name over number; without one the number becomes the
		// title.
		if (!TextUtils.isEmpty(title)) {
			mActionBar.setTitle(title);
			mActionBar.setSubtitle(mNumber);
		} else {
			mActionBar.setTitle(mNumber);
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Home acts as Back; any other item is passed to the context menu handler, and the event
		// always counts as handled.
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			this.onBackPressed();
			break;
		default:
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
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(mNumber);
		final AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}
		// The row id is cast to int and used as the menu group id.
		final int groupId = (int) info.id;
		menu.add(groupId, DELETE_ITEM, 0, R.string.oppo_menu_delete);
		menu.add(groupId, RECOVER_ITEM, 0,
				R.string.oppo_menu_recover_to_call_history);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		if (info != null) {
			// Subtracting header views turns the list position into an adapter position, which
			// deleteRecord and recoverRecord pass to getItemId.
			int position = info.position - mListView.getHeaderViewsCount();
			if (DEBUG)
				Log.d(TAG, "onContextItemSelected position = " + position);
			int itemId = item.getItemId();
			item.getGroupId();
			switch (itemId) {
			case DELETE_ITEM:
				deleteRecord(position);
				break;
			case RECOVER_ITEM:
				// Restore must run before delete: recoverRecord reads the row's date by its id,
				// which would be gone once deleteRecord had run.
				recoverRecord(position);
				deleteRecord(position);
				break;
			default:
				break;
			}
		}

		return true;
	}

	/**
	 * Static, so the worker thread keeps only the resolver, number and sim id and no reference to
	 * the activity.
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

		@Override
		public void run() {
			BlockUtils.markCallBlockAsRead(mResolver, mNumber, mSimId);
		}
	}

	private void deleteRecord(int position) {
		// Deletes from the firewall call log by _id. A miss is only logged, and the requery that
		// follows closes the screen if it leaves no rows.
		String recordId = String.valueOf(mAdapter.getItemId(position));
		int rows = getContentResolver()
				.delete(BlacklistConstDefine.FirewallLogCall.CALLSLOG_CONTENT_URI, "_id= ?",
						new String[] { recordId });
		if (rows == 0) {
			Log.w(TAG, "delete Record failure!!!");
		}

		startQuery();
	}

	private void recoverRecord(int position) {
		String recordId = String.valueOf(mAdapter.getItemId(position));
		// Reads the blocked row by id and writes a missed call for mNumber at the row's original
		// date with duration 0 into the system call log.
		Cursor cursor = getContentResolver().query(
				BlacklistConstDefine.FirewallLogCall.CALLSLOG_CONTENT_URI,
				ThreadQuery.PROJECT, "_id= ?", new String[] { recordId },
				null);
		if(cursor != null){
			if (cursor.moveToFirst()) {
				getIntent().getIntExtra("simid",0);
				CallLog.Calls.addCall(null, this, mNumber, PRESENTATION_ALLOWED,
						CallLog.Calls.MISSED_TYPE, cursor.getLong(ThreadQuery.DATE_COLUMN_INDEX), 0);
			}
			cursor.close();
		}
	}

	/**
	 * Built in newView and stored as the row's tag, so bindView can skip findViewById.
	 */
	private class ViewHolder {
		TextView date_and_time;
		TextView label;
	}

	private class ViewThreadAdapter extends CursorAdapter {

		private Context mContext;

		/**
		 * Besides the cursor setup, this constructor initialises the activity's Time and day-name
		 * fields, so formatCallDate can run only after the adapter exists.
		 */
		public ViewThreadAdapter(Context context, Cursor c) {
			super(context, c);
			mContext = context;
			mNowTime = new Time();
			mThenTime = new Time();
			mDayOfWeek = context.getResources()
					.getStringArray(R.array.dayofweek);
			refreshData();
		}

		/**
		 * Writes the activity's mTimeFormat and mDateFormat from the current system settings.
		 */
		public void refreshData() {
			setTimeFormat(android.text.format.DateFormat
					.getTimeFormat(mContext));
			setDateFormat(android.text.format.DateFormat
					.getDateFormat(mContext));
		}

		public void setTimeFormat(DateFormat timeFormat) {
			mTimeFormat = timeFormat;
		}

		public void setDateFormat(DateFormat dateFormat) {
			mDateFormat = dateFormat;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			final ViewHolder viewHolder = (ViewHolder) view.getTag();
			// Only the date column is shown; the row text comes from formatCallDate.
			final long date = cursor.getLong(ThreadQuery.DATE_COLUMN_INDEX);
			String time = formatCallDate(date);
			viewHolder.date_and_time.setText(time);
		}

		@Override
		public View newView(Context pcontext, Cursor cursor, ViewGroup viewGroup) {
			final View itemView = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.call_detail_history_item, null);

			// Get the views to bind to
			final ViewHolder views = new ViewHolder();
			views.date_and_time = (TextView) itemView.findViewById(R.id.date_and_time);
			views.label = (TextView) itemView.findViewById(R.id.call_block_label);

			itemView.setTag(views);
			return itemView;
		}
	}

	/**
	 * Buckets a call by how long ago it was. At Wednesday 15:30 (weekDay 3) sinceMidnight is 15.5
	 * h. A call at 09:00 that day is 6.5 h ago, which is under 15.5 h, so it shows the time.
	 * Tuesday 20:00 is 19.5 h ago, under 39.5 h, so it shows "yesterday". Monday 10:00 is 53.5 h
	 * ago, under 3×24 + 15.5 = 87.5 h, so it shows mDayOfWeek[1]. Anything older, or any date in
	 * the future, shows the date format.
	 */
	private String formatCallDate(long date) {
		long now = System.currentTimeMillis();
		long distance = now - date;
		mNowTime.set(now);
		mThenTime.set(date);
		String result = "";
		// Milliseconds elapsed since midnight today
		long sinceMidnight = mNowTime.hour * HOUR_IN_MILLIS + mNowTime.minute
				* MINUTE_IN_MILLIS + mNowTime.second * SECOND_IN_MILLIS;
		if (distance < 0) {
			result = mDateFormat.format(date);
		} else if (distance < sinceMidnight) {
			result = mTimeFormat.format(date);
		} else if (distance < DAY_IN_MILLIS + sinceMidnight) {
			result = getResources().getString(
					R.string.oppo_yesterday);
		} else if (distance < (mNowTime.weekDay * DAY_IN_MILLIS + sinceMidnight)) {
			// j stays -1 for a weekDay outside 0–6, and then the result remains empty.
			int j = -1;

			switch (mThenTime.weekDay) {// 输出是在  英文环境  的情况下，无需处理，国际化是在填充数组的时候处理的，
			case 0:
				j = 0;
				break;
			case 1:
				j = 1;
				break;
			case 2:
				j = 2;
				break;
			case 3:
				j = 3;
				break;
			case 4:
				j = 4;
				break;
			case 5:
				j = 5;
				break;
			case 6:
				j = 6;
				break;
			default:
				break;
			}
			if (j != -1) {
				result = mDayOfWeek[j];
			}
		} else {
			result = mDateFormat.format(date);
		}

		return result;
	}

	private class MyQueryHandler extends AsyncQueryHandler {

		public MyQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Only the list query is handled. changeCursor swaps in the new cursor, and an empty
			// or null result finishes the activity, for example after the last record is deleted.
			if (TOKEN_QUERY == token) {
				if (DEBUG && cursor != null)
					Log.d(TAG,
							"cursor count = " + cursor.getCount());
				int count = 0;
				if(null == cursor){
					count = 0;
				}else{
					count = cursor.getCount();
				}
				changeCursor(cursor);
				if (0 == count) {
					finish();
				}
			}
		}
	}

	/**
	 * Call dials at once with ACTION_CALL, and SMS opens a compose screen for the number. The
	 * listener returns false whichever item is chosen.
	 */
	private class OptionMenuListener implements
			OppoOptionMenuBar.OnOptionsItemSelectedListener {
		@Override
		public boolean onOptionsItemSelected(OppoMenuItem item) {
			switch (item.getItemId()) {
			case R.id.call:
				Log.d(TAG, "onOptionsItemSelected sms delete");
				Uri numberUri = Uri.fromParts("tel", mNumber, null);
				Intent intentDial = new Intent(Intent.ACTION_CALL, numberUri);
				startActivity(intentDial);
				break;
			case R.id.sms:
				Intent intentSms = new Intent(Intent.ACTION_SENDTO,
						Uri.fromParts("sms", mNumber, null));
				startActivity(intentSms);
				break;
			default:
				break;
			}

			return false;
		}
	}

}
