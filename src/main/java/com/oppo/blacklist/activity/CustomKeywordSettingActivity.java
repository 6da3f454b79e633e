/*
 * Shows the custom keywords kept by the SDK manager singleton and lets the user add new ones or
 * select and delete existing ones. Each change rebuilds a KeywordMatrixCursor snapshot from the
 * manager and swaps it into the adapter, then refreshShortCutButtonByCurrentItem toggles between
 * the list and the empty-state view. The option bar at the bottom shows the normal menu (add,
 * edit) until a long press or the edit item starts the action-mode handler, which then runs a
 * delete menu. It restores the normal menu through the listener's destroy callback. The add
 * dialog's text watcher keeps the typed text in mAddKeyword, and the dialog's OK handler reads it,
 * rejects duplicates and stores it.
 */
package com.oppo.blacklist.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.oppo.blacklist.BlacklistActivity;
import com.oppo.blacklist.R;
import com.oppo.blacklist.adapter.CustomKeywordAdapter;
import com.oppo.blacklist.handler.BlacklistActionModeHandler;
import com.oppo.widget.OppoEditText;
import com.oppo.widget.OppoEmptyBottle;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;
import com.evrovan.hmt.sdk.manager.HmtSdkManager;

import java.util.List;

public class CustomKeywordSettingActivity extends Activity
        implements
            AdapterView.OnItemLongClickListener,
            AdapterView.OnItemClickListener,
            DialogInterface.OnClickListener {

    private CustomKeywordAdapter mAdapter;
    private ListView mListview;
    private OppoOptionMenuBar mOptionMenuBar;

    private OppoEmptyBottle mEmptyBottle;
    /**
     * Holds the add dialog's current text after each edit, or null when nothing has been typed or
     * the dialog has just been handled.
     */
    private String mAddKeyword;
    private ActionBar mActionBar;
    /**
     * Column layout of every KeywordMatrixCursor: the row index as "_id", then the keyword text.
     */
    private String[] TABLE_CURSOR = {
            "_id", "key"
    };
    private BlacklistActionModeHandler mBlacklistActionModeHandler = null;
    /**
     * Called by the action-mode handler. Leaving edit mode must rebuild the normal menu and
     * re-read the keywords so that rows deleted in edit mode disappear from the list.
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
            // Edit mode replaces the title with the selection prompt, so the screen title is set
            // back here.
            mActionBar.setTitle(R.string.add_keyword_dialog_title);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.activity_list_view, null);
        setContentView(view);
        mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_HOME_AS_UP);
        mActionBar.setTitle(R.string.add_keyword_dialog_title);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        // The option bar must exist before the adapter and action-mode handler are built below,
        // because both are given mOptionMenuBar.
        initOppoOptionMenuBar(view);
        mEmptyBottle = (OppoEmptyBottle) view.findViewById(R.id.bottle);
        mEmptyBottle.setMessage(R.string.oppo_empty_history);
        mEmptyBottle.useDeepColorStyle(false);
        // mListview must be assigned before refreshShortCutButtonByCurrentItem runs, since that
        // method changes the list's visibility.
        mListview = (ListView) view.findViewById(R.id.list);
        mListview.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mListview.setOnItemLongClickListener(CustomKeywordSettingActivity.this);
        mListview.setOnItemClickListener(CustomKeywordSettingActivity.this);
        mAddKeyword = null;
        KeywordMatrixCursor cursor = new KeywordMatrixCursor();
        mAdapter = new CustomKeywordAdapter(CustomKeywordSettingActivity.this,
                R.layout.custom_keyword, cursor);
        mListview.setAdapter(mAdapter);
        // Sets the first state from the initial cursor: with no keywords the edit item is disabled
        // and the empty bottle is shown.
        refreshShortCutButtonByCurrentItem();
        if (mOptionMenuBar != null) {
            mAdapter.setOppoOptionMenuBar(mOptionMenuBar);
        }
        mBlacklistActionModeHandler = new BlacklistActionModeHandler(
                CustomKeywordSettingActivity.this, mAdapter,
                mBlacklistActionModeHandlerListener, mOptionMenuBar, mAdapter);
         mAdapter.setBlacklistActionModeHandler(mBlacklistActionModeHandler);
    }

    private void initOppoOptionMenuBar(final View view) {
        mOptionMenuBar = ((OppoOptionMenuBar) view.findViewById(R.id.list_view_oppo_option_menu_bar));
        mOptionMenuBar.setMenuItems(R.menu.oppo_list_view_menu,
                2, false);
        mOptionMenuBar.setMenuItemTitle(R.id.add_list,
                getString(R.string.oppo_add_customkeyword));
        mOptionMenuBar.setOnOptionsItemSelectedListener(new OptionMenuListener());
        mOptionMenuBar.invalidateOptionMenuBar();
    }

    /**
     * Builds a fresh dialog each time it is called. The activity itself handles both buttons
     * through onClick, and the text watcher keeps mAddKeyword in step with the field.
     */
    public Dialog newAddCustomKeywordDialog() {
        View setNameView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.oppo_add_keyword_dialog, null);
        final OppoEditText nameEditText = (OppoEditText) setNameView
                .findViewById(R.id.custom_keyword);
        final Dialog nameDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.add_keyword_dialog_title)
                .setIcon(android.R.drawable.ic_dialog_alert).setView(setNameView)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this).create();
        // Keeps the soft keyboard open while the dialog is shown so the user can type the keyword
        // at once.
        nameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        nameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Clears the stored text before each edit, so afterTextChanged's value is the only
                // one left once the edit finishes.
                mAddKeyword = null;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Button positiveButton = ((AlertDialog) nameDialog)
                        .getButton(DialogInterface.BUTTON_POSITIVE);
                // OK is enabled only while the field holds text. For example, deleting the last
                // character disables it again.
                positiveButton.setEnabled(!TextUtils.isEmpty(nameEditText.getText()));

            }

            @Override
            public void afterTextChanged(Editable s) {
                mAddKeyword = s.toString();
            }
        });
        // Only the two buttons can close the dialog, so a tap outside cannot leave it
        // half-handled.
        nameDialog.setCanceledOnTouchOutside(false);
        return nameDialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mBlacklistActionModeHandler.isEditMode()) {
            mBlacklistActionModeHandler.updateItemCheckState(
                    (CheckBox) view
                    .findViewById(R.id.custom_keyword_delete_checkbox), position);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        if (!mBlacklistActionModeHandler.isEditMode()) {
             setUpActionMode();
             // Invalidation is blocked and animation enabled before enterActionMode, the same
             // order the edit menu item uses.
             mAdapter.setCanInvalidate(false);
             mAdapter.setCanDoAnimation(true);
             mBlacklistActionModeHandler.enterActionMode(R.string.oppo_select_keyword);
        }
         mBlacklistActionModeHandler.updateItemCheckState(
                (CheckBox) view
                .findViewById(R.id.custom_keyword_delete_checkbox), position);
        return true;
    }

    /**
     * Switches the bar to the mark menu. Delete starts disabled because no row is checked yet.
     */
    private void setUpActionMode() {
        mOptionMenuBar.setMenuItems(R.menu.oppo_list_view_mark_menu, 1, false);
        mOptionMenuBar.setMenuItemEnabled(R.id.delete, false);
    }
    /**
     * Undoes setUpActionMode and reloads the keywords from the manager, so the list and menu match
     * the stored data after deletions.
     */
    private void refreshOppoOptionMeunBar() {
        mOptionMenuBar.setMenuItems(R.menu.oppo_list_view_menu,
                2, false);
        mOptionMenuBar.setMenuItemTitle(R.id.add_list,
                getString(R.string.oppo_add_customkeyword));
        mOptionMenuBar.invalidateOptionMenuBar();
        KeywordMatrixCursor cursor = new KeywordMatrixCursor();
        mAdapter.changeCursor(cursor);
        refreshShortCutButtonByCurrentItem();
    }

    /**
     * The lifecycle overrides below only call through to the platform and hold no state of their
     * own.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Routes taps on the bottom option bar, and always returns false whichever item was chosen.
     */
    private class OptionMenuListener implements OppoOptionMenuBar.OnOptionsItemSelectedListener {

        @Override
        public boolean onOptionsItemSelected(final OppoMenuItem item) {
            if (item != null) {
                switch (item.getItemId()) {
                    case R.id.edit :
                        // Repeated taps while already in edit mode are ignored, so the mark menu
                        // is not rebuilt.
                        if (!mBlacklistActionModeHandler.isEditMode()) {
                            setUpActionMode();
                            mAdapter.setCanInvalidate(false);
                            mAdapter.setCanDoAnimation(true);
                            mBlacklistActionModeHandler.enterActionMode(R.string.oppo_select_keyword);
                        }
                        break;
                    case R.id.delete :
                        if (mBlacklistActionModeHandler.isEditMode()) {
                            // Passes false to the handler's delete call, which acts on the rows
                            // checked in edit mode.
                            mBlacklistActionModeHandler.deleteOrRecoverRecord(false);
                        }
                        break;
                    case R.id.add_list :
                        Dialog dialog = newAddCustomKeywordDialog();
                        dialog.show();
                        // AlertDialog creates its buttons only when shown, so OK can be disabled
                        // only after show(). It starts disabled because the field is empty.
                        Button positiveButton = ((AlertDialog) dialog)
                                .getButton(DialogInterface.BUTTON_POSITIVE);
                        positiveButton.setEnabled(false);
                        break;
                    default :
                        break;

                }
            }
            return false;
        }

    }

    /**
     * Shared handler for both buttons of every add dialog. Only OK with non-empty text changes
     * data. Every path that reaches the end, including cancel, clears mAddKeyword.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            String keyword = mAddKeyword;
            if (keyword == null || keyword.equals("")) {
                mAddKeyword = null;
                return;
            }
            // Duplicate check is an exact, case-sensitive String.equals against each stored
            // keyword. For example, "Spam" and "spam" count as different keywords.
            List<String> keywords = HmtSdkManager.getInstance().getAllKeyWord();
            if (!((null == keywords) || (keywords.isEmpty()))) {
                for (int i = 0; i < keywords.size(); i++) {
                    if (keyword.equals(keywords.get(i))) {
                        Toast.makeText(CustomKeywordSettingActivity.this,
                                R.string.oppo_has_keyword_toast,
                                android.widget.Toast.LENGTH_SHORT).show();
                        // A duplicate shows a toast and returns before the manager or cursor is
                        // touched.
                        return;
                    }
                }
            }
            HmtSdkManager.getInstance().addKeyWord(keyword);
            // Uses a new snapshot cursor because the old one does not see the keyword just added.
            KeywordMatrixCursor cursor = new KeywordMatrixCursor();
            mAdapter.changeCursor(cursor);
            refreshShortCutButtonByCurrentItem();
        }
        mAddKeyword = null;
    }
    /**
     * Works from the adapter's current row count. With zero rows it disables edit, hides the list
     * and starts the empty-bottle animation. Otherwise it enables every menu item and shows the
     * list.
     */
    private void refreshShortCutButtonByCurrentItem() {
        if (mOptionMenuBar != null) {
            if (mAdapter == null || mAdapter.getCount() < 1) {
                mOptionMenuBar.setMenuItemEnabled(R.id.edit, false);
                mOptionMenuBar.invalidateOptionMenuBar();
                mListview.setVisibility(View.INVISIBLE);
                mEmptyBottle.setVisibility(View.VISIBLE);
               mEmptyBottle.startAnim();
            } else {
                mOptionMenuBar.setAllMenuItemsEnabled(true);
                mOptionMenuBar.invalidateOptionMenuBar();
                mListview.setVisibility(View.VISIBLE);
                mEmptyBottle.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A fixed snapshot of the manager's keywords, taken when the cursor is built. Later changes
     * appear only after a new cursor is swapped in.
     */
    private class KeywordMatrixCursor extends MatrixCursor {

        private List<String> mKeywordCollection;

        public KeywordMatrixCursor() {
            super(TABLE_CURSOR);
            mKeywordCollection = HmtSdkManager.getInstance().getAllKeyWord();
            // A null or empty list from the manager gives a cursor with no rows, which makes the
            // screen show the empty state.
            if (mKeywordCollection == null || mKeywordCollection.isEmpty()) {
                return;
            }
            for (int i = 0; i < mKeywordCollection.size(); i++) {
                Object[] row = new Object[TABLE_CURSOR.length];
                // The id is the list position, not a stored key. For example, the keywords [a, b,
                // c] become rows (0,a), (1,b), (2,c), and ids move whenever the list changes.
                row[0] = i;
                row[1] = mKeywordCollection.get(i);
                addRow(row);
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return false;
        }
        switch (item.getItemId()) {
            case android.R.id.home :
                Intent mainIntent = new Intent(this,
                        BlacklistActivity.class);
                // CLEAR_TOP goes back to an existing main blacklist screen in the task and closes
                // the activities above it, instead of stacking a second copy.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(mainIntent);
                return true;
            default :
                return super.onOptionsItemSelected(item);
        }
    }
}
