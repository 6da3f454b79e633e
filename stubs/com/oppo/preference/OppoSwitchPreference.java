/*
 * Stand-in for the phone maker's com.oppo.preference.OppoSwitchPreference (framework code that cannot be
 * had): the platform's SwitchPreference does the work.
 */
package com.oppo.preference;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class OppoSwitchPreference extends SwitchPreference {
    public OppoSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
