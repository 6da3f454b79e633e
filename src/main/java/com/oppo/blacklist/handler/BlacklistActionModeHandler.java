/*
 * Runs the multi-select action mode for a blacklist list: it tracks which rows are selected, keeps
 * the action bar's select-all icon and counter in step, and deletes or recovers the selected rows
 * on a background task. The selection is mCheckBoxState, a map whose keys are the selected rows'
 * BlacklistItemDeleteInfo, handed to the BlacklistActionListener at construction. That listener's
 * getBlacklistItemDeleteInfo is called right after the adapter's cursor is moved to a row, and it
 * performs the delete, recover and requery. A caller enters with enterActionMode, toggles rows
 * with updateItemCheckState, then calls deleteOrRecoverRecord.
 */
package com.oppo.blacklist.handler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CursorAdapter;

import com.oppo.blacklist.R;
import com.oppo.util.OppoMultiSelectHelper;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;

public class BlacklistActionModeHandler {
    private static final String TAG = BlacklistActionModeHandler.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final int MENU_CHECK_ALL = 1;
    private static final int MENU_UNCHECK_ALL = 2;
    private static final int CHECK_CHECKED = 4;

    private MenuItem mSelectItem;
    /**
     * True when every cursor row is selected; set by updateActionBar and read by the select-all
     * button to decide whether it selects or clears.
     */
    private boolean mDisplaySelectAllIcon = false;
    /**
     * Read by DeleteCallsLogTask.onPreExecute, so it must be set before the task is executed.
     */
    public boolean mIsRecoverRecord = false;
    /**
     * Keys are the selected rows; in the code here every value put is true, so only the key set
     * and its size matter.
     */
    private HashMap<BlacklistItemDeleteInfo, Boolean> mCheckBoxState = new HashMap<BlacklistItemDeleteInfo, Boolean>();
    /**
     * Static, so shared by every handler instance; the background loop runs only while this is
     * true, and the cancel button or back key clears it to stop after the current item.
     */
    private static boolean mCallsLogTaskDeleting = false;
    private DeleteCallsLogTask deleteCallsLogTask = null;
    private Context mContext;
    protected CursorAdapter mAdapter;
    public ActionMode mActionMode = null;
    private ActionModeCallback mActionModeCallback = null;
    private Cursor mCursor;
    private ActionModeListener mListener;
    private BlacklistActionListener mBlacklistActionListener;
    private OppoMultiSelectHelper mSelectHelper;
    /**
     * Guards quitEditMode so that clearing the selection happens once even when several paths end
     * the mode.
     */
    boolean mEditableMode;

    private class MyProgressDialog extends ProgressDialog {
        MyProgressDialog(Context context) {
            super(context);
        }

        MyProgressDialog(Context context, int theme) {
            super(context, theme);
        }

        /**
         * Back dismisses the cancelable dialog, so the flag is cleared here too, or deletion would
         * keep running unseen.
         */
        @Override
        public void onBackPressed() {
            mCallsLogTaskDeleting = false;
            super.onBackPressed();
        }
    }

    public static abstract class ActionModeListener {
        public abstract void onActionModeCreate();

        public abstract void onActionModeDestroy();
    }

    private class DeleteCallsLogTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mProgressDialog;
        private int mMarkedCallsLogCount = 0;
        private boolean isRecoverRecord = false;
        private int mProgressStatus = 0;

        @Override
        protected void onPreExecute() {
            // Snapshots the selection size as the progress maximum and the recover flag, so later
            // changes to the field do not affect this run.
            mMarkedCallsLogCount = mCheckBoxState.size();
            isRecoverRecord = mIsRecoverRecord;

            mProgressDialog = new MyProgressDialog(mContext);
            mProgressDialog.setTitle(mContext.getString(R.string.delete));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMax(mMarkedCallsLogCount);
            mProgressDialog.setProgress(0);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);

            mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.oppo_menu_cancel_all),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mCallsLogTaskDeleting = false;
                            dialog.cancel();
                        }
                    });
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Each processed key is removed from the map, so the map drains as the loop runs and a
            // restarted iterator only sees items not yet handled.
            Iterator<BlacklistItemDeleteInfo> iterator = mCheckBoxState.keySet().iterator();
            Log.i(TAG, "Delete record : isRecoverRecord = " + isRecoverRecord);
            for (; iterator.hasNext() && mCallsLogTaskDeleting;) {
                BlacklistItemDeleteInfo deleteInfo;
                try {
                    deleteInfo = iterator.next();
                } catch (ConcurrentModificationException e) {
                    Log.d(TAG, "ConcurrentModificationException: ", e);
                    // If the map was changed elsewhere mid-walk, iteration restarts from the map's
                    // current keys rather than failing the task.
                    iterator = mCheckBoxState.keySet().iterator();
                    continue;
                }
                iterator.remove();
                mProgressStatus++;
                // In recover mode each entry is first recovered and then deleted, in that order.
                if (isRecoverRecord) {
                    mBlacklistActionListener.recoverRecord(deleteInfo);
                }
                mBlacklistActionListener.delete(deleteInfo);
                // Progress is published every 15 items; for 40 items the bar shows 15 and 30, and
                // the dialog is dismissed at the end without showing 40.
                if (mProgressStatus != 0 && mProgressStatus % 15 == 0) {
                    publishProgress();
                }
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            Log.d(TAG, "onProgressUpdate: progressStatus = " + mProgressStatus);
            // Clamps to the maximum taken in onPreExecute, in case more items were processed than
            // were selected at the start.
            if (mProgressStatus > mMarkedCallsLogCount) {
                mProgressStatus = mMarkedCallsLogCount;
            }
            mProgressDialog.setProgress(mProgressStatus);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                // A dismiss failure is only logged so that the requery and mode teardown below
                // still run.
                try {
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "IllegalArgumentException: " + e);
                }
            }
            // Requeries the list first, then finishes the action mode and clears the selection;
            // this runs whether the loop finished or was cancelled.
            mBlacklistActionListener.startQuery();
            mSelectHelper.finishActionMode();
            quitEditMode();

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

    }

    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Notifies the owner before the menu is built.
            mListener.onActionModeCreate();

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.blacklist_mark_title, menu);
            mSelectItem = menu.findItem(R.id.select_all_or_none);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.select_all_or_none:
                    // Toggles by the current state: when everything is already selected this
                    // clears all rows, otherwise it selects all; updateActionBar then recomputes
                    // the icon from the real counts.
                    if (mDisplaySelectAllIcon) {
                        selectCheckBoxState(MENU_UNCHECK_ALL);
                        mSelectItem.setIcon(android.R.drawable.checkbox_off_background);
                    } else {
                        selectCheckBoxState(MENU_CHECK_ALL);
                        mSelectItem.setIcon(android.R.drawable.checkbox_on_background);
                    }
                    updateActionBar();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Finishing the mode from any path, including the back key, leaves edit mode and drops
            // the selection.
            mListener.onActionModeDestroy();
            quitEditMode();
        }
    }

    public BlacklistActionModeHandler(Activity context, CursorAdapter adapter, ActionModeListener listener,
            View view, BlacklistActionListener blacklistActionListener) {
        mContext = context;
        mAdapter = adapter;
        mListener = listener;
        mBlacklistActionListener = blacklistActionListener;
        // When the helper's animation ends, the listener is told it may invalidate again.
        mSelectHelper = new OppoMultiSelectHelper(context, view) {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                mBlacklistActionListener.setCanInvalidate(true);
            }
        };
        // Passes the listener a reference to the selection map, so it can read the current
        // selection.
        mBlacklistActionListener.setCheckBoxState(mCheckBoxState);
    }

    /**
     * The id is passed to ActionMode.setTitle, which takes a resource id; the selection is cleared
     * after the mode starts, so each session begins with nothing checked.
     */
    public void enterActionMode(int id) {
        mEditableMode = true;
        if (mActionModeCallback == null) {
            mActionModeCallback = new ActionModeCallback();
        }
        if (mSelectHelper != null) {
            mSelectHelper.startActionMode(mActionModeCallback);
            mActionMode = mSelectHelper.getActionMode();
        }
        mCheckBoxState.clear();
        mActionMode.setTitle(id);
        updateActionBar();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public boolean isEditMode() {
        return mEditableMode;
    }

    /**
     * Does nothing unless in edit mode, so repeated calls, such as from onPostExecute and then
     * onDestroyActionMode, clear and refresh only once.
     */
    public void quitEditMode() {
        if (mEditableMode) {
            mCheckBoxState.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mEditableMode = false;
        }
    }

    /**
     * Walks every cursor row from before the first, asking the listener for that row's info and
     * adding or removing it as a key, then refreshes the adapter; returns early if the adapter has
     * no cursor.
     */
    private void selectCheckBoxState(int checkState) {
        if (mCheckBoxState != null) {
            mCursor = mAdapter.getCursor();
            if (null == mCursor) {
                Log.e(TAG, "Cursor==null");
                return;
            }

            switch (checkState) {
                case MENU_CHECK_ALL:
                case MENU_UNCHECK_ALL:    
                    mCursor.moveToPosition(-1);
                    while (mCursor.moveToNext()) {
                       BlacklistItemDeleteInfo deleteInfo = mBlacklistActionListener.getBlacklistItemDeleteInfo();
                       if (checkState == MENU_CHECK_ALL) {
                            mCheckBoxState.put(deleteInfo, true);
                       } else {
                            mCheckBoxState.remove(deleteInfo);
                       }
                    }
                    break;
                case CHECK_CHECKED:
                    if (mCheckBoxState.size() == 0) {
                        return;
                    }
                    
                    int removedCount = 0;
                    ArrayList<String> removedKeys = new ArrayList<String>();

                    Iterator<BlacklistItemDeleteInfo> iterator = mCheckBoxState.keySet().iterator();
                    for (; iterator.hasNext();) {
                        boolean exists = false;
                        Object current;
                        try {
                            current = iterator.next();
                        } catch (ConcurrentModificationException e) {
                            iterator = mCheckBoxState.keySet().iterator();
                            continue;
                        }
                        mCursor.moveToPosition(-1);
                        while (mCursor.moveToNext()) {
                            BlacklistItemDeleteInfo deleteInfo = mBlacklistActionListener.getBlacklistItemDeleteInfo();
                            if (current.toString().equals(deleteInfo)) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            removedCount++;
                            removedKeys.add(current.toString());
                        }
                    }

                    if (removedCount > 0) {
                        for (int i = 0; i < removedCount; i++) {
                            mCheckBoxState.remove(removedKeys.get(i));
                        }
                    }
                    break;
              }
            mAdapter.notifyDataSetChanged();     
        }
    }

    /**
     * Sets the subtitle to selected over total rows, for example 3 of 10 gives "3/10" with the
     * unchecked icon, while 10 of 10 shows the checked icon and arms the button to clear all; a
     * missing cursor counts as 0 rows.
     */
    public void updateActionBar() {
        if (mCheckBoxState != null) {
            int selectedCount = mCheckBoxState.size();
            int count = 0;

            mCursor = mAdapter.getCursor();
            if (mCursor != null) {
                mCursor.moveToPosition(-1);
                count = mCursor.getCount();
            } else {
                Log.e(TAG, "Cursor==null");
            }

            if (selectedCount == count) {
                mSelectItem.setIcon(android.R.drawable.checkbox_on_background);
                mDisplaySelectAllIcon = true;
            } else {
                mSelectItem.setIcon(android.R.drawable.checkbox_off_background);
                mDisplaySelectAllIcon = false;
            }
            mActionMode.setSubtitle(selectedCount + "/" + count);
            mBlacklistActionListener.updateOppoOptionMenuBar(selectedCount);
            // With no rows and nothing selected, the list is empty, so the mode is finished, the
            // selection dropped and the owner notified.
            if (isEditMode() && selectedCount == 0 && count == 0) {
                mSelectHelper.finishActionMode();
                quitEditMode();
                mListener.onActionModeDestroy();
            }
        }
    }

    /**
     * Does nothing when no row is selected; the deleting flag is set before execute so the
     * background loop is allowed to start.
     */
    public void deleteOrRecoverRecord(boolean isRecover) {
        mIsRecoverRecord = isRecover;
        boolean hasSelection = false;
        if (!mCheckBoxState.isEmpty())
            hasSelection = true;

        if (hasSelection) {
            deleteCallsLogTask = new DeleteCallsLogTask();
            mCallsLogTaskDeleting = true;
            deleteCallsLogTask.execute();
        }
    }

    /**
     * When nothing is selected yet the tapped box is forced on whatever its state; otherwise it is
     * toggled.
     */
    public void updateItemCheckState(CheckBox cb, int pos) {
        if (null == cb) {
            Log.e(TAG, "Error: view is null");
            return;
        } else {
            if (mCheckBoxState.size() == 0) {
                cb.setChecked(true);
            } else {
                cb.setChecked(!cb.isChecked());
            }

            mCursor = mAdapter.getCursor();
            // The listener is asked for row info only after the cursor is on row pos; if the move
            // fails, the box keeps its new state but the selection map is not changed.
            if (mCursor.moveToPosition(pos)) {
                BlacklistItemDeleteInfo deleteInfo = mBlacklistActionListener.getBlacklistItemDeleteInfo();
                if (cb.isChecked()) {
                    // Adds the key only if absent, so a row already selected is not duplicated.
                    if (!mCheckBoxState.containsKey(deleteInfo)) {
                        mCheckBoxState.put(deleteInfo, true);
                    }
                } else {
                    mCheckBoxState.remove(deleteInfo);
                }
            }
            // Recomputes the counter and select-all icon after every single toggle.
            updateActionBar();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

}
