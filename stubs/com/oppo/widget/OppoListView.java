/*
 * Stand-in for the phone maker's com.oppo.widget.OppoListView (framework code that cannot be had):
 * the platform's ListView; the pager's drag hints only move the list sideways with the finger.
 */
package com.oppo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class OppoListView extends ListView {
    public OppoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** direction 0: drag ended, 1: to the right, 2: to the left */
    public void setScrollDirection(int direction, View pager) {
        if (direction == 0) {
            setTranslationX(0);
        }
    }

    public void updateHorizontalPosition(float motionY, float offset) {
        setTranslationX(offset);
    }
}
