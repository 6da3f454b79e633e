/*
 * Shows the user's custom block keywords in a list and lets them add keywords through a dialog or
 * check and delete them in an edit mode. The list is backed by an in-memory cursor that copies the
 * keyword manager's current list, and every change (add, or leaving edit mode after deletes)
 * builds a new cursor and swaps it into the adapter. The dialog's text is captured into
 * mAddKeyword and committed in onClick. After each data change, refreshShortCutButtonByCurrentItem
 * switches between the list and the empty view and enables or disables the menu items. Edit mode
 * is entered by a long press or the edit menu item; it swaps the option bar to the mark menu, and
 * BlacklistActionModeHandler tracks checks, deletes records and reports the end of the mode back
 * through its listener.
 */
package com.oppo.blacklist.block.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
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
import android.widget.ListView;

import com.oppo.blacklist.BlacklistActivity;
import com.oppo.blacklist.R;
import com.oppo.blacklist.block.adapter.CustomKeywordAdapter;
import com.oppo.blacklist.handler.BlacklistActionModeHandler;
import com.oppo.widget.OppoEditText;
import com.oppo.widget.OppoEmptyBottle;
import com.oppo.widget.OppoMenuItem;
import com.oppo.widget.OppoOptionMenuBar;
import com.evrovan.hmt.sdk.manager.HmtSdkManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the custom block keywords and lets the user add or delete them.
 */
