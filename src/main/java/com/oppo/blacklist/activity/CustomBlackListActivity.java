/*
 * Shows the blacklist table in a list, lets the user add numbers and lets them pick rows to
 * delete. Each reload goes through startQuery, which runs an async query on QueryHandler;
 * onQueryComplete puts the new cursor in the adapter and switches between the list and the empty
 * view. Numbers come in two ways: contacts picked in another activity are inserted off the UI
 * thread by AddBlacklistTask, and a typed number is inserted from a dialog. Both then call
 * startQuery. Selection mode is run by BlacklistActionModeHandler, which shares the adapter and
 * the option menu bar with this activity and calls the listener back when the mode ends.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import android.widget.Toast;

import com.oppo.blacklist.R;
import com.oppo.blacklist.adapter.BlackAndWhiteListAdapter;
import com.oppo.blacklist.handler.BlacklistActionModeHandler;
import com.oppo.blacklist.handler.BlacklistItemDeleteInfo;
import com.oppo.blacklist.provider.BlacklistConstDefine;
import com.oppo.blacklist.provider.BlacklistConstDefine.BlacklistTable;
import com.oppo.blacklist.utils.BlockUtils;
import com.oppo.contacts.jars.ContactParcelable;
import com.oppo.widget.OppoEditText;
import com.oppo.widget.OppoEmptyBottle;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements the row long-click and click listeners so that list touches drive selection mode.
 */
public class CustomBlackListActivity extends Activity implements AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener {

	private static final String TAG = "CustomBlackListActivity";

	/**
	 * While true, onActivityResult and onQueryComplete write debug log lines.
	 */
	private static final boolean DEBUG = true;

	private BlacklistActionModeHandler mBlacklistActionModeHandler = null;

	/**
	 * Holds the picker's result Intent from onActivityResult until AddBlacklistTask reads it on
	 * its background thread, so it must be set before the task is executed.
	 */
	private Intent mData = null;

	/**
	 * Must equal the request code that showListDialog passes to startActivityForResult (the
	 * literal 0), or picker results are ignored.
	 */
	private static final int PB_REQUEST = 0;

	/**
	 * Identifies the list query, so startQuery can cancel a pending query before it starts a new
	 * one.
	 */
	private static final int QUERY_TOKEN = 51;

	private OppoOptionMenuBar mOptionMenuBar;

	private ListView mListView;

	private QueryHandler mQueryHandler;

	private BlackAndWhiteListAdapter mAdapter;

	private OppoEmptyBottle mEmptyBottle;

	private ProgressDialog mProgressDialog;

	private ActionBar mActionBar;

	private AddBlacklistTask mAddBlacklistTask;

