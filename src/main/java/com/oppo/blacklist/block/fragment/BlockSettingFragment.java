/*
 * Shows the block settings screen from R.xml.block_setting: a switch plus a custom keyword entry.
 * The switch's checked state is loaded from, and written back to, the "block_setting_switch"
 * config that SmartMsgDetector reads. The keyword entry is enabled only while the switch is on.
 * Tapping it opens CustomKeywordSettingActivity.
 */
package com.oppo.blacklist.block.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oppo.blacklist.R;
import com.oppo.blacklist.block.activity.CustomKeywordSettingActivity;
import com.oppo.blacklist.config.ConfigUtils;
import com.oppo.preference.OppoSwitchPreference;

public class BlockSettingFragment extends PreferenceFragment implements
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    private static final String TAG = "BlacklistFragment";
    private static final boolean DEBUG = false;

    private static final String BLOCKSETTING_SWITCH_STRING = "blocksetting_switch";
    private static final String CUSTOM_KEYWORD = "custom_keyword";

    private OppoSwitchPreference mBlockSettingSwitch;
    private Preference mCustomKeyword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.block_setting);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // findPreference only works because onCreate has already added the preferences from the
        // resource; both lookups assume those keys exist in the XML.
        mBlockSettingSwitch = (OppoSwitchPreference) findPreference(BLOCKSETTING_SWITCH_STRING);

        mBlockSettingSwitch.setOnPreferenceChangeListener(this);

        mCustomKeyword = findPreference(CUSTOM_KEYWORD);

        mCustomKeyword.setOnPreferenceClickListener(this);

        // The switch starts from the stored config rather than the preference's own saved state,
        // and the keyword entry's enabled state follows it.
        boolean blockSettingSwitchOpen = ConfigUtils.getStatus(getActivity(),
                "block_setting_switch");
        mBlockSettingSwitch.setChecked(blockSettingSwitchOpen);
        mBlockSettingSwitch.setEnabled(true);
        mCustomKeyword.setEnabled(mBlockSettingSwitch.isChecked());
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (DEBUG)
            Log.d(TAG, "onCreateView(),---------");
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final String key = preference.getKey();
        boolean result = true;
        if (BLOCKSETTING_SWITCH_STRING.equals(key)) {
            // The change listener runs before the switch updates its own state, so isChecked()
            // still holds the old value and its negation is the new one. For example, a switch
            // shown off stores true and enables the keyword entry. newValue is not used.
            ConfigUtils.updateNotifySwitch(getActivity(), "block_setting_switch",
                    !mBlockSettingSwitch.isChecked());
            mCustomKeyword.setEnabled(!mBlockSettingSwitch.isChecked());
        } else {
            // Returning false rejects changes to any other preference.
            result = false;
        }

        return result;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        final String key = preference.getKey();
        if (CUSTOM_KEYWORD.equals(key)) {
            Intent intent = new Intent(getActivity(), CustomKeywordSettingActivity.class);
            startActivity(intent);
        }
        // Returns false even after starting the activity, so the click is not reported as handled.
        return false;
    }
}
