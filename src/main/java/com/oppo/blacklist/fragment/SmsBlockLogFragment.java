/*
 * Shows the blocked-SMS log as a list of threads, newest first, and lets the user open a thread,
 * or select threads to delete or restore them. startQuery runs an asynchronous provider query
 * whose results go into the adapter, and a DataSetObserver on that adapter calls
 * refreshShortCutButtonByCurrentItem to switch between the list and the empty-state view and to
 * enable the bottom menu bar. A long press or the edit menu item swaps the bar to the selection
 * menu and starts the action-mode handler, and its destroy callback restores the normal bar.
 * onCreateView must run before onResume, because the lifecycle methods use the adapter and the
 * contact loader it creates.
 */
package com.oppo.blacklist.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.oppo.blacklist.R;
import com.oppo.blacklist.adapter.SmsBlockListAdapter;
import com.oppo.blacklist.handler.BlacklistActionModeHandler;
import com.oppo.blacklist.handler.BlacklistActionModeListener;
import com.oppo.blacklist.provider.BlacklistConstDefine;
import com.oppo.blacklist.utils.BlockUtils;
import com.oppo.blacklist.utils.ContactInfoLoader;
import com.oppo.blacklist.utils.SmsBlockLogQueryhandler;
import com.oppo.widget.OppoEmptyBottle;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;

