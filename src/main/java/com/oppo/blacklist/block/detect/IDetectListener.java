/*
 * A Detector calls this pair of callbacks around one detection, passing the result or null at the
 * end.
 */
package com.oppo.blacklist.block.detect;

public interface IDetectListener {
    /**
     * 表示检测开始后，等到检测开始时才会执行的方法
     */
    void onStartDetect();
    /**
     * 表示检测结束后，等到检测结束后才会执行的方法
     *
     * @param result，检测结果，具体的类型由具体的DetectResult确定
     */
    void onEndDetect(DetectResult result);
}
