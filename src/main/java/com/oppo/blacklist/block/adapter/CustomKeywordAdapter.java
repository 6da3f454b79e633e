/*
 * Lists keyword rows from a cursor, with the id in column 0 and the keyword in column 1, each with
 * a checkbox for multi-select deletion, and implements BlacklistActionListener so a
 * BlacklistActionModeHandler can drive edit mode. bindView and getBlacklistItemDeleteInfo share
 * mBlacklistItemDeleteInfo, which keeps one delete info per keyword, so the handler sees the same
 * object for a keyword each time. The handler's checked map, given through setCheckBoxState, is
 * keyed by those objects and decides each checkbox. The handler must be set before rows are bound,
 * and the menu bar before the menu bar is updated. Deleting passes the keyword to HmtSdkManager.
 */
package com.oppo.blacklist.block.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.oppo.blacklist.R;
import com.oppo.blacklist.handler.BlacklistActionListener;
import com.oppo.blacklist.handler.BlacklistActionModeHandler;
import com.oppo.blacklist.handler.BlacklistItemDeleteInfo;
import com.oppo.util.OppoAnimationHelper;
import com.oppo.util.OppoMultiSelectHelper;
import com.oppo.widget.OppoOptionMenuBar;
import com.evrovan.hmt.sdk.manager.HmtSdkManager;

import java.util.HashMap;

