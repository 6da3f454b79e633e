/*
 * Contract for a receiver's blocker: build a Detector for an incoming intent and report whether
 * its block switch is on.
 */
package com.oppo.blacklist.block;

import android.content.Context;
import android.content.Intent;

import com.oppo.blacklist.detect.Detector;

public interface Blocker {
    
    public Detector createDetector(Context context, Intent intent);

    public boolean isBlockOpened(Context context);
    
}