	/**
	 * The text typed in the add-number dialog with spaces removed; the dialog's positive button
	 * inserts this value.
	 */
	private String mAddNumber = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.activity_list_view, null);
		setContentView(view);
		mActionBar = this.getActionBar();
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
				ActionBar.DISPLAY_HOME_AS_UP);
		mActionBar.setTitle(R.string.oppo_blacklist);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		initOppoOptionMenuBar(view);
		mEmptyBottle = (OppoEmptyBottle) view.findViewById(R.id.bottle);
		mEmptyBottle.setMessage(R.string.oppo_empty_history);
		mEmptyBottle.useDeepColorStyle(false);
		mListView = (ListView) view.findViewById(R.id.list);
		mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnItemClickListener(this);
		mAdapter = new BlackAndWhiteListAdapter(this,
				BlacklistConstDefine.BlacklistTable.BLACKLIST_CONTENT_URI);
		mListView.setAdapter(mAdapter);
		mQueryHandler = new QueryHandler(this);
		if (mOptionMenuBar != null) {
			mAdapter.setOppoOptionMenuBar(mOptionMenuBar);
		}
		// The adapter is passed in two argument positions, and it is then given the handler back,
		// so each can reach the other.
		mBlacklistActionModeHandler = new BlacklistActionModeHandler(this,
				mAdapter, mBlacklistActionModeHandlerListener, mOptionMenuBar,
				mAdapter);
		mAdapter.setBlacklistActionModeHandler(mBlacklistActionModeHandler);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mAdapter != null) {
			mAdapter.clearCache();
		}
		mAdapter.mPreDrawListener = null;
		startQuery();
		mAdapter.onResume();
		mAdapter.resume();
		HashMap<BlacklistItemDeleteInfo, Boolean> hashMap = mAdapter
				.getCheckBoxStates();
		// Uses an explicit Iterator so that entries can be removed with iter.remove() while
		// iterating, which avoids a ConcurrentModificationException.
		Iterator<BlacklistItemDeleteInfo> iter = hashMap.keySet().iterator();
		while (iter.hasNext()) {
			BlacklistItemDeleteInfo object = iter.next();
			if (!BlockUtils.isInBlackListNormalNumber(this.getApplicationContext(),
					object.number)) {
				iter.remove();
			}
		}
		if (mBlacklistActionModeHandler.isEditMode()) {
			mBlacklistActionModeHandler.updateActionBar();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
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
		Cursor cursor = mAdapter.getCursor();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (DEBUG)
			Log.d(TAG, "onActivityResult/requestCode==" + requestCode
					+ " resultCode==" + resultCode + " data==" + data);
		// Only a successful return from the contact picker is handled; a cancelled pick adds
		// nothing. The inserts run in AddBlacklistTask so the UI thread is not blocked.
		if (requestCode == PB_REQUEST && resultCode == RESULT_OK) {
			mData = data;
			mAddBlacklistTask = new AddBlacklistTask();
			mAddBlacklistTask.execute();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if (!mBlacklistActionModeHandler.isEditMode()) {
			setUpActionMode();
			mAdapter.setCanInvalidate(false);
			mAdapter.setCanDoAnimation(true);
			mBlacklistActionModeHandler
					.enterActionMode(R.string.oppo_select_blacklist);
		}
		CheckBox deleteCb = (CheckBox) view
				.findViewById(R.id.blacklist_delete_checkbox);
		mBlacklistActionModeHandler.updateItemCheckState(deleteCb, position);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mBlacklistActionModeHandler.isEditMode()) {
			CheckBox deleteCb = (CheckBox) view
					.findViewById(R.id.blacklist_delete_checkbox);
			mBlacklistActionModeHandler.updateItemCheckState(deleteCb, position);
		}
	}

	/**
	 * The add item is enabled only while BlockUtils.getBlockSetting returns true;
	 * refreshShortCutButtonByCurrentItem applies this check again after each query.
	 */
	private void initOppoOptionMenuBar(View view) {
		mOptionMenuBar = (OppoOptionMenuBar) view
				.findViewById(R.id.list_view_oppo_option_menu_bar);
		mOptionMenuBar.setMenuItems(R.menu.oppo_list_view_menu,
				2, false);
		mOptionMenuBar.setMenuItemTitle(R.id.add_list,
				getString(R.string.oppo_add_blacklist));
		mOptionMenuBar
				.setOnOptionsItemSelectedListener(new OptionMenuListener());
		mOptionMenuBar.setMenuItemEnabled(R.id.add_list,
				BlockUtils.getBlockSetting(this));
	}

	/**
	 * Choice 0 opens the contact picker with the request code that onActivityResult checks. Choice
	 * 1 opens the typed-number dialog.
	 */
	private void showListDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				CustomBlackListActivity.this);
		builder.setTitle(R.string.oppo_add_number_choice_dialog_title);
		builder.setItems(R.array.oppo_add_number_choice,
				new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							final Intent intent = new Intent(
									"oppo.intent.action.OPPO_BLACK_LIST_CONTACTS");
							startActivityForResult(intent, 0);
						} else if (which == 1) {
							Dialog addNumberDialog = addBlackNumberDialog();
							addNumberDialog.show();
							Button positiveButton = ((AlertDialog) addNumberDialog)
									.getButton(DialogInterface.BUTTON_POSITIVE);
							// A dialog's buttons exist only after show(), so the add button is
							// disabled here; it starts disabled because the field is still empty.
							positiveButton.setEnabled(false);
						}
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Builds a new dialog on each call. The TextWatcher keeps mAddNumber current, and the positive
	 * button inserts that value and reloads the list.
	 */
	public Dialog addBlackNumberDialog() {
		View setNumberView;
		LayoutInflater layoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setNumberView = layoutInflater.inflate(
				R.layout.oppo_add_black_number_dialog, null);
		final OppoEditText editNumber = (OppoEditText) setNumberView
				.findViewById(R.id.custom_number);
		final Dialog dialog = new AlertDialog.Builder(CustomBlackListActivity.this)
				.setTitle(R.string.oppo_add_black_number_dialog_title)
				.setIcon(android.R.drawable.ic_dialog_alert).setView(setNumberView)
				.setPositiveButton(R.string.oppo_add, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						// The button is enabled only while mAddNumber is non-empty, so an empty
						// field cannot be submitted from the button.
						BlockUtils.insertBlackNumber(
								getApplicationContext(), mAddNumber);
						startQuery();
					}
				}).setNegativeButton(R.string.cancel, null).create();
		((AlertDialog) dialog).getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		editNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Cleared before each edit; onTextChanged computes the value again from the field.
				mAddNumber = null;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Spaces are stripped before the emptiness check. For example, "555 0100" becomes
				// "5550100", and a field of only spaces becomes "", which keeps the add button
				// disabled.
				mAddNumber = editNumber.getText().toString();
				if (mAddNumber != null) {
					mAddNumber = mAddNumber.replace(" ", "");
				}
				Button positiveButton = ((AlertDialog) dialog)
						.getButton(DialogInterface.BUTTON_POSITIVE);
				positiveButton.setEnabled(!TextUtils.isEmpty(mAddNumber));
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Computes the same space-free value again from the final Editable once the edit
				// is applied.
				mAddNumber = s.toString();
				if (mAddNumber != null) {
					mAddNumber = mAddNumber.replace(" ", "");
				}
			}
		});
		// A touch outside the dialog does not dismiss it; only the buttons close it.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * Runs on AddBlacklistTask's background thread. For every phone number of every selected
	 * contact, it skips empty numbers and numbers already blacklisted. For the rest it inserts a
	 * row with the contact id, type 3, the number and, when a name is found, the name.
	 */
	private void dealwithPbsReturn(Intent data) {
		ArrayList<ContactParcelable> result = data
				.getParcelableArrayListExtra("SELECTED_CONTACTS");
		if (result == null || result.size() == 0) {
			return;
		} else {
			for (int i = 0; i < result.size(); i++) {
				ContactParcelable contact = result.get(i);
				long contactId = contact.getId();
				ArrayList<String> phones = contact.getPhoneList();
				// Contacts with an empty phone list add nothing.
				if (phones.size() == 0) {
					continue;
				}
				else {
					int size = phones.size();
					for (int j = 0; j < size; j++) {
						String number = phones.get(j);
						boolean isInBlacklist = BlockUtils
								.isInBlackListNormalNumber(this, number);
						if (!TextUtils.isEmpty(number) && !isInBlacklist) {
							ArrayList<ContentProviderOperation> operationsList = new ArrayList<ContentProviderOperation>();
							ContentProviderOperation.Builder builder = ContentProviderOperation
									.newInsert(BlacklistTable.BLACKLIST_CONTENT_URI);
							ContentValues values = new ContentValues(3);
							String name = BlockUtils.getContactsName(this,number);
							values.put("contactid", contactId);
							// entry type of a normal blacklist number
							values.put("type", 3);
							if (!TextUtils.isEmpty(name)) {
								values.put("name", name);
							}
							values.put("number", number);
							builder.withValues(values);
							operationsList.add(builder.build());
							// Each number is sent in its own one-operation batch. A failure is
							// printed, only that number is lost, and the loop goes on with the
							// next number.
							try {
								this.getContentResolver().applyBatch(
										"com.oppo.provider.blacklist",
										operationsList);
							} catch (RemoteException e) {
								e.printStackTrace();
							} catch (OperationApplicationException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the empty view when the adapter has no rows, and the list when it has rows. For
	 * example, a count of 0 disables edit, hides the list and starts the empty-view animation,
	 * while a count of 3 enables edit and shows the list.
	 */
	private void refreshShortCutButtonByCurrentItem() {
		if (mOptionMenuBar != null) {
			mOptionMenuBar.setMenuItemEnabled(R.id.add_list,
					BlockUtils.getBlockSetting(this));
			if (mAdapter == null || mAdapter.getCount() < 1) {
				mOptionMenuBar.setMenuItemEnabled(R.id.edit, false);
				mOptionMenuBar.invalidateOptionMenuBar();
				mListView.setVisibility(View.INVISIBLE);
				mEmptyBottle.setVisibility(View.VISIBLE);
				mEmptyBottle.startAnim();
			} else {
				mOptionMenuBar.setMenuItemEnabled(R.id.edit, true);
				mOptionMenuBar.invalidateOptionMenuBar();
				mListView.setVisibility(View.VISIBLE);
				mEmptyBottle.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Marks the adapter as loading and cancels any query still pending under the same token, so
	 * only the newest result is applied. It then queries every blacklist row sorted by ascending
	 * _id.
	 */
	public void startQuery() {
		mAdapter.setLoading(true);
		mQueryHandler.cancelOperation(QUERY_TOKEN);
		mQueryHandler.startQuery(QUERY_TOKEN, null,
				BlacklistTable.BLACKLIST_CONTENT_URI,
				BlacklistTable.BLACKLIST_PROJECTION, null, null,
				"_id ASC");
	}

	/**
	 * Restores the normal menu after selection mode ends. It reloads the items and then applies
	 * the enabled states that depend on the setting and the row count.
	 */
	private void refreshOppoOptionMeunBar() {
		mOptionMenuBar.setMenuItems(R.menu.oppo_list_view_menu,
				2, false);
		mOptionMenuBar.setMenuItemTitle(R.id.add_list,
				getString(R.string.oppo_add_blacklist));
		refreshShortCutButtonByCurrentItem();
		mOptionMenuBar.invalidateOptionMenuBar();
	}

	/**
	 * Loads the selection-mode menu. Delete starts disabled because nothing is selected yet.
	 */
	private void setUpActionMode() {
		mOptionMenuBar.setMenuItems(R.menu.oppo_list_view_mark_menu,
				1, false);
		mOptionMenuBar.setMenuItemEnabled(R.id.delete, false);
	}

	/**
	 * When selection mode ends, this restores the normal menu, turns row animation back on,
	 * redraws the rows and resets the title.
	 */
	private BlacklistActionModeHandler.ActionModeListener mBlacklistActionModeHandlerListener = new BlacklistActionModeHandler.ActionModeListener() {

		@Override
		public void onActionModeCreate() {
		}

		@Override
		public void onActionModeDestroy() {
			refreshOppoOptionMeunBar();
			mAdapter.setCanDoAnimation(true);
			mAdapter.notifyDataSetChanged();
			mActionBar.setTitle(R.string.oppo_blacklist);
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item == null) {
			return handled;
		}
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Edit enters selection mode unless it is already active. Delete passes false to
	 * deleteOrRecoverRecord, but only in selection mode. Add opens the choice dialog. The method
	 * returns false in every case.
	 */
	private class OptionMenuListener implements
			OppoOptionMenuBar.OnOptionsItemSelectedListener {
		public boolean onOptionsItemSelected(OppoMenuItem item) {
			if (item == null) {
				return false;
			}
			switch (item.getItemId()) {
			case R.id.edit:
				if (!mBlacklistActionModeHandler.isEditMode()) {
					setUpActionMode();
					mAdapter.setCanInvalidate(false);
					mAdapter.setCanDoAnimation(true);
					mBlacklistActionModeHandler
							.enterActionMode(R.string.oppo_select_blacklist);
				}
				break;
			case R.id.delete:
				if (mBlacklistActionModeHandler.isEditMode()) {
					mBlacklistActionModeHandler.deleteOrRecoverRecord(false);
				}
				break;
			case R.id.add_list:
				showListDialog();
				break;
			default:
				break;
			}
			return false;
		}
	}

	/**
	 * AsyncQueryHandler delivers its callbacks on the thread that created it; here that is the UI
	 * thread, because the handler is built in onCreate.
	 */
	private final class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(Context context) {
			super(context.getContentResolver());
		}

		@Override
		protected void onQueryComplete(int token, Object cookieResult,
				Cursor cursor) {
			if (DEBUG)
				Log.d(TAG, "onQueryComplete(), -------");
			try {
				mAdapter.setLoading(false);
				mAdapter.changeCursor(cursor);
				refreshShortCutButtonByCurrentItem();
			} catch (Exception e) {
				e.printStackTrace();
				cursor.close();
			}
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			refreshShortCutButtonByCurrentItem();
			CustomBlackListActivity.this.startQuery();
		}

		@Override
		protected void onInsertComplete(int token, Object cookie, Uri uri) {
			// A null Uri from an insert is shown to the user as "number already exists" before the
			// list is reloaded.
			if (uri == null) {
				Toast.makeText(CustomBlackListActivity.this,
						R.string.oppo_insert_blacklist_exist, Toast.LENGTH_SHORT)
						.show();
			}
			refreshShortCutButtonByCurrentItem();
			CustomBlackListActivity.this.startQuery();
		}

	};

	/**
	 * Shows a modal progress dialog that can't be cancelled, inserts the picked contacts in the
	 * background, and then reloads the list and closes the dialog.
	 */
	private class AddBlacklistTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(CustomBlackListActivity.this,
					getString(R.string.please_wait),
					getString(R.string.oppo_doing_add_blacklist), true, false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			dealwithPbsReturn(mData);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			startQuery();
			// Any exception from dismissing the dialog is swallowed, so the task always finishes
			// without an error.
			try {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			} catch (Exception e) {
			}
		}
	}
}