public class SmsBlockLogFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	
	private static final String TAG = "SmsBlockLogFragment";
	private static final boolean DEBUG = false;

	private ListView mListView;
	private SmsBlockListAdapter mAdapter;
	private OppoEmptyBottle mEmptyBottle;
	private SmsBlockLogQueryhandler mQueryHandler;
	private ShortCutButtonObserver mShortCurObserver;
	private ContactInfoLoader mContactLoader;
	private static final String ACTION_SMS_BLOCK_VIEW = "com.oppo.blacklist.action.sms_block_view";
	/**
	 * Local dialog id; it only has to match the case in showDialog.
	 */
	private static final int DIALOG_DELETE_ALL_LOG = 8;
	
	private Dialog mDeleteConfirmDialog;
	private OppoOptionMenuBar mOptionMenuBar;
	private BlacklistActionModeHandler mBlacklistActionModeHandler = null;	
	private BlacklistActionModeListener mBlacklistActionModeListener = null;	
	/**
	 * Checked-row count that the adapter side pushes through setCheckBoxCount. It starts at -1, so
	 * adapter changes refresh the bar until a count arrives. A count of 0 suppresses the onChanged
	 * refresh.
	 */
	private int mCount =-1; 
	
	/**
	 * Callbacks from the action-mode handler, which relay entry and exit to the host listener set
	 * by setBlacklistActionModeListener.
	 */
	private BlacklistActionModeHandler.ActionModeListener mBlacklistActionModeHandlerListener = new BlacklistActionModeHandler.ActionModeListener() {
        
        @Override
        public void onActionModeCreate() {
            Log.d(TAG, "onActionModeCreate");

            if(null != mBlacklistActionModeListener){
                mBlacklistActionModeListener.onActionMode();
            }
        }

        @Override
        public void onActionModeDestroy() {
            Log.d(TAG, "onActionModeDestroy");
            if(null != mBlacklistActionModeListener){
                mBlacklistActionModeListener.onMenuUpdate();
            }
            refreshOppoOptionMeunBar();     
            mAdapter.setCanDoAnimation(true);
            mAdapter.notifyDataSetChanged();
            refreshShortCutButtonByCurrentItem();
            
        }
    };

	
	@Override  
	public void onCreate(Bundle savedInstanceState) {         
	    super.onCreate(savedInstanceState);  
	}
	
	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_list_view, container, false);
		mListView = (ListView) view.findViewById(R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mEmptyBottle = (OppoEmptyBottle)view.findViewById(R.id.bottle);
		mEmptyBottle.setMessage(R.string.oppo_empty_history);
		mEmptyBottle.useDeepColorStyle(false);
        // The adapter starts with no cursor; the query handler fills it after startQuery.
        mAdapter = new SmsBlockListAdapter(this, getActivity(), null);
        mListView.setAdapter(mAdapter);
        initOppoOptionMenuBar(view);
        mContactLoader = new ContactInfoLoader(getActivity());
		mAdapter.setContactLoader(mContactLoader);
		mShortCurObserver = new ShortCutButtonObserver();
		mAdapter.registerDataSetObserver(mShortCurObserver);
		if (mOptionMenuBar != null) {
			mAdapter.setOppoOptionMenuBar(mOptionMenuBar);
		}
		// Built after initOppoOptionMenuBar so the handler gets the bar that it switches during
		// selection.
		mBlacklistActionModeHandler = new BlacklistActionModeHandler(getActivity(), mAdapter, mBlacklistActionModeHandlerListener, mOptionMenuBar, mAdapter); 
		mAdapter.setBlacklistActionModeHandler(mBlacklistActionModeHandler);
        return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Requeries on each resume, so the list shows the provider's current rows each time the
		// fragment returns.
		startQuery();
		mContactLoader.resume();
		mAdapter.clearCache();
		mAdapter.mPreDrawListener = null;
		mAdapter.resume();
	}
	@Override
	public void onPause() {
	    super.onPause();
	    mContactLoader.pause();
	    mAdapter.stopRequestProcessing();
	    mAdapter.pause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		 mAdapter.stopRequestProcessing();
		mContactLoader.stop();
		mAdapter.stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the adapter's cursor before the loader and the observer are released; closeCursor
		// tolerates a missing or already closed cursor.
		closeCursor();
		mContactLoader.stop();
		mAdapter.unregisterDataSetObserver(mShortCurObserver);
		if (mDeleteConfirmDialog != null) {
			mDeleteConfirmDialog.dismiss();
		}
		mAdapter.stopRequestProcessing();
		if (mAdapter != null) {
    		mAdapter.clearCache();
    		mAdapter.clearActionModeCache();
    	}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mBlacklistActionModeHandler.isEditMode()) {
            mBlacklistActionModeHandler.updateItemCheckState((CheckBox)view.findViewById(R.id.sms_checkbox), position);
        } else {
            Cursor c = (Cursor)mAdapter.getItem(position);
            String number = c.getString(SmsBlockListAdapter.INDEX_ADDRESS);
            // The address is encoded as a path segment, so "+1 555" becomes "%2B1%20555" and its
            // reserved characters cannot break the URI path.
            Uri uri = Uri.withAppendedPath(BlacklistConstDefine.FirewallLogSms.CONTENT_URI_VIEW_SINGLE_THREAD, Uri.encode(number));
            Intent intent = new Intent(ACTION_SMS_BLOCK_VIEW);
            intent.setData(uri);
            startActivity(intent);
        }
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (!mBlacklistActionModeHandler.isEditMode()) {
            setUpActionMode(); 
            // Blocks bar redraws in refreshShortCutButtonByCurrentItem while the selection menu is
            // being set up.
            mAdapter.setCanInvalidate(false);
            mAdapter.setCanDoAnimation(true);
            mBlacklistActionModeHandler.enterActionMode(R.string.oppo_select_sms_block);
        }
        mBlacklistActionModeHandler.updateItemCheckState((CheckBox)view.findViewById(R.id.sms_checkbox), position);
        return true;
    }
	
	/**
	 * Loads the normal-mode menu and routes its item clicks to OptionMenuListener.
	 */
	private void initOppoOptionMenuBar(View view){
        // get option menu
	    mOptionMenuBar = (OppoOptionMenuBar)view.findViewById(R.id.list_view_oppo_option_menu_bar);
		mOptionMenuBar.setMenuItems(R.menu.sms_block_view_button, 2, false);
		mOptionMenuBar.setOnOptionsItemSelectedListener(new OptionMenuListener());
		mOptionMenuBar.invalidateOptionMenuBar();
    }
	
    private class OptionMenuListener implements OppoOptionMenuBar.OnOptionsItemSelectedListener{
        @Override
        public boolean onOptionsItemSelected(OppoMenuItem item) {
            if(item != null){
                int itemId = item.getItemId();
                switch (itemId) {
                case R.id.edit:
                    if (!mBlacklistActionModeHandler.isEditMode()) {
                        setUpActionMode(); 
                        mAdapter.setCanInvalidate(false);
                        mAdapter.setCanDoAnimation(true);
                        mBlacklistActionModeHandler.enterActionMode(R.string.oppo_select_sms_block);
                    }
                    break;
                case R.id.delete_sms_block_record:
                	Cursor c = mAdapter.getCursor();
                    // The delete-all confirmation appears only when the cursor exists and has at
                    // least one row.
                    if(c != null && c.getCount() != 0){
                       showDialog(DIALOG_DELETE_ALL_LOG); 
                    }
                    break;
                case R.id.delete_sms_mark_view_record:
                    if (mBlacklistActionModeHandler.isEditMode()) {
                        Log.d(TAG, "deleteRecord");
                        // false on the delete item and true on the recover item; both paths then
                        // cancel the block notification.
                        mBlacklistActionModeHandler.deleteOrRecoverRecord(false);
                        BlockUtils.cancelNotification(getActivity(), 888);
                    }
                	break;
                case R.id.recover_to_sms:
                    if (mBlacklistActionModeHandler.isEditMode()) {
                        Log.d(TAG, "deleteRecord");
                        mBlacklistActionModeHandler.deleteOrRecoverRecord(true);
                        BlockUtils.cancelNotification(getActivity(), 888);
                    }
                    break;
                default:
                	break;
                }
            }
            return false;
        }
    }
    
    private void showDialog(int id) {
        switch (id) {
        case DIALOG_DELETE_ALL_LOG:
           mDeleteConfirmDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.confirm_delete)
           .setMessage(R.string.delete_all_block_msg_log_warning)
           .setNegativeButton(R.string.cancel, null)
           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

        	@Override
			public void onClick(DialogInterface dialog, int which) {
				BlockUtils.cancelNotification(getActivity(), 888);
				deleteAllRecerd();		
				mAdapter.changeCursor(null);
				startQuery();
				refreshShortCutButtonByCurrentItem();
			}
        	   
           }).create();
           mDeleteConfirmDialog.show();
            break;
        default:
            break;
        }
    }
    
	private void deleteAllRecerd() {
	    // A null selection with null arguments removes every row behind this URI.
	    getActivity().getContentResolver().delete(BlacklistConstDefine.FirewallLogSms.CONTENT_URI, null, null);
    }
	
	public void startQuery() {
      // Pending work is cancelled first, so repeated calls leave only the newest query running.
      // The handler is created once and reused.
      stopQuery();
      if (mQueryHandler == null) {
          mQueryHandler = new SmsBlockLogQueryhandler(getActivity().getContentResolver(), mAdapter);
      }
      
      // The projection comes from the adapter, so indexes such as INDEX_ADDRESS match the returned
      // columns; "date DESC" puts the newest threads first.
      mQueryHandler.startQuery(
              BlacklistConstDefine.FirewallLogSms.CONTENT_URI_VIEW_ALL_THREAD,
              SmsBlockListAdapter.PROJECT, null, null,
              "date DESC");
      
	 }
	
	private void stopQuery() {
      // cancel any pending query operation
      if (mQueryHandler != null) {
          mQueryHandler.cancelOperation();
      }
	 }
	
	/**
	 * Closes the adapter's cursor only when one exists and is still open.
	 */
	private void closeCursor() {
        if (mAdapter != null) {
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
	
	private class ShortCutButtonObserver extends DataSetObserver {

		 @Override
       public void onChanged() {
		// skip the refresh while the checked item count is zero
		if(mCount!= 0){ 
				refreshShortCutButtonByCurrentItem();
			}
		}

		@Override
       public void onInvalidated() {
			refreshShortCutButtonByCurrentItem();
		}
	}
	
	/**
	 * Restores the normal menu after selection mode ends.
	 */
	public void refreshOppoOptionMeunBar(){
        mOptionMenuBar.setMenuItems(R.menu.sms_block_view_button, 2);
        mOptionMenuBar.invalidateOptionMenuBar();
    } 
	
	/**
	 * Selection menu whose delete and recover items start disabled, so they cannot act before any
	 * row is checked.
	 */
	private void setUpActionMode() {
        mOptionMenuBar.setMenuItems(R.menu.sms_block_view_mark_button, 2, false);
        mOptionMenuBar.setMenuItemEnabled(R.id.delete_sms_mark_view_record, false);
        mOptionMenuBar.setMenuItemEnabled(R.id.recover_to_sms, false);
    }
	
	/**
	 * With one or more rows, the list is shown and all bar items are enabled. With zero rows, the
	 * list is hidden, the empty view animates and all items are disabled. The bar is redrawn only
	 * when the adapter's mCanInvalidate flag allows it.
	 */
	public void refreshShortCutButtonByCurrentItem() {
		if (mOptionMenuBar != null) {
			if (mAdapter != null && mAdapter.getCount() >= 1) {
				mOptionMenuBar.setAllMenuItemsEnabled(true);
				mListView.setVisibility(View.VISIBLE);
                mEmptyBottle.setVisibility(View.INVISIBLE);
			} else {
				mOptionMenuBar.setAllMenuItemsEnabled(false);
				mListView.setVisibility(View.INVISIBLE);
                mEmptyBottle.setVisibility(View.VISIBLE);
                mEmptyBottle.startAnim();
			}
			
			// Reads mAdapter without the null check used above, so it relies on onCreateView
			// having created the adapter.
			if (mAdapter.mCanInvalidate) {
				mOptionMenuBar.invalidateOptionMenuBar();
			}
		}
	}
	
	/**
	 * Stores the value that the observer's onChanged compares against zero.
	 */
	public void setCheckBoxCount(int count) {
        mCount = count;
    }
	
	/**
	 * The host receives onActionMode on entering selection mode and onMenuUpdate on leaving it.
	 */
	public void setBlacklistActionModeListener(BlacklistActionModeListener mBlacklistActionModeListener) {
        this.mBlacklistActionModeListener = mBlacklistActionModeListener;
    }
	
	public ListView getListView() {
		return mListView;
	}
}
