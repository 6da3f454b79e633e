package com.oppo.blacklist.utils;

import android.content.Context;

/**
 * The date and time formats of the user's settings.
 */
public class DataFormater {
    private final java.text.DateFormat mDateFormat;
    private final java.text.DateFormat mTimeFormat;

    public DataFormater(Context context) {
        mDateFormat = android.text.format.DateFormat.getDateFormat(context);
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }
}
