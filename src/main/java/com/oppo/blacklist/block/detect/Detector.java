/*
 * Template for all detectors: detect() notifies the single listener of the start, runs the
 * subclass's doDetect, then passes its result, possibly null, to the listener's onEndDetect.
 */
package com.oppo.blacklist.block.detect;

/**
 * 所有Detector子类需要从此类继承。主要提供定义接口的作用，向外接口只提供两个方法，添加监听，然后就是执行detect.直接通知监听者，执行情况，不理会结果
 *
 */
public abstract class Detector {
    private IDetectListener mListener;

    public void setDetectListener(IDetectListener listener) {
        mListener = listener;
    }

    public void detect() {
        start();

        // Null means nothing was detected; it is still forwarded to end.
        DetectResult result = doDetect();
        end(result);
    }

    protected abstract DetectResult doDetect();

    protected void start() {
        if (mListener != null) {
            mListener.onStartDetect();
        }
    }

    protected void end(DetectResult result) {
        if (mListener != null) {
            mListener.onEndDetect(result);
        }
    }


}
