/*
 * Stand-in for the phone maker's com.oppo.util.OppoAnimationHelper (framework code that cannot be had):
 * slides a view in from the right or out to the right, and leaves it in the given visibility.
 */
package com.oppo.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class OppoAnimationHelper {
    private final boolean mIn;
    private final int mEndVisibility;
    private final Animation.AnimationListener mListener;

    OppoAnimationHelper(boolean in, Animation.AnimationListener listener, int endVisibility) {
        mIn = in;
        mListener = listener;
        mEndVisibility = endVisibility;
    }

    public void start(boolean reverse, Animation.AnimationListener listener, View view) {
        boolean in = mIn != reverse;
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, in ? 1f : 0f,
                Animation.RELATIVE_TO_SELF, in ? 0f : 1f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f);
        animation.setDuration(200);
        animation.setAnimationListener(listener != null ? listener : mListener);
        view.setVisibility(reverse ? (in ? View.VISIBLE : View.GONE) : mEndVisibility);
        view.startAnimation(animation);
    }
}
