/*
 * Stand-in for the phone maker's com.oppo.util.OppoMultiSelectHelper (framework code that cannot be had):
 * starts and finishes the platform's action mode for a list's multi-select, hiding the given bottom view
 * while it lasts, and makes the slide animations of the list rows' check boxes.
 */
package com.oppo.util;

import android.app.Activity;
import android.content.Context;
import android.view.ActionMode;
import android.view.View;
import android.view.animation.Animation;

public class OppoMultiSelectHelper {
    private final Activity mActivity;
    private final View mView;
    private ActionMode mActionMode;

    public OppoMultiSelectHelper(Activity activity, View view) {
        mActivity = activity;
        mView = view;
    }

    public static OppoAnimationHelper makeRightIn(Context context, Animation.AnimationListener listener,
            int endVisibility) {
        return new OppoAnimationHelper(true, listener, endVisibility);
    }

    public static OppoAnimationHelper makeRightOut(Context context, Animation.AnimationListener listener,
            int endVisibility) {
        return new OppoAnimationHelper(false, listener, endVisibility);
    }

    public void startActionMode(ActionMode.Callback callback) {
        mActionMode = mActivity.startActionMode(callback);
        onAnimationEnd(null);
    }

    public ActionMode getActionMode() {
        return mActionMode;
    }

    public void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
        onAnimationEnd(null);
    }

    /** the end of the bar's transition; subclasses hook in here */
    public void onAnimationEnd(Animation animation) {
    }
}
