/*
 * Builds three action-bar navigation tabs, tags each with a TabState value, and keeps mCurrentTab
 * in step with the bar's selected index. A tap reaches MyTabListener.onTabSelected, which reads
 * the tag back and calls setCurrentTab. setCurrentTab updates the state, re-selects the bar only
 * when the indices differ, and notifies the single registered OnTabSelectListener. Tabs are added
 * in enum order because ordinal() is used as the navigation index.
 */
package com.oppo.blacklist.adapter;

import android.app.ActionBar;
import android.app.FragmentTransaction;

import com.oppo.blacklist.R;

/**
* [
* 本类用于管理ActionBar Navigator中tab的显示
* 1.三个tab:呼叫拦截记录、短信拦截记录、拦截设置
* 2.用于获取当前激活的tab
* 3.设置tab切换监听者
* ]
*
*/

public class ActionBarAdapter {
    private static final boolean DEBUG = false;

    private static final String TAG = ActionBarAdapter.class.getSimpleName();
    private OnTabSelectListener mListener;
    /**
     * Opens on the settings tab, whose ordinal is 2.
     */
    private static final TabState DEFAULT_TAB = TabState.BlockSettingFragment;

    private final MyTabListener mTabListener = new MyTabListener();
    private ActionBar mActionBar;
    private TabState mCurrentTab;

    /**
     * One shared instance serves all three tabs, since the selected tab is told apart by its tag
     * and not by listener.
     */
    private class MyTabListener implements ActionBar.TabListener {
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            setCurrentTab((TabState)tab.getTag());
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

    /**
     * The addTab calls must stay in TabState declaration order, or ordinals would point at the
     * wrong tabs.
     */
    public ActionBarAdapter(ActionBar ab) {
        mActionBar = ab;
        //添加三个tab：呼叫拦截记录、短信拦截记录、拦截设置
        addTab(TabState.CallBlockLogFragment, R.string.oppo_block_callslog);
        addTab(TabState.SmsBlockLogFragment, R.string.sms_block_log_label);
        addTab(TabState.BlockSettingFragment, R.string.block_setting);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mCurrentTab = DEFAULT_TAB;  //设置默认显示的tab：拦截设置
        // The onTabSelected callback this may fire finds the tab already equal to mCurrentTab and
        // returns early, so no listener is notified.
        mActionBar.setSelectedNavigationItem(mCurrentTab.ordinal());  //显示定位到第三个tab

    }

    public void setCurrentTab(TabState tab){
        setCurrentTab(tab,true);
    }

    public void setCurrentTab(TabState tab, boolean notifyListener) {
        if (tab == null) {
            throw new NullPointerException();
        }
        // This check also stops recursion, because setSelectedNavigationItem below calls back into
        // onTabSelected and then into this method with the same tab.
        if (tab == mCurrentTab) {
            return;
        }
        mCurrentTab = tab;
        int index = mCurrentTab.ordinal();
        // Skips re-selecting when the call came from the bar's own tap, where the index already
        // matches.
        if ((mActionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) &&
                (index != mActionBar.getSelectedNavigationIndex())) {
            mActionBar.setSelectedNavigationItem(index);
        }
        if (notifyListener && mListener != null) {
            mListener.onSelectedTabChanged();
        }
    }

    public void setTabListener(OnTabSelectListener listener) {
        mListener = listener;
    }

    //添加tab,并设置每个tab的点击事件
    private void addTab(TabState tabState, int description) {
        final ActionBar.Tab tab = mActionBar.newTab();
        tab.setTag(tabState);
        tab.setText(description);
        tab.setTabListener(mTabListener);
        mActionBar.addTab(tab);
    }

    public TabState getCurrentTab() {
        return mCurrentTab;
    }

    public static enum TabState {
        CallBlockLogFragment, SmsBlockLogFragment, BlockSettingFragment;

        /**
         * Reverses ordinal(): 1 gives SmsBlockLogFragment, while 3 or -1 throws
         * IllegalArgumentException.
         */
        public static TabState fromInt(int arrayIndex) {
            if (CallBlockLogFragment.ordinal() == arrayIndex) {
                return CallBlockLogFragment;
            } else if (SmsBlockLogFragment.ordinal() == arrayIndex) {
                return SmsBlockLogFragment;
            } else if (BlockSettingFragment.ordinal() == arrayIndex) {
                return BlockSettingFragment;
            } else {
                throw new IllegalArgumentException("Invalid value: " + arrayIndex);
            }
        }
    }

    /**
     * A listener to get notified when a tab is selected.
     */
    public interface OnTabSelectListener {
        void onSelectedTabChanged();
    }
}
