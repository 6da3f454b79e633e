package com.oppo.blacklist.utils;

import android.content.Context;

/**
 * The call log adapter's date formatter; the adapter only creates it.
 */
public class DataFormater {

    public DataFormater(Context context) {
    }
}
