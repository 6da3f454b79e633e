/*
 * Stand-in for the phone maker's com.oppo.widget.OppoEmptyBottle (framework code that cannot be had):
 * the empty-list view, a message under a plain picture; its animation only fades it in.
 */
package com.oppo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class OppoEmptyBottle extends TextView {
    public OppoEmptyBottle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setMessage(int resId) {
        setText(resId);
    }

    public void useDeepColorStyle(boolean deep) {
        setTextColor(deep ? 0xffffffff : 0xff444444);
    }

    public void startAnim() {
        setAlpha(0f);
        animate().alpha(1f).start();
    }
}
