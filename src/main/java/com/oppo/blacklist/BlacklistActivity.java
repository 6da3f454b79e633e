/*
 * Hosts three swipeable tabs, the call block log, the SMS block log and the block settings, and
 * keeps the ViewPager and the action-bar tabs in step. All three fragments are added into the
 * pager container once, and the custom PagerAdapter then only shows and hides them in one batched
 * transaction. Fragment callbacks lock paging during action mode, and drag callbacks pass the
 * finger position to the list view of the target page. The class also builds the block-permission
 * dialogs: each button writes the choice to the settings fragment and stores the prompt flags
 * through BlockUtils, and a reject shows an info dialog.
 */
package com.oppo.blacklist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.oppo.app.OppoSecurityAlertDialog;
import com.oppo.blacklist.adapter.ActionBarAdapter;
import com.oppo.blacklist.adapter.ActionBarAdapter.TabState;
import com.oppo.blacklist.fragment.BlockSettingFragment;
import com.oppo.blacklist.fragment.CallBlockLogFragment;
import com.oppo.blacklist.fragment.SmsBlockLogFragment;
import com.oppo.blacklist.handler.BlacklistActionModeListener;
import com.oppo.blacklist.utils.BlockUtils;
import com.oppo.blacklist.widget.OppoBlacklistViewPager;
import com.oppo.widget.OppoListView;
import com.evrovan.hmt.sdk.manager.HmtSdkManager;

