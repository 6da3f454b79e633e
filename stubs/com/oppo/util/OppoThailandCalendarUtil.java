/*
 * Stand-in for the phone maker's com.oppo.util.OppoThailandCalendarUtil (framework code that cannot be had):
 * the date format is the platform's.
 */
package com.oppo.util;

import android.content.Context;

import java.text.DateFormat;

public final class OppoThailandCalendarUtil {
    private OppoThailandCalendarUtil() {
    }

    public static final class OppoAndroidDateFormat {
        private OppoAndroidDateFormat() {
        }

        public static DateFormat getDateFormat(Context context) {
            return android.text.format.DateFormat.getDateFormat(context);
        }
    }
}
