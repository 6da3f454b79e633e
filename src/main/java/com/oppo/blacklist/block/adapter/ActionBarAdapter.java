/*
 * Builds one action bar tab for each TabState in enum order and keeps the chosen tab in
 * mCurrentTab. A tab click reaches MyTabListener, which reads the TabState stored as the tab's tag
 * and calls setCurrentTab. That method keeps the action bar selection in step with mCurrentTab and
 * tells the registered OnTabSelectListener. Tab index and enum ordinal must stay equal, because
 * setCurrentTab selects the tab at the ordinal.
 */
package com.oppo.blacklist.block.adapter;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;

import com.oppo.blacklist.R;

public class ActionBarAdapter {

    private static final String TAG = ActionBarAdapter.class.getSimpleName();

    private static final boolean DEBUG = false;

    private final Context mContext;

    private ActionBar mActionBar;

    private static final TabState DEFAULT_TAB = TabState.BlacklistFragment;

    private final MyTabListener mTabListener = new MyTabListener();

    /** Current tab */
    private TabState mCurrentTab;
    private OnTabSelectListener mListener;

    /**
     * Order matters: the constructor adds the tabs in this order, so each constant's ordinal is
     * also its tab index.
     */
    public enum TabState {
        // 黑名单拦截电话
        CallBlockLogFragment,
        // 短信拦截
        SmsBlockLogFragment,
        // 黑名单
        BlacklistFragment,
        // 设置
        BlockSettingFragment;

        /**
         * Maps an ordinal back to its constant, for example 2 gives BlacklistFragment; any value
         * outside 0 to 3 throws IllegalArgumentException.
         */
        public static TabState fromInt(int value) {
            TabState state;
            if (CallBlockLogFragment.ordinal() == value) {
                state = CallBlockLogFragment;
            } else if (SmsBlockLogFragment.ordinal() == value) {
                state = SmsBlockLogFragment;
            } else if (BlacklistFragment.ordinal() == value) {
                state = BlacklistFragment;
            } else if (BlockSettingFragment.ordinal() == value) {
                state = BlockSettingFragment;
            } else {
                throw new IllegalArgumentException("Invalid value: " + value);
            }
            return state;
        }

    }


    /** Sets the current tab */
    public void setCurrentTab(TabState tabState) {
        // Always notifies the listener; tab clicks arrive through this form.
        setCurrentTab(tabState, true);
    }

    /** Sets the current tab */
    public void setCurrentTab(TabState tabState, boolean notifyListener) {
        if (tabState == null) {
            throw new NullPointerException();
        }

        if (tabState != mCurrentTab) {
            mCurrentTab = tabState;
            final int idx = mCurrentTab.ordinal();
            if (mActionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
                if (idx != mActionBar.getSelectedNavigationIndex()) {
                    mActionBar.setSelectedNavigationItem(idx);
                }
            }
            if (notifyListener && mListener != null) {
                mListener.onSelectedTabChanged();
            }
        }
    }


    /**
     * Only selection matters; unselect and reselect events are ignored.
     */
    private class MyTabListener implements ActionBar.TabListener {

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            setCurrentTab((TabState) tab.getTag());
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

    /**
     * Tabs are added in enum order, so each index equals its ordinal; the default is
     * BlacklistFragment at index 2. No listener can be set yet, so the start-up selection notifies
     * no one.
     */
    public ActionBarAdapter(Context context, ActionBar bar, Intent intent) {
        mContext = context;
        mActionBar = bar;
        addTab(TabState.CallBlockLogFragment, R.string.oppo_block_callslog);
        addTab(TabState.SmsBlockLogFragment, R.string.sms_block_log_label);
        addTab(TabState.BlacklistFragment, R.string.oppo_blacklist);
        addTab(TabState.BlockSettingFragment, R.string.block_setting);

        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        mCurrentTab = DEFAULT_TAB;

        mActionBar.setSelectedNavigationItem(mCurrentTab.ordinal());
    }

    public interface OnTabSelectListener {
        void onSelectedTabChanged();
    }

    public void setTabListener(OnTabSelectListener listener) {
        mListener = listener;
    }

    /**
     * The TabState tag set here is what MyTabListener reads back when the tab is selected.
     */
    private void addTab(TabState tabState, int text) {
        final ActionBar.Tab tab = mActionBar.newTab();
        tab.setTag(tabState);
        tab.setText(text);
        tab.setTabListener(mTabListener);
        mActionBar.addTab(tab);
    }

    public TabState getCurrentTab() {
        return mCurrentTab;
    }
}
