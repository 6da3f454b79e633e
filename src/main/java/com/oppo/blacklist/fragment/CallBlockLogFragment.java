/*
 * Shows the log of blocked calls as a list, loading rows asynchronously from the firewall call-log
 * provider with the newest first. A tap opens the entries for that number, and a long press or the
 * edit item enters a selection mode for deleting chosen rows; a separate item deletes the whole
 * log after confirmation. onCreateView builds the adapter, query handler, option menu bar and
 * action mode handler, which all share the adapter; onResume restarts the query, and each finished
 * query swaps the adapter's cursor. A data-set observer on the adapter switches between the list
 * and an empty-state view and enables or disables the menu items.
 */
package com.oppo.blacklist.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.oppo.blacklist.R;
import com.oppo.blacklist.adapter.CallBlocklogAdapter;
import com.oppo.blacklist.handler.BlacklistActionModeHandler;
import com.oppo.blacklist.handler.BlacklistActionModeListener;
import com.oppo.blacklist.provider.BlacklistConstDefine;
import com.oppo.blacklist.utils.BlockUtils;
import com.oppo.widget.OppoEmptyBottle;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;

public class CallBlockLogFragment extends Fragment implements
                                                  AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "CallBlockLogFragment";
    private static final boolean DEBUG = true;
    private static final String DEFAULT_SORT_ORDER = "date DESC";
    /**
     * onItemClick reads number and simid from these columns; getColumnIndexOrThrow throws if
     * either is absent.
     */
    private static final String[] CALL_LOG_PROJECTION = new String[] {
                "_id", "number", "date", "name",
                "photo_id", "new", "simid"
        };
    /**
     * Action of the intent sent when a row is tapped outside edit mode; its data URI ends with the
     * tapped number.
     */
    public static final String ACTION_CALL_BLOCK_VIEW = "com.oppo.blacklist.action.call_block_view";

    private CallBlocklogAdapter mAdapter;

    private ListView mListView;

    /**
     * Optional outside listener set through setBlacklistActionModeListener; it may be null, so
     * each use is guarded.
     */
    private BlacklistActionModeListener mBlacklistActionModeListener = null;

    private OppoEmptyBottle mEmptyBottle;
    private OppoOptionMenuBar mOptionMenuBar;
    private BlacklistActionModeHandler mBlacklistActionModeHandler = null;
    /**
     * Identifies the list query so startQuery and onDestroy can cancel a pending one.
     */
    private static final int QUERY_TOKEN = 51;
    private static final int DELETE_TOKEN = 52;

    /**
     * When edit mode ends, these callbacks restore the normal menu, let the adapter animate again,
     * redraw the list and refresh the empty state and menu enablement.
     */
    private BlacklistActionModeHandler.ActionModeListener mBlacklistActionModeHandlerListener =
        new BlacklistActionModeHandler.ActionModeListener() {

            @Override
            public void onActionModeCreate() {
                if (mBlacklistActionModeListener != null) {
                    mBlacklistActionModeListener.onActionMode();
                }

            }

            @Override
            public void onActionModeDestroy() {
                if (DEBUG) {
                    Log.d(TAG, "onActionModeDestroy");
                }
                if (mBlacklistActionModeListener != null) {
                    mBlacklistActionModeListener.onMenuUpdate();
                }
                refreshOppoOptionMeunBar();
                mAdapter.setCanDoAnimation(true);
                mAdapter.notifyDataSetChanged();
                refreshShortCutButtonByCurrentItem();

            }
        };

    private QueryHandler mQueryHandler;
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (DEBUG) {
            Log.d(TAG, "onAttach(),---------");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) {
            Log.d(TAG, "onCreate(),---------");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DEBUG) {
            Log.d(TAG, "onCreateView(),---------");
        }
        // The menu bar is looked up before the adapter and action mode handler are built, because
        // both are handed mOptionMenuBar.
        View view = inflater.inflate(R.layout.activity_list_view, container, false);

        mListView = (ListView) view.findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        mEmptyBottle = (OppoEmptyBottle) view.findViewById(R.id.bottle);
        mEmptyBottle.setMessage(R.string.oppo_empty_history);
        mEmptyBottle.useDeepColorStyle(false);
        initOppoOptionMenuBar(view);
        mAdapter = new CallBlocklogAdapter(getActivity(), this);
        mQueryHandler = new QueryHandler(getActivity());
        mBlockCallObserver = new BlockCallObserver();
        mAdapter.registerDataSetObserver(mBlockCallObserver);
        mListView.setAdapter(mAdapter);
        if(mOptionMenuBar != null)  mAdapter.setOppoOptionMenuBar(mOptionMenuBar);
        // The adapter is passed in two argument positions and then receives a back reference to
        // the handler.
        mBlacklistActionModeHandler = new BlacklistActionModeHandler(getActivity(), mAdapter,
                mBlacklistActionModeHandlerListener, mOptionMenuBar, mAdapter);
        mAdapter.setBlacklistActionModeHandler(mBlacklistActionModeHandler);
        return view;
    }

    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (DEBUG) {
            Log.d(TAG, "onActivityCreated(),---------");
        }
    }

    public void onStart() {
        super.onStart();
        if (DEBUG) {
            Log.d(TAG, "onStart(),---------");
        }
    }

    public void onResume() {
        super.onResume();
        if (DEBUG) {
            Log.d(TAG, "onResume(),---------");
        }
        // Every resume re-runs the query so rows added while away appear; caches and the pre-draw
        // listener are dropped and the date and time formats reread before the adapter resumes.
        startQuery();
        mAdapter.clearCache();
        mAdapter.mPreDrawListener = null;
        if (mAdapter != null) {
            refreshData();
        }
        mAdapter.resume();
    }

    public void onStop() {
        super.onStop();
        if (DEBUG) {
            Log.d(TAG, "onStop(),---------");
        }
        // Both pause and stop halt the adapter's request processing before pausing or stopping it.
        mAdapter.stopRequestProcessing();
        mAdapter.stop();
    }

    public void onPause() {
        super.onPause();
        if (DEBUG) {
            Log.d(TAG, "onPause(),---------");
        }
        mAdapter.stopRequestProcessing();
        mAdapter.pause();
    }

    public void onDestroyView() {
        super.onDestroyView();
        if (DEBUG) {
            Log.d(TAG, "onDestroyView(),---------");
        }
    }

    public void onDetach() {
        super.onDetach();
        if (DEBUG) {
            Log.d(TAG, "onDetach(),---------");
        }
    }

    public void onDestroy() {
        super.onDestroy();
        if (DEBUG) {
            Log.d(TAG, "onDestroy(),---------");
        }
        // Order: stop adapter requests, cancel a pending query, close the current cursor, then
        // detach the observer and clear the adapter caches.
        mAdapter.stopRequestProcessing();
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        Cursor cursor = mAdapter.getCursor();
        if (cursor != null && !cursor.isClosed()) cursor.close();
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mBlockCallObserver);
            mAdapter.clearCache();
            mAdapter.clearActionModeCache();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	Log.d(TAG, "onItemClick");
        // In edit mode a tap toggles the row's checkbox through the handler; otherwise number and
        // SIM id come from the cursor that getItem positions on that row.
        if(mBlacklistActionModeHandler.isEditMode()) {
            mBlacklistActionModeHandler.updateItemCheckState(
                    (CheckBox)view.findViewById(R.id.call_block_checkbox),position);
    	} else {
            final Cursor cursor = (Cursor) mAdapter.getItem(position);
            final String number = cursor.getString(
                    cursor.getColumnIndexOrThrow("number"));
            final int simId = cursor.getInt(
                cursor.getColumnIndexOrThrow("simid"));
            Intent intent = new Intent(ACTION_CALL_BLOCK_VIEW);
            // The number is encoded before being appended as a path segment, since + or # would
            // change the URI; for example +123 becomes %2B123.
            String encodedNumber= Uri.encode(number);
            intent.setData(Uri.withAppendedPath(BlacklistConstDefine.FirewallLogCall.CONTENT_URI_FILTER_BY_NUMBER,
                    encodedNumber));
                intent.putExtra("simid", simId);
            Log.d(TAG, "onItemClick");
            startActivity(intent);
    	}       
    }

    @Override
    
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    	Log.d(TAG, "onItemLongClick");
    
    	// A long press enters edit mode if needed, swapping in the selection menu first, and then
    	// checks the pressed row, so one press both opens selection and selects that row;
    	// returning true consumes the event.
    	if(!mBlacklistActionModeHandler.isEditMode()) {
    	    setUpActionMode();
            mAdapter.setCanInvalidate(false);
            mAdapter.setCanDoAnimation(true);
            mBlacklistActionModeHandler.enterActionMode(R.string.oppo_select_call_block);
        }
        mBlacklistActionModeHandler.updateItemCheckState(
                (CheckBox)view.findViewById(R.id.call_block_checkbox),position);
        return true;
    }

    private void initOppoOptionMenuBar(View view) {
        if (view != null) {
            mOptionMenuBar = (OppoOptionMenuBar) view.findViewById(R.id.list_view_oppo_option_menu_bar);
            // Sets the normal menu and its listener; refreshShortCutButtonByCurrentItem later
            // enables or disables its items by row count.
            mOptionMenuBar.setMenuItems(R.menu.call_block_view_button, 2, false);
            mOptionMenuBar.setOnOptionsItemSelectedListener(new OptionMenuListener());
            mOptionMenuBar.invalidateOptionMenuBar();
        }
    }

    
    
    private class OptionMenuListener implements OppoOptionMenuBar.OnOptionsItemSelectedListener {

        @Override
        public boolean onOptionsItemSelected(OppoMenuItem item) {
            if(item == null) return false;
            // Delete-all asks for confirmation first; edit enters selection mode like a long press
            // but checks no row; the mark-delete item acts only in edit mode, calling
            // deleteOrRecoverRecord(false) and cancelling the notification with id 888. Every case
            // returns false.
            switch(item.getItemId()) {
            case R.id.delete_call_block_record:
                if(DEBUG){
                    Log.d(TAG, "onOptionsItemSelected call edit");
                }
                showDialog(DELETE_ALL_DIALOG);
                break;
            case R.id.edit:
                if(!mBlacklistActionModeHandler.isEditMode()) {
                    setUpActionMode();
                    mAdapter.setCanInvalidate(false);
                    mAdapter.setCanDoAnimation(true);
                    mBlacklistActionModeHandler.enterActionMode(R.string.oppo_select_call_block);
                }
                break;
            case R.id.delete_call_mark_block_record:
            	if(mBlacklistActionModeHandler.isEditMode()) {
                          mBlacklistActionModeHandler.deleteOrRecoverRecord(false);
                          BlockUtils.cancelNotification(getActivity(), 888);
               }
                break;
             
            default:
                break;
            }
            return false;
        }
    
}
    
    
    /**
     * Only DELETE_ALL_DIALOG builds a dialog; any other id does nothing. Cancel just closes it and
     * OK runs DeleteAllBlockItemModelListener.
     */
    private void showDialog(int id) {
        AlertDialog.Builder builder = null;
        switch(id) {
        case DELETE_ALL_DIALOG:
                builder = new AlertDialog.Builder(getActivity()).setTitle(
                        R.string.confirm_delete).setIcon(
                                android.R.drawable.ic_dialog_alert).setMessage(
                                                R.string.oppo_delete_all_item_message);
                builder.setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DeleteAllBlockItemModelListener()).create().show();
            break;
        default:
            break;
        }
    }
    
    /**
     * Deletes every row at CALLSLOG_CONTENT_URI, since no selection is given, empties the adapter
     * at once by dropping its cursor, and starts a new query; the refresh then shows the empty
     * state while the adapter has no rows.
     */
    class DeleteAllBlockItemModelListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int whichButton) {
            BlockUtils.cancelNotification(getActivity(), 888);
            getActivity().getContentResolver().delete(
                    BlacklistConstDefine.FirewallLogCall.CALLSLOG_CONTENT_URI, null,null);
            mAdapter.changeCursor(null);//clear the cursor
            startQuery();
            
            
            
            refreshShortCutButtonByCurrentItem();
        }
    }

    public void setBlacklistActionModeListener(BlacklistActionModeListener l) {
        mBlacklistActionModeListener = l;
    }

    /**
     * Marks the adapter as loading and replaces any pending query with a new one; onQueryComplete
     * clears the flag. With no selection, every row of the view-all-thread URI is returned.
     */
    public void startQuery() {
        mAdapter.setLoading(true);
     // Cancel any pending queries
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        mQueryHandler.startQuery(QUERY_TOKEN, null,
                BlacklistConstDefine.FirewallLogCall.CONTENT_URI_VIEW_ALL_THREAD, CALL_LOG_PROJECTION,
                null, null, DEFAULT_SORT_ORDER);
    }
    
    /**
     * The refresh runs on each data change unless mCount is exactly 0; mCount starts at -1 and
     * changes only through setCheckBoxCount.
     */
    class BlockCallObserver extends DataSetObserver {
        @Override
        public void onChanged() {
    		if(mCount != 0) {
    			refreshShortCutButtonByCurrentItem();
    		}
        }
    }
    
    private BlockCallObserver mBlockCallObserver;
    
    /**
     * With no adapter or fewer than one row, every menu item is disabled and the animated empty
     * view replaces the list; with at least one row the reverse holds. The bar is redrawn only
     * while the adapter's mCanInvalidate flag is set.
     */
    public void refreshShortCutButtonByCurrentItem() {
        if(mOptionMenuBar != null) {
            if(mAdapter == null || mAdapter.getCount() < 1 ) {
                mOptionMenuBar.setAllMenuItemsEnabled(false);
                mListView.setVisibility(View.INVISIBLE);
                mEmptyBottle.setVisibility(View.VISIBLE);
                mEmptyBottle.startAnim();
            } else {
                mOptionMenuBar.setAllMenuItemsEnabled(true);
                mListView.setVisibility(View.VISIBLE);
                mEmptyBottle.setVisibility(View.INVISIBLE);
            }
            
            if(mAdapter.mCanInvalidate) {
				mOptionMenuBar.invalidateOptionMenuBar();
			}
        }
    }
    /**
     * Restores the normal menu after edit mode through the two-argument setMenuItems and redraws
     * the bar.
     */
    public void  refreshOppoOptionMeunBar(){
        mOptionMenuBar.setMenuItems(R.menu.call_block_view_button, 2 );
        mOptionMenuBar.invalidateOptionMenuBar();
    }
    /**
     * Swaps in the selection menu with its delete item disabled at first, since no row is checked
     * yet.
     */
    private void setUpActionMode() {
            mOptionMenuBar.setMenuItems(R.menu.call_block_view_mark_button, 1, false);
            mOptionMenuBar.setMenuItemEnabled(R.id.delete_call_mark_block_record, false);
    }

    /**
     * AsyncQueryHandler runs the query on a worker thread and delivers onQueryComplete on the
     * thread that created it, the main thread here since onCreateView builds it.
     */
    private class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(Context context) {
            super(context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            // The result replaces the adapter's cursor; if that throws, the new cursor is closed
            // so it is not left open.
            try {
                mAdapter.setLoading(false);
                mAdapter.changeCursor(cursor);
                
            } catch (final Exception e) {
                e.printStackTrace();
                cursor.close();
            }
        }
    }

    private void refreshData( ) {
        if (DEBUG) {
            Log.d(TAG, "refreshData");
        }
        // Formats follow the user's locale and 12/24-hour setting and are reread on each resume,
        // so a change made while away shows up.
        mAdapter.setTimeFormat(DateFormat.getTimeFormat(getActivity()));
        mAdapter.setDateFormat(DateFormat.getDateFormat(getActivity()));
    }
    public ListView getListView() {
        return mListView;
    }
    private final int DELETE_ONE_DIALOG = 1;
    private final int DELETE_ALL_DIALOG = 2;
    /**
     * Value reported through setCheckBoxCount; it stays -1 until the first report, and
     * BlockCallObserver skips its refresh only while it is 0.
     */
    private int mCount = -1;
    public void setCheckBoxCount(int number) {
    	mCount = number;
    }
}
