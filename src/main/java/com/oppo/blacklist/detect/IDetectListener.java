/*
 * Callbacks a detector makes before its check and with its result, which may be null.
 */
package com.oppo.blacklist.detect;

public interface IDetectListener {

    public void onStartDetect();

    public void onEndDetect(DetectResult result);
}