public class CustomKeywordAdapter extends ResourceCursorAdapter implements BlacklistActionListener,
         ViewTreeObserver.OnPreDrawListener, Runnable  {
    /**
     * Cursor column positions read by bindView and getBlacklistItemDeleteInfo.
     */
    private final static int KEYWORD_ID = 0;
    private final static int KEYWORD_KEY = 1;
    /**
     * When false, the menu bar update still enables or disables the delete item but does not
     * redraw the bar.
     */
    boolean mCanInvalidate = true;
    /**
     * When true, bindView animates the checkbox, but only on rows whose visibility actually
     * changes.
     */
    protected boolean mCanDoAnimation = false;
    private BlacklistActionModeHandler mBlacklistActionModeHandler = null;
    private OppoAnimationHelper mAnimationIn = null;
    private OppoAnimationHelper mAnimationOut = null;
    /**
     * Replaced as a whole by setCheckBoxState, so from then on the adapter reads the handler's own
     * map object.
     */
    private HashMap<BlacklistItemDeleteInfo, Boolean> mCheckBoxState = new HashMap<BlacklistItemDeleteInfo, Boolean>();
    private OppoOptionMenuBar mOptionMenuBar;
    public ViewTreeObserver.OnPreDrawListener mPreDrawListener;
    /**
     * One entry per keyword; duplicate keywords in the cursor share an entry, and the id of the
     * row bound last is kept.
     */
    private HashMap<String, BlacklistItemDeleteInfo> mBlacklistItemDeleteInfo;
    private Context mContext;

    public void setBlacklistActionModeHandler(BlacklistActionModeHandler Handler) {
        mBlacklistActionModeHandler = Handler;
    }

    static final class KeywordItemViews {

        TextView keywordView;
        CheckBox checkBox;

    }

    public CustomKeywordAdapter(Context context, int mCustomKeywordView, Cursor cursor) {
        super(context, R.layout.custom_keyword, cursor);

        mContext = context;
        mPreDrawListener = null;
        mBlacklistItemDeleteInfo =
                new HashMap<String, BlacklistItemDeleteInfo>();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = super.newView(context, cursor, parent);

        final KeywordItemViews views = new KeywordItemViews();

        views.keywordView = (TextView) view.findViewById(R.id.custom_keyword);
        views.checkBox = (CheckBox) view.findViewById(R.id.custom_keyword_delete_checkbox);

        view.setTag(views);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        String contactId = cursor.getString(KEYWORD_ID);
        String keyword = cursor.getString(KEYWORD_KEY);


        final KeywordItemViews views = (KeywordItemViews) view.getTag();

        views.keywordView.setText(keyword);

        // Gets or creates this keyword's delete info and refreshes its id and number from the
        // current row.
        BlacklistItemDeleteInfo info = mBlacklistItemDeleteInfo.get(keyword);
        if (info == null) {
            info = new BlacklistItemDeleteInfo();
            mBlacklistItemDeleteInfo.put(keyword, info);
        }
        info.contactId = contactId;
        info.number = keyword;

        // update checkbox display state as mCanDoAnimation
        if (mBlacklistActionModeHandler.isEditMode()) {
            if (mCanDoAnimation) {
                if (views.checkBox.getVisibility() != View.VISIBLE) {
                    mAnimationIn = OppoMultiSelectHelper.makeRightIn(context, null, 0);
                    mAnimationIn.start(false, null, views.checkBox);
                    views.checkBox.setVisibility(View.VISIBLE);
                }
            } else {
                views.checkBox.setVisibility(View.VISIBLE);
            }

        } else {
            if (mCanDoAnimation) {
                if (views.checkBox.getVisibility() == View.VISIBLE) {
                    mAnimationOut = OppoMultiSelectHelper.makeRightOut(context, null, View.GONE);
                    mAnimationOut.start(false, null, views.checkBox);
                    views.checkBox.setVisibility(View.GONE);
                }
            } else {
                views.checkBox.setVisibility(View.GONE);
            }

        }

        // update check button as the record info checked status.
        if (mCheckBoxState.containsKey(info)) {
            views.checkBox.setChecked(true);
        } else {
            views.checkBox.setChecked(false);
        }

    }

    @Override
    public void startQuery() {
        //do nothing
    }

    @Override
    public void setCheckBoxState(HashMap<BlacklistItemDeleteInfo, Boolean> hash) {
        mCheckBoxState = hash;
    }

    /**
     * A count of zero disables the delete item and any other count enables it, for example 3
     * enables it.
     */
    @Override
    public void updateOppoOptionMenuBar(int number) {
        if (number == 0) {
            mOptionMenuBar.setMenuItemEnabled(R.id.delete_keyword_mark_view_record, false);
        } else {
            mOptionMenuBar.setMenuItemEnabled(R.id.delete_keyword_mark_view_record, true);
        }
        if (mCanInvalidate) {
            mOptionMenuBar.invalidateOptionMenuBar();
        }
    }

    @Override
    public int getTitleId() {
        return R.string.oppo_select_keyword;
    }

    @Override
    public int getMenuBarId() {
        return R.id.keyword_view_oppo_option_menu_bar;
    }

    /**
     * Reads the cursor's current row, so the caller must first move the cursor to the wanted
     * position; it returns the same cached object that bindView uses for that keyword.
     */
    @Override
    public BlacklistItemDeleteInfo getBlacklistItemDeleteInfo() {
        String contactId = getCursor().getString(KEYWORD_ID);
        String keyword = getCursor().getString(KEYWORD_KEY);
        BlacklistItemDeleteInfo info = mBlacklistItemDeleteInfo.get(keyword);
        if (info == null) {
            info = new BlacklistItemDeleteInfo();
        }
        info.contactId = contactId;
        info.number = keyword;
        mBlacklistItemDeleteInfo.put(keyword, info);
        return info;
    }

    @Override
    public CheckBox findViewById(View view) {
        CheckBox cb = (CheckBox) view.findViewById(R.id.custom_keyword_delete_checkbox);
        return cb;
    }

    @Override
    public int delete(BlacklistItemDeleteInfo info) {
        String keyword = info.number;
        HmtSdkManager.getInstance().deleteKeyWord(keyword);
        return 0;
    }

    @Override
    public void setCanInvalidate(boolean canInvalidate) {
        mCanInvalidate = canInvalidate;
    }

    public void setCanDoAnimation(boolean canDoAnimation) {
        mCanDoAnimation = canDoAnimation;
    }

    /**
     * Returning true lets every draw pass go ahead.
     */
    @Override
    public boolean onPreDraw() {
        return true;
    }

    public void setOppoOptionMenuBar(OppoOptionMenuBar menuBar) {
        mOptionMenuBar = menuBar;
    }

    @Override
    public void run() {
    }

}
