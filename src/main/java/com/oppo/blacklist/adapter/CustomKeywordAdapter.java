/*
 * Binds a cursor of keyword rows to list items, each with a checkbox for multi-select deletion.
 * Column 0 is the id and column 1 the keyword text. Each keyword keeps one
 * BlacklistItemDeleteInfo, cached by its text and refreshed on every bind or lookup. The checked
 * set comes from outside through setCheckBoxState. Edit mode is read from the action-mode handler,
 * which must be set before the first bind, and decides whether checkboxes show, with a slide
 * animation when mCanDoAnimation is on. Deletion goes to the SDK manager singleton by keyword
 * text.
 */
package com.oppo.blacklist.adapter;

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

public class CustomKeywordAdapter extends ResourceCursorAdapter  implements BlacklistActionListener,ViewTreeObserver.OnPreDrawListener{
    private final static int KEYWORD_ID = 0;
    private final static int KEYWORD_KEY = 1;

    boolean mCanInvalidate = true;
    private OppoOptionMenuBar mOptionMenuBar;
    protected boolean mCanDoAnimation = false;
    private BlacklistActionModeHandler mBlacklistActionModeHandler = null;
    private OppoAnimationHelper mAnimationIn = null;
    private OppoAnimationHelper mAnimationOut = null;
    /**
     * Keys present here mean checked; the Boolean values are never read.
     */
    private HashMap<BlacklistItemDeleteInfo, Boolean> mCheckBoxState = new HashMap<BlacklistItemDeleteInfo, Boolean>();
    public ViewTreeObserver.OnPreDrawListener mPreDrawListener = null;
    /**
     * Keyword text to its delete info, so rebinding the same keyword returns the same object and
     * the checked-state key stays stable.
     */
    private HashMap<String, BlacklistItemDeleteInfo> mBlacklistItemDeleteInfo = new HashMap<String, BlacklistItemDeleteInfo>();

    static final class KeywordItemViews {
        TextView keywordView;
        CheckBox checkBox;
    }

    /**
     * The layout argument is not used; rows always inflate custom_keyword.
     */
    public CustomKeywordAdapter(Context context, int layout, Cursor c) {
        super(context, R.layout.custom_keyword, c);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Holder caches the two child views so bindView avoids findViewById on each rebind.
        final View view = super.newView(context, cursor, parent);
        final KeywordItemViews views = new KeywordItemViews();
        views.keywordView = (TextView) view.findViewById(R.id.custom_keyword);
        views.checkBox = (CheckBox) view.findViewById(R.id.custom_keyword_delete_checkbox);
        view.setTag(views);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final String contactId = cursor.getString(KEYWORD_ID);
        final String keyword = cursor.getString(KEYWORD_KEY);

        final KeywordItemViews views = (KeywordItemViews) view.getTag();
        views.keywordView.setText(keyword);
        BlacklistItemDeleteInfo info;
        // Reusing the cached object matters because mCheckBoxState is looked up with this instance
        // as key.
        if (mBlacklistItemDeleteInfo.get(keyword) == null) {
            info = new BlacklistItemDeleteInfo();
            mBlacklistItemDeleteInfo.put(keyword, info);
        } else {
            info = mBlacklistItemDeleteInfo.get(keyword);
        }
        // Id and text are reassigned on each bind, since recycled rows and requeried cursors can
        // bring new values.
        info.contactId = contactId;
        info.number = keyword;
        // The animations run only when visibility actually changes, so scrolling over rows already
        // in the target state does not replay them.
        if (mBlacklistActionModeHandler.isEditMode()) {
            if (mCanDoAnimation) {
                if (views.checkBox.getVisibility() != View.VISIBLE) {
                    mAnimationIn = OppoMultiSelectHelper.makeRightIn(
                            context, null, 0);
                    mAnimationIn.start(false, null, views.checkBox);
                    views.checkBox.setVisibility(View.VISIBLE);
                }
            } else {
                views.checkBox.setVisibility(View.VISIBLE);
            }
        } else {
            if (mCanDoAnimation) {
                if (views.checkBox.getVisibility() == View.VISIBLE) {
                    mAnimationOut = OppoMultiSelectHelper
                            .makeRightOut(context, null,
                                    View.GONE);
                    mAnimationOut.start(false, null,
                            views.checkBox);
                    views.checkBox.setVisibility(View.GONE);
                }
            } else {
                views.checkBox.setVisibility(View.GONE);
            }
        }
        // Set both ways, because a recycled view may still carry the checked state of another row.
        if (mCheckBoxState.containsKey(info)) {
            views.checkBox.setChecked(true);
        } else {
            views.checkBox.setChecked(false);
        }
    }

    @Override
    public void setCheckBoxState(HashMap<BlacklistItemDeleteInfo, Boolean> hash) {
        mCheckBoxState = hash;
    }

    @Override
    public void updateOppoOptionMenuBar(int visibleCount) {
        // Delete is enabled only when something is selected: visibleCount 0 disables it, 3 enables
        // it.
        mOptionMenuBar.setMenuItemEnabled(R.id.delete,
                visibleCount != 0);
        // Callers can turn off invalidation to batch several updates into one redraw.
        if (mCanInvalidate) {
            mOptionMenuBar.invalidateOptionMenuBar();
        }
    }

    @Override
    public void startQuery() {
    }

    @Override
    public BlacklistItemDeleteInfo getBlacklistItemDeleteInfo() {
        // Reads the cursor's current position, so the caller must move the cursor to the wanted
        // row first.
        final String contactId = getCursor().getString(KEYWORD_ID);
        final String keyword = getCursor().getString(KEYWORD_KEY);
        BlacklistItemDeleteInfo info;

        if (mBlacklistItemDeleteInfo.get(keyword) == null) {
            info = new BlacklistItemDeleteInfo();
        } else {
            info = mBlacklistItemDeleteInfo.get(keyword);
        }
        info.contactId = contactId;
        info.number = keyword;
        mBlacklistItemDeleteInfo.put(keyword, info);
        return info;
    }

    @Override
    public int delete(BlacklistItemDeleteInfo blacklistItemdeleteInfo) {
    	// Deletes by keyword text through the SDK and returns 0 whatever the outcome.
    	final String num = blacklistItemdeleteInfo.number;
    	HmtSdkManager.getInstance().deleteKeyWord(num);
        return 0;
    }

    @Override
    public void recoverRecord(BlacklistItemDeleteInfo info) {
        // not support recover
    }

    @Override
    public void setCanInvalidate(boolean canInvalidate) {
        mCanInvalidate = canInvalidate;
    }

    public void setCanDoAnimation(boolean canDoAnimation) {
        mCanDoAnimation = canDoAnimation;
    }

    @Override
    public boolean onPreDraw() {
        return true;
    }

    public void setOppoOptionMenuBar(OppoOptionMenuBar oppoOptionMenuBar) {
        mOptionMenuBar = oppoOptionMenuBar;
    }

    public void setBlacklistActionModeHandler(BlacklistActionModeHandler blacklistActionModeHandler) {
        mBlacklistActionModeHandler = blacklistActionModeHandler;
    }
}
