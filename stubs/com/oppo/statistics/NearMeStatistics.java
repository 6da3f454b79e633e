/*
 * Stand-in for the phone maker's usage statistics (com.oppo.statistics.NearMeStatistics): a plain stand-in
 * that records nothing.
 */
package com.oppo.statistics;

import android.content.Context;

public final class NearMeStatistics {
    private NearMeStatistics() {
    }

    public static void onError(Context context) {
    }
}
