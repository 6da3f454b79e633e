/*
 * Drives a preference screen for call and SMS blocking: a master blocking switch, an SMS blocking
 * switch, a delay-ring switch, and three entries that open keyword, whitelist and blacklist
 * editors. onCreateView looks up the preferences loaded in onCreate and registers this fragment as
 * their listener, so onCreate must run first. onResume re-reads the stored states and cascades
 * enablement: the SMS switch is usable only while the master switch is on, and the keyword entry
 * only while both are on. updateBlockSetting stores the master state and reapplies that cascade,
 * while setBlockSettingSwitch only changes the shown check.
 */
package com.oppo.blacklist.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oppo.blacklist.BlacklistActivity;
import com.oppo.blacklist.R;
import com.oppo.blacklist.activity.CustomBlackListActivity;
import com.oppo.blacklist.activity.CustomKeywordSettingActivity;
import com.oppo.blacklist.activity.CustomWhiteListActivity;
import com.oppo.blacklist.utils.BlockUtils;
import com.oppo.blacklist.utils.ConfigUtils;
import com.oppo.preference.OppoSwitchPreference;
import com.evrovan.hmt.sdk.manager.HmtSdkManager;

public class BlockSettingFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener,
                                                         Preference.OnPreferenceClickListener{

    private static final String TAG = "BlacklistFragment";
    private OppoSwitchPreference mBlockSettingSwitch;
    private OppoSwitchPreference mSmsBlockSettingSwitch;
    private Preference mCustomKeyword;
    private Preference mCustomSmsWhiteList;
    private Preference mBlackList;
    private OppoSwitchPreference mDelayRingSwitch;
    /**
     * Captured in onCreate and used, alongside getActivity(), in the branch that turns blocking
     * on.
     */
    private Activity mActivity;

    /**
     * Name in Settings.System under which the delay-ring switch stores 1 for on and 0 for off.
     */
    public static final String DELAY_RING_VALUE = "delayring";
    /**
     * These keys must match the keys in the block_setting XML; on a mismatch findPreference
     * returns null and the listener setup in onCreateView fails.
     */
    private static final String BLOCKSETTING_SWITCH_STRING = "blocksetting_switch";
    private static final String SMS_BLOCKSETTING_SWITCH_STRING = "sms_blocksetting_switch";
    private static final String CUSTOM_KEYWORD = "custom_keyword";
    private static final String CUSTOM_WHITELIST = "custom_whitelist";
    private static final String DELAY_RING = "oppo_delay_ring";
    private static final String CUSTOM_BLACKLIST = "custom_blacklist";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.block_setting);
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each switch gets this fragment as change listener and each entry as click listener, so
        // events reach onPreferenceChange and onPreferenceClick, which branch on the key.
        mDelayRingSwitch =(OppoSwitchPreference)
                findPreference(DELAY_RING);
        mDelayRingSwitch.setOnPreferenceChangeListener(this);
        mBlockSettingSwitch = (OppoSwitchPreference) findPreference(BLOCKSETTING_SWITCH_STRING);
        mBlockSettingSwitch.setOnPreferenceChangeListener(this);
        
        mSmsBlockSettingSwitch = (OppoSwitchPreference) findPreference(SMS_BLOCKSETTING_SWITCH_STRING);
        mSmsBlockSettingSwitch.setOnPreferenceChangeListener(this);
        mCustomKeyword = findPreference(CUSTOM_KEYWORD);
        mCustomKeyword.setOnPreferenceClickListener(this);
        mCustomSmsWhiteList = findPreference(CUSTOM_WHITELIST);
        mCustomSmsWhiteList.setOnPreferenceClickListener(this);
        
        mBlackList = findPreference(CUSTOM_BLACKLIST);
        mBlackList.setOnPreferenceClickListener(this);

        // Only the container layout comes from here; the preference hierarchy is the one added in
        // onCreate.
        View v = inflater.inflate(R.layout.preference_list_fragment, container, false);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stored state is reloaded on every resume so changes made elsewhere show up; the SMS
        // state is read under block_setting_switch, the same key onPreferenceChange writes.
        mBlockSettingSwitch.setChecked(BlockUtils.getBlockSetting(getActivity()));
        mBlockSettingSwitch.setEnabled(true);
        mSmsBlockSettingSwitch.setChecked(ConfigUtils.getStatus(getActivity(),
                "block_setting_switch"));
        // Example: master off disables both the SMS switch and the keyword entry whatever the SMS
        // state; master on with SMS off leaves only the keyword entry disabled.
        mSmsBlockSettingSwitch.setEnabled(mBlockSettingSwitch.isChecked());
        mCustomKeyword.setEnabled(mBlockSettingSwitch.isChecked()&&mSmsBlockSettingSwitch.isChecked());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object objValue) {
        boolean result = false;
        // The listener runs before the switch stores its new value, so a checked master switch
        // here means the user is turning blocking off. Returning true lets the switch keep the new
        // value.
        if (BLOCKSETTING_SWITCH_STRING.equals(preference.getKey())) {
            if (mBlockSettingSwitch.isChecked()) {
                updateBlockSetting(false);
            } else {
                // Turning on: while popup_blacklist_dialog is false the host shows a security
                // alert instead, so the host must be a BlacklistActivity or the cast fails.
                if (!BlockUtils.getBlacklistSetting(getActivity(),
                        "popup_blacklist_dialog")) {
                    ((BlacklistActivity) getActivity()).showSecurityAlertDialog();
                } else {
                	// When popup_blacklist_second_dialog is set, the activity is asked to show its
                	// dialog with id 2 instead of enabling right away.
                	if(BlockUtils.getBlacklistSetting(getActivity(), "popup_blacklist_second_dialog")){
                		 getActivity().showDialog(2);
                	}else{
                		  updateBlockSetting(true);
                          // The SDK manager singleton is initialised only if the stored setting
                          // now reads true and it is not yet initialised, so repeated enabling
                          // does not initialise it twice.
                          if(BlockUtils.getBlockSetting(mActivity) && !HmtSdkManager.getInstance().isInit()){
                              HmtSdkManager.getInstance().init(mActivity);
                          }
                	}                
                }
            }
            result=true;
        } else if (SMS_BLOCKSETTING_SWITCH_STRING.equals(preference.getKey())) {
            // isChecked() still holds the state from before this change
            ConfigUtils.updateNotifySwitch(getActivity(),"block_setting_switch",
                    !mSmsBlockSettingSwitch.isChecked());
            mCustomKeyword.setEnabled(mBlockSettingSwitch.isChecked()&&!mSmsBlockSettingSwitch.isChecked());
            result=true;
        } else if (DELAY_RING.equals(preference.getKey())) {
            // objValue carries the switch's new Boolean state, stored as 1 or 0 under
            // DELAY_RING_VALUE.
            boolean checkValue = (Boolean) objValue;
            Settings.System.putInt(getActivity().getContentResolver(), DELAY_RING_VALUE,
                    checkValue ? 1 : 0);
            result=true;
        } else {
            // Unknown keys return false, which rejects the change.
            result=false;
        }
        return result;
    }

    /**
     * Unlike updateBlockSetting, this does not write through BlockUtils or touch the SMS switch
     * and keyword entry.
     */
    public void setBlockSettingSwitch(boolean value) {
        mBlockSettingSwitch.setChecked(value);
    }

    /**
     * Example: value false disables the SMS switch and the keyword entry; value true enables the
     * SMS switch and enables the keyword entry only if SMS blocking is checked.
     */
    public void updateBlockSetting(boolean value) {
        mBlockSettingSwitch.setChecked(value);
        BlockUtils.setBlockSetting(getActivity(), value);
        mSmsBlockSettingSwitch.setEnabled(value);
        mCustomKeyword.setEnabled(value&&mSmsBlockSettingSwitch.isChecked());
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Each entry opens its editor activity; returning false leaves any default click handling
        // to the preference.
        if(CUSTOM_KEYWORD.equals(preference.getKey())){
            Intent intent = new Intent(getActivity(), CustomKeywordSettingActivity.class);
            startActivity(intent);
        }else if(CUSTOM_WHITELIST.equals(preference.getKey())) {
            Intent intent = new Intent(getActivity(), CustomWhiteListActivity.class);
            startActivity(intent);
        }else if(CUSTOM_BLACKLIST.equals(preference.getKey())){
        	Intent intent = new Intent(getActivity(), CustomBlackListActivity.class);
            startActivity(intent);
        }
        return false;
    }

}