public class BlacklistActivity extends Activity 
        implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    /**
     * The cast in the action-mode listeners needs the tab_pager view in the layout to be an
     * OppoBlacklistViewPager.
     */
    private ViewPager mViewPager;
    private ActionBarAdapter mActionBarAdapter;
    private ViewpagerAdapter mViewPagerAdapter;

    /**
     * Makes sure fragment listeners are attached only once per instance, even though onResume runs
     * many times; onDestroy clears it.
     */
    private boolean mHasInitListeners = false;
    private CallBlockLogFragment mCallBlockLogFragment;
    private SmsBlockLogFragment mSmsBlockLogFragment;
    private BlockSettingFragment mBlockSettingFragment;
    private TabSelectListener mTabSelectListener;
    private CheckBox mNotAskBox = null;
    private LayoutInflater layoutInflater = null;
    private RelativeLayout mNotAskLayout = null;
    private static final int DIALOG_SIZE = 3;
    /**
     * Holds the dialogs made by onCreateDialog, indexed by dialog id (0 to 2), so onClick and
     * onDismiss can tell them apart by identity.
     */
    private Dialog[] mDialogs = new Dialog[DIALOG_SIZE];
    private static final boolean DEBUG = false;
    private static final String TAG = BlacklistActivity.class.getSimpleName();

    /**
     * Static, so it is shared by every instance of the activity; onPageSelected reads it to decide
     * whether to resume the newly selected fragment by hand.
     */
    private static boolean isForeground = false;

    private final TabPagerListener mTabPagerListener = new TabPagerListener();
    private final TabPagerDraggedListener mTabPagerDraggedListener = new TabPagerDraggedListener();

    /**
     * Filled lazily by ensureListView on the first drag event; its indices 0, 1 and 2 hold the
     * call log, SMS log and settings lists, in that order.
     */
    private View[] mListViews = null;

    private static final String TAG_CALL_BLOCK_LOG_FRAGMENT = "CallBlockLogFragment";
    private static final String TAG_SMS_BLOCK_LOG_FRAGMENT = "SmsBlockLogFragment";
    private static final String TAG_BLOCK_SETTING_FRAGMENT = "BlockSettingFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_main_frag);
        // Must run before initView: once the page-change listener is set, setCurrentItem there may
        // fire onPageSelected, which uses mActionBarAdapter.
        initActionBar();
        initView();
        // instantiateItem reads the fragment fields, so they have to be set before the pager fills
        // its pages.
        initFragment();
        // Runs after initView so that a tab requested by the launching intent overrides the
        // default settings tab.
        showNotification();

        // The SDK manager is optional here: any failure to start it is logged and onCreate goes
        // on.
        try{
            HmtSdkManager.getInstance().init(this);
        }catch(Exception ex){
            Log.i(TAG, "HmtSdkManager.init Exception: ", ex);
        }

        showSogouLocalVersion();
    }

    private void showSogouLocalVersion(){
        try{
            Log.i(TAG, "Sogou Local Version : " + HmtSdkManager.getInstance().getLocalNumberVersion());
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    private void showNotification() {
        Intent intent = getIntent();
        String action = intent.getAction();
        // A launch with no action, such as one from the launcher, keeps the default settings tab.
        if (TextUtils.isEmpty(action)) return;
        
        // Both the notification action and the view action for calls land on the call log tab; an
        // unknown action changes nothing.
        if (action.equals("oppo.intent.action.tab_call_notification") 
                || action.equals("oppo.intent.action.blacklist.view_block_call")) {
            mViewPager.setCurrentItem(TabState.CallBlockLogFragment.ordinal(), true);
        } else if (action.equals("oppo.intent.action.tab_sms_notification") 
                || action.equals("oppo.intent.action.blacklist.view_block_sms")) {
            mViewPager.setCurrentItem(TabState.SmsBlockLogFragment.ordinal(), true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!mHasInitListeners) {
            mHasInitListeners = true;
            initListeners();
        }
        // The tab listener and page listener are attached again on each resume, not just once like
        // the fragment listeners.
        mActionBarAdapter.setTabListener(mTabSelectListener);
        if (mViewPager != null) {
            mViewPager.setOnPageChangeListener(mTabPagerListener);
        }
        isForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    public void onDestroy() {
        super.onDestroy();
        mHasInitListeners = false;
    }

    private void initListeners() {
        mSmsBlockLogFragment.setBlacklistActionModeListener(
                new SmsBlockLogViewActionListener());
        mCallBlockLogFragment.setBlacklistActionModeListener(
                new CallBlockLogViewActionListener());
    }

    /**
     * Stops the user from swiping to another tab while the SMS log is in action mode, and allows
     * it again when the menu updates.
     */
    private class SmsBlockLogViewActionListener implements BlacklistActionModeListener {
        @Override
        public void onActionMode() {
            ((OppoBlacklistViewPager) mViewPager).setCanScrolling(false);
        }
        @Override
        public void onMenuUpdate() {
            ((OppoBlacklistViewPager) mViewPager).setCanScrolling(true);
            mSmsBlockLogFragment.refreshOppoOptionMeunBar();
        }
    }

    /**
     * The same paging lock as the SMS listener, but refreshes the call log fragment's option menu
     * bar.
     */
    private class CallBlockLogViewActionListener implements BlacklistActionModeListener {
        @Override
        public void onActionMode() {
            ((OppoBlacklistViewPager) mViewPager).setCanScrolling(false);
        }
        @Override
        public void onMenuUpdate() {
            ((OppoBlacklistViewPager) mViewPager).setCanScrolling(true);
            mCallBlockLogFragment.refreshOppoOptionMeunBar();
        }
    }

    private class TabSelectListener implements ActionBarAdapter.OnTabSelectListener {
        public TabSelectListener() {
        }
        @Override
        public void onSelectedTabChanged() {
            TabState tab = mActionBarAdapter.getCurrentTab();
            int tabIndex = tab.ordinal();
            // Skips the page change when the pager already shows the chosen tab, for example right
            // after onPageSelected has moved the action bar tab.
            if (mViewPager.getCurrentItem() != tabIndex) {
                mViewPager.setCurrentItem(tabIndex, true);
            }
        }
    }

    private void initView() {
        mViewPager = (ViewPager) findViewById(R.id.tab_pager);
        mViewPagerAdapter = new ViewpagerAdapter();
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.setOnPageChangeListener(mTabPagerListener);
        // The settings tab is the default page; showNotification may move to a log tab later in
        // onCreate.
        mViewPager.setCurrentItem(TabState.BlockSettingFragment.ordinal(), true);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mViewPager.setOnPageDraggedListener(mTabPagerDraggedListener);
    }

    private void initActionBar() {
        mActionBarAdapter = new ActionBarAdapter(getActionBar());
        mTabSelectListener = new TabSelectListener();
        mActionBarAdapter.setTabListener(mTabSelectListener);
    }

    /**
     * Each callback gets the destination page index and passes the drag to that page's list view;
     * a null entry is skipped.
     */
    private class TabPagerDraggedListener implements ViewPager.OnPageDraggedListener {
        @Override
        public void onPageDraggedStateChange(int dest, boolean dragToRight) {
            ensureListView();
            OppoListView lv = (OppoListView) mListViews[dest];
            if (lv != null) {
                if(dragToRight){
                    // Direction code 1 is sent when dragging to the right and 2 otherwise;
                    // onPageScrollBack sends 0 when the drag is cancelled.
                    lv.setScrollDirection(1, mViewPager);
                }
                else{
                    lv.setScrollDirection(2, mViewPager);
                }
            }
        }
        @Override
        public void onPageScrollBack(int dest) {
            ensureListView();
            OppoListView lv = (OppoListView) mListViews[dest];
            if (lv != null) {
                lv.setScrollDirection(0, mViewPager);
            }
        }
        @Override
        public void onPageDragged(int dest, float motionY, float offset) {
            ensureListView();
            OppoListView lv = (OppoListView) mListViews[dest];
            if (lv != null) {
                lv.updateHorizontalPosition(motionY, offset);
            }
        }
    }

    private class TabPagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }
        @Override
        public void onPageScrolled(
                int position, float positionOffset, int positionOffsetPixels) {
        }
        @Override
        public void onPageSelected(int position) {
            TabState selectedTab = TabState.fromInt(position);
            // Brings the action bar tab in line with a page the user swiped to.
            mActionBarAdapter.setCurrentTab(selectedTab, false);

            // Resumes the fragment by hand, because its lifecycle does not change when a page is
            // only shown or hidden. It does this only while the activity is in the foreground, so
            // a page change during setup or in the background does not trigger it.
            if(isForeground && null != mViewPagerAdapter 
                    && null != mViewPagerAdapter.getFragment(position)){
                Log.i(TAG, "onPageSelected onResume");
                mViewPagerAdapter.getFragment(position).onResume();
            }
        }
    }

    /**
     * Never adds or removes fragments: instantiateItem shows a fragment and destroyItem hides it.
     * Both calls are batched in one transaction that finishUpdate commits.
     */
    private class ViewpagerAdapter extends PagerAdapter {
        private final FragmentManager mFragmentManager;
        private FragmentTransaction mCurTransaction = null;
        public ViewpagerAdapter() {
            mFragmentManager = getFragmentManager();
        }
        @Override
        public int getCount() {
            // One page per TabState value.
            return TabState.values().length;
        }
        @Override
        public int getItemPosition (Object object) {
            // Known fragments keep their tab position; any other object gets POSITION_NONE, which
            // tells the pager to drop it.
            return (object == mCallBlockLogFragment) ? TabState.CallBlockLogFragment.ordinal()
                    : (object == mSmsBlockLogFragment) ? TabState.SmsBlockLogFragment.ordinal()
                    : (object == mBlockSettingFragment) ? TabState.BlockSettingFragment.ordinal()
                    : PagerAdapter.POSITION_NONE;
        }
        @Override
        public Object instantiateItem(View container, int position) {
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }
            final Fragment f = getFragment(position);
            mCurTransaction.show(f);
            return f;
        }

        private Fragment getFragment(int position) {
            final Fragment f;
            if (TabState.CallBlockLogFragment.ordinal() == position) {
                f = mCallBlockLogFragment;
            } else if (TabState.SmsBlockLogFragment.ordinal() == position) {
                f = mSmsBlockLogFragment;
            } else if (TabState.BlockSettingFragment.ordinal() == position){
                f = mBlockSettingFragment;
            } else {
                // A position outside the three tabs, such as 3, throws instead of returning null.
                throw new IllegalArgumentException("position: " + position);
            }
            return f;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }
            mCurTransaction.hide((Fragment) object);
        }
        @Override
        public void finishUpdate(View container) {
            if (mCurTransaction != null) {
                // State loss is allowed so that a pager update after onSaveInstanceState does not
                // throw. Executing the pending transaction at once applies the show and hide calls
                // before the pager calls isViewFromObject.
                mCurTransaction.commitAllowingStateLoss();
                mCurTransaction = null;
                mFragmentManager.executePendingTransactions();
            }
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works because each fragment's root view was added straight into the pager container
            // by initFragment.
            return ((Fragment) object).getView() == view;
        }
    }

    private void initFragment() {
        mCallBlockLogFragment = new CallBlockLogFragment();
        mSmsBlockLogFragment = new SmsBlockLogFragment();
        mBlockSettingFragment = new BlockSettingFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // All three fragments share the pager as their container, so their views are children of
        // the ViewPager itself.
        fragmentTransaction.add(R.id.tab_pager, mCallBlockLogFragment, TAG_CALL_BLOCK_LOG_FRAGMENT);
        fragmentTransaction.add(R.id.tab_pager, mSmsBlockLogFragment, TAG_SMS_BLOCK_LOG_FRAGMENT);
        fragmentTransaction.add(R.id.tab_pager, mBlockSettingFragment, TAG_BLOCK_SETTING_FRAGMENT);
        fragmentTransaction.commit();
    }

    private void ensureListView() {
        if (mListViews == null) {
            // Cached on the first call and never rebuilt, so each entry holds whatever getListView
            // returned at that moment, which may be null.
            mListViews = new View[3];
            mListViews[0] = mCallBlockLogFragment.getListView();
            mListViews[1] = mSmsBlockLogFragment.getListView();
            mListViews[2] = mBlockSettingFragment.getListView();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is sent to the settings fragment, whatever the request code.
        mBlockSettingFragment.onActivityResult(requestCode, resultCode, data);
    }

    public void showSecurityAlertDialog() {
        OppoSecurityAlertDialog oppoDialog = new OppoSecurityAlertDialog(this,
                R.string.block_settings_title,
                R.string.block_settings_content,
                true,
                true);
        oppoDialog.setOnSelectedListener(new OppoSecurityAlertDialog.OnSelectedListener() {
            @Override
            public void onSelected(DialogInterface dialog, boolean isCheck, int whichButton) {
                // Positive turns blocking on and negative turns it off. Either way, the check box
                // value is stored as popup_blacklist_dialog, and when it is checked the
                // second-dialog flag is set to false for permit or true for reject. This matches
                // the handling for dialog 1 in onClick.
                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    mBlockSettingFragment.updateBlockSetting(true);
                    BlockUtils.setBlacklistSetting(BlacklistActivity.this, "popup_blacklist_dialog", isCheck);
                    if (isCheck) {BlockUtils.setBlacklistSetting(BlacklistActivity.this,
                                "popup_blacklist_second_dialog", false);}
                } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                    mBlockSettingFragment.updateBlockSetting(false);
                    BlockUtils.setBlacklistSetting(BlacklistActivity.this, "popup_blacklist_dialog", isCheck);
                    if (isCheck) {BlockUtils.setBlacklistSetting(BlacklistActivity.this,
                                "popup_blacklist_second_dialog", true);}
                    // After a reject, shows dialog 0, the info dialog with only an OK button.
                    showDialog(0);
                }
            }

        });
        oppoDialog.show();
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Ids: 0 is the info dialog shown after a reject, 1 is the first permission prompt with
        // the check box, and 2 is the second prompt. Any other id gives null and is not stored.
        switch(id) {
        case 0:
            dialog = new AlertDialog.Builder(BlacklistActivity.this)
            .setTitle(R.string.block_settings_title)
            .setMessage(R.string.block_reject_content)
            .setPositiveButton(R.string.ok, this)
            .setOnDismissListener(this)
            .create();
            break;
        case 1:
            // spacing around the dialog content, taken from system theme dimensions
            int viewLeftSpacing = (int) getResources().getDimension(201654282);
            int viewBottomSpacing = (int) getResources().getDimension(201654284);
            // The check box layout is inflated once and reused whenever dialog 1 is created again.
            if (layoutInflater == null 
                    || mNotAskLayout == null 
                    || mNotAskBox == null ) {
                layoutInflater = LayoutInflater.from(BlacklistActivity.this);
                mNotAskLayout = (RelativeLayout) layoutInflater.inflate(
                        R.layout.oppo_blacklist_hint_dialog_content, null, false);
                mNotAskBox = (CheckBox) mNotAskLayout.findViewById(R.id.checkbox);
            }

            dialog = new AlertDialog.Builder(BlacklistActivity.this)
                .setTitle(R.string.block_settings_title)
                .setMessage(R.string.block_settings_content)
                .setPositiveButton(R.string.permit, this)
                .setNegativeButton(R.string.reject, this)
                .setOnDismissListener(this)
                .create();

            // The check box starts checked every time the dialog is built.
            mNotAskBox.setChecked(true);

            ((AlertDialog)dialog).setView(mNotAskLayout, 
                viewLeftSpacing, 0, viewLeftSpacing, viewBottomSpacing);
            break;
        case 2:
            dialog = new AlertDialog.Builder(BlacklistActivity.this)
                .setTitle(R.string.block_settings_second_title)
                .setMessage(R.string.block_settings_second_content)
                .setPositiveButton(R.string.permit, this)
                .setNegativeButton(R.string.reject, this)
                .setOnDismissListener(this)
                .create();
            break;
        default:
            break;
        }
        if (dialog != null) {
            // Keeps the newest instance so the identity checks in onClick and onDismiss match the
            // dialog on screen.
            mDialogs[id] = dialog;
        }
        return dialog;
    }

    /**
     * Any button other than positive counts as a reject, so it also shows dialog 0. Dialog 0 has
     * only a positive button, which matches neither branch, so pressing OK there does nothing.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (dialog == mDialogs[1]) {
                mBlockSettingFragment.updateBlockSetting(true);
                // Reads mNotAskBox, which onCreateDialog sets when it builds dialog 1.
                BlockUtils.setBlacklistSetting(BlacklistActivity.this, "popup_blacklist_dialog", mNotAskBox.isChecked());
                if (mNotAskBox.isChecked()) {BlockUtils.setBlacklistSetting(BlacklistActivity.this,
                                "popup_blacklist_second_dialog", false);}
            } else if (dialog == mDialogs[2]) {
                mBlockSettingFragment.updateBlockSetting(true);
                // Permitting from the second prompt clears its flag, and rejecting there (below)
                // sets it.
                BlockUtils.setBlacklistSetting(BlacklistActivity.this, "popup_blacklist_second_dialog", false);
            }
        } else {
            if (dialog == mDialogs[1]) {
                mBlockSettingFragment.updateBlockSetting(false);
                BlockUtils.setBlacklistSetting(BlacklistActivity.this, "popup_blacklist_dialog", mNotAskBox.isChecked());
                if (mNotAskBox.isChecked()) {BlockUtils.setBlacklistSetting(BlacklistActivity.this,
                                "popup_blacklist_second_dialog", true);}
            } else if (dialog == mDialogs[2]) {
                mBlockSettingFragment.updateBlockSetting(false);
                BlockUtils.setBlacklistSetting(BlacklistActivity.this, "popup_blacklist_second_dialog", true);
            }
            showDialog(0);
        }
    }

    public void onDismiss(DialogInterface dialog) {
        try {
            // Resets the settings fragment to the stored block setting, so closing a prompt
            // without a button leaves the UI matching what is stored. Any exception here is only
            // logged.
            if (dialog == mDialogs[1]) {
                mBlockSettingFragment.updateBlockSetting(BlockUtils.getBlockSetting(BlacklistActivity.this));
            	// Puts the check box back to its default checked state for the next time dialog 1
            	// is shown.
            	mNotAskBox.setChecked(true);
            } else if (dialog == mDialogs[2]) {
                mBlockSettingFragment.updateBlockSetting(BlockUtils.getBlockSetting(BlacklistActivity.this));
            }
        } catch (Exception e) {
            Log.e(TAG, "onDismiss error");
        }
    }
}