public class CustomKeywordSettingActivity extends Activity implements AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener, DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    private OppoEmptyBottle mEmptyBottle;

    private CustomKeywordAdapter mAdapter;

    private ListView mListview;

    private OppoOptionMenuBar mOptionMenuBar;

    private ActionBar mActionBar;

    private String mAddKeyword;

    /**
     * Column layout of KeywordMatrixCursor: column 0 holds the row's list position and column 1
     * holds the keyword text.
     */
    private String[] TABLE_CURSOR = {

        "_id", // 0
        "key" // 1
    };

    public class KeyWordObserver extends DataSetObserver {
        @Override
        public void onChanged() {
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root view is inflated by hand so the same view can be searched for widgets and also
        // passed to the action mode handler.
        final LayoutInflater inflater = (LayoutInflater)getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.activity_key_word_setting, null);
        setContentView(view);

        // Shows the up affordance; pressing it is handled in onOptionsItemSelected, which returns
        // to BlacklistActivity.
        mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_HOME_AS_UP);
        mActionBar.setTitle(R.string.add_keyword_dialog_title);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // The option bar must exist before the adapter is set up, because
        // refreshShortCutButtonByCurrentItem returns early when mOptionMenuBar is null.
        initOppoOptionMenuBar(view);

        // empty bottle
        mEmptyBottle = (OppoEmptyBottle)view.findViewById(R.id.bottle);
        mEmptyBottle.setMessage(R.string.oppo_empty_history);
        mEmptyBottle.useDeepColorStyle(false);

        // listview
        mListview = (ListView)view.findViewById(R.id.list);
        mListview.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mListview.setOnItemLongClickListener(this);
        mListview.setOnItemClickListener(this);
        mAddKeyword = null;
        // The cursor is a snapshot taken at construction, so later keyword changes only appear
        // after a new cursor replaces it.
        KeywordMatrixCursor cursor = new KeywordMatrixCursor();
        mAdapter = new CustomKeywordAdapter(this, R.layout.custom_keyword, cursor);

        mAdapter.registerDataSetObserver(new KeyWordObserver());

        /** Set listview adapter */
        mListview.setAdapter(mAdapter);
        // Runs after the adapter is attached so getCount reflects the loaded keywords when
        // choosing between the list and the empty view.
        refreshShortCutButtonByCurrentItem();
        if (null != mOptionMenuBar) {
            mAdapter.setOppoOptionMenuBar(mOptionMenuBar);
        }

        /* Add for multi checked delete */
        mBlacklistActionModeHandler = new BlacklistActionModeHandler(this, mAdapter,
                mBlacklistActionModeHandlerListener, view, mAdapter);
        mAdapter.setBlacklistActionModeHandler(mBlacklistActionModeHandler);
    }

    private void initOppoOptionMenuBar(View v) {
        mOptionMenuBar = (OppoOptionMenuBar)(v.findViewById(
                R.id.keyword_view_oppo_option_menu_bar));
        // Loads the normal menu (add and edit); setUpActionMode swaps it for the mark menu, and
        // refreshOppoOptionMeunBar swaps it back.
        mOptionMenuBar.setMenuItems(R.menu.keyword_custom_view_button, 2, false);
        mOptionMenuBar.setOnOptionsItemSelectedListener(new OptionMenuListener());
        mOptionMenuBar.invalidateOptionMenuBar();
    }

    /**
     * Builds the add-keyword dialog with this activity as its button and cancel listener. The
     * caller shows it and then disables the OK button, because the edit text starts empty.
     */
    public Dialog newAddCustomKeywordDialog() {
        final LayoutInflater inflater = (LayoutInflater)getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(
                R.layout.oppo_add_keyword_dialog, null);
        final OppoEditText keywordEditText = (OppoEditText)dialogView.findViewById(R.id.custom_keyword);
        final Dialog dialog = new AlertDialog.Builder(this).setTitle(
                R.string.add_keyword_dialog_title).setIcon(android.R.drawable.ic_dialog_alert)
                .setView(dialogView).setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this).create();
        // Opens the soft keyboard together with the dialog so the user can type immediately.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // ed listener
        keywordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Cleared before each edit and set again in afterTextChanged, so mAddKeyword
                // always holds the field's latest text.
                mAddKeyword = null;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean enbale;
                Button positiveButton = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                // OK is enabled only while the field has text; for example, deleting the last
                // character disables it again.
                if (TextUtils.isEmpty(keywordEditText.getText())) {
                    enbale = false;
                } else {
                    enbale = true;
                }
                positiveButton.setEnabled(enbale);
            }

            @Override
            public void afterTextChanged(Editable s) {
                mAddKeyword = s.toString();
            }

        });
        dialog.setOnCancelListener(this);
        // Touching outside the dialog does not dismiss it, so it closes only through its buttons
        // or a back press.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * In-memory cursor filled once from the keyword manager. Row i holds (i, keyword i), so
     * ["a","b"] becomes rows (0,"a") and (1,"b"). A null or empty list gives zero rows, and
     * refreshShortCutButtonByCurrentItem then shows the empty view.
     */
    private class KeywordMatrixCursor extends MatrixCursor {

        private List<String> mKeywordCollection = new ArrayList<String>();

        public KeywordMatrixCursor() {
            super(TABLE_CURSOR);
            mKeywordCollection = HmtSdkManager.getInstance().getAllKeyWord();
            if (mKeywordCollection != null && mKeywordCollection.isEmpty() == false) {
                for (int i = 0; i < mKeywordCollection.size(); i++) {
                    Object[] row = new Object[TABLE_CURSOR.length];
                    row[0] = i;
                    row[1] = mKeywordCollection.get(i);
                    addRow(row);
                }
            }
        }
    }

    /** item short-click listener. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A short click only toggles the item's check in edit mode and does nothing otherwise.
        if (mBlacklistActionModeHandler.isEditMode()) {
            mBlacklistActionModeHandler.updateItemCheckState(view, position);
        }
    }

    /** item long-click listener. */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The first long press enters edit mode and also checks the pressed item; returning true
        // consumes the event so it is not also treated as a click.
        if (!mBlacklistActionModeHandler.isEditMode()) {
            // enter editor mode of Oppo action mode
            setUpActionMode();
            // Same adapter flag sequence as the edit menu item below, set before enterActionMode.
            mAdapter.setCanInvalidate(false);
            mAdapter.setCanDoAnimation(true);
            mBlacklistActionModeHandler.enterActionMode();
        }
        mBlacklistActionModeHandler.updateItemCheckState(view, position);
        return true;
    }

    private class OptionMenuListener implements OppoOptionMenuBar.OnOptionsItemSelectedListener {

        @Override
        public boolean onOptionsItemSelected(OppoMenuItem item) {
            switch (item.getItemId()) {
                case R.id.add_custom_keyword:
                    Dialog dialog = newAddCustomKeywordDialog();
                    dialog.show();
                    // getButton is read after show(), when the dialog's buttons exist.
                    Button positiveButton = ((AlertDialog)dialog)
                            .getButton(DialogInterface.BUTTON_POSITIVE);
                    positiveButton.setEnabled(false);
                    break;
                case R.id.custom_keyword_edit:
                    if (!mBlacklistActionModeHandler.isEditMode()) {
                        // blacklist item setup action mode bar.
                        setUpActionMode();
                        mAdapter.setCanInvalidate(false);
                        mAdapter.setCanDoAnimation(true);
                        mBlacklistActionModeHandler.enterActionMode();
                    }
                    break;
                // Delete acts only in edit mode, where the handler knows which items are checked.
                case R.id.delete_keyword_mark_view_record:
                    // delete selected items.
                    if (mBlacklistActionModeHandler.isEditMode()) {
                        mBlacklistActionModeHandler.deleteRecord();
                    }
                    break;
                default:
                    break;
            }
            // Returns false for every item, including the ones it handled.
            return false;
        }

    }

    private BlacklistActionModeHandler mBlacklistActionModeHandler = null;

    /**
     * Switches the bar to the mark menu and starts the delete item disabled.
     */
    private void setUpActionMode() {
        mOptionMenuBar.setMenuItems(R.menu.keyword_custom_view_mark_button,
                1, false);
        mOptionMenuBar.setMenuItemEnabled(R.id.delete_keyword_mark_view_record, false);
    }

    private BlacklistActionModeHandler.ActionModeListener mBlacklistActionModeHandlerListener =
            new BlacklistActionModeHandler.ActionModeListener() {

        @Override
        public void onActionModeCreate() {
        }

        // Runs when edit mode ends. It restores the normal menu and reloads the cursor so deleted
        // keywords disappear, then resets the title.
        @Override
        public void onActionModeDestroy() {
            // restore the OppoOptionMenuBar.
            refreshOppoOptionMeunBar();
            mAdapter.setCanDoAnimation(true);
            mAdapter.notifyDataSetChanged();
            mActionBar.setTitle(R.string.add_keyword_dialog_title);
        }

    };

    // recovery initial state: restores the option menu bar and reloads the keywords.
    private void refreshOppoOptionMeunBar() {
        mOptionMenuBar.setMenuItems(R.menu.keyword_custom_view_button,
                2, false);
        mOptionMenuBar.invalidateOptionMenuBar();
        // A new cursor is needed because the old one still holds the rows that existed before the
        // deletes.
        KeywordMatrixCursor cursor = new KeywordMatrixCursor();
        mAdapter.changeCursor(cursor);
        refreshShortCutButtonByCurrentItem();
    }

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

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The negative button also lands here; only the positive button adds the keyword.
        if (DialogInterface.BUTTON_POSITIVE == which) {
            if (mAddKeyword != null && mAddKeyword != "") {
                // The keyword is stored through the manager first, so the cursor rebuilt next
                // already includes it.
                HmtSdkManager.getInstance().addKeyWord(mAddKeyword);
                // update adapter cursor data.
                KeywordMatrixCursor cursor = new KeywordMatrixCursor();
                mAdapter.changeCursor(cursor);
                refreshShortCutButtonByCurrentItem();
            }

        }
        // Cleared after either button so the next dialog does not reuse old text.
        mAddKeyword = null;
    }


    // note: we need refresh the button states after changing the data(add/delete).
    private void refreshShortCutButtonByCurrentItem () {
        if (null == mOptionMenuBar) {
            return;
        }
        // With zero rows, edit is disabled, the list is hidden and the empty view is shown with
        // its animation; otherwise every item is re-enabled and the list is shown.
        if (mAdapter == null || 1 > mAdapter.getCount()) {
           mOptionMenuBar.setMenuItemEnabled(R.id.custom_keyword_edit, false);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // CLEAR_TOP finishes the activities above an existing BlacklistActivity in the
                // task instead of stacking a new copy on top of this screen.
                Intent intent = new Intent(this, BlacklistActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                handle = true;
                break;
            default:
                handle = super.onOptionsItemSelected(item);
                break;
        }
        return handle;
    }
}
