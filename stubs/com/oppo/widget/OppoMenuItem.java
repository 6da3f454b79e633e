/*
 * Stand-in for the phone maker's com.oppo.widget.OppoMenuItem (framework code that cannot be had):
 * one item of an OppoOptionMenuBar, as its listener receives it.
 */
package com.oppo.widget;

public class OppoMenuItem {
    private final int mId;
    private CharSequence mTitle;
    private boolean mEnabled;

    OppoMenuItem(int id, CharSequence title, boolean enabled) {
        mId = id;
        mTitle = title;
        mEnabled = enabled;
    }

    public int getItemId() {
        return mId;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    void setTitle(CharSequence title) {
        mTitle = title;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
