package com.oppo.blacklist.detect;

/**
 * 
 *         Define the way of detection
 */
public abstract class Detector {

    private IDetectListener mListener;

    /**
     * set the listener
     * 
     * @param listener
     */
    public void setDetectListener(IDetectListener listener) {
        mListener = listener;
    }

    /**
     * class inheritor invoke this method to detect something
     */
    public void detect() {
        start();
        end(doDetect());
    }

    protected void start() {
        if (null != mListener) {
            mListener.onStartDetect();
        }
    }

    protected void end(DetectResult result) {
        if (null != mListener) {
            mListener.onEndDetect(result);
        }
    }

    /**
     * do real detection
     * 
     * @return detection result, maybe null
     */
    protected abstract DetectResult doDetect();
}
