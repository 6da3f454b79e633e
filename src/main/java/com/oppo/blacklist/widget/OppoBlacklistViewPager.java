/*
 * ViewPager whose swipe paging can be turned off with setCanScrolling(false). While it is off,
 * both touch hooks return false without calling ViewPager, so the pager neither intercepts nor
 * consumes drags.
 */
package com.oppo.blacklist.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class OppoBlacklistViewPager extends ViewPager {

    /**
     * Starts true, so paging works until it is disabled.
     */
    private boolean mCanScrolling = true;

    public OppoBlacklistViewPager(Context context) {
        super(context);
    }

    public OppoBlacklistViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScrolling(boolean isScrolling){
        mCanScrolling = isScrolling;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mCanScrolling) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mCanScrolling) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }
}
