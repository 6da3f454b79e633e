/*
 * Stand-in for the phone maker's com.oppo.widget.OppoEditText (framework code that cannot be had):
 * the platform's EditText does the work.
 */
package com.oppo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class OppoEditText extends EditText {
    public OppoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
