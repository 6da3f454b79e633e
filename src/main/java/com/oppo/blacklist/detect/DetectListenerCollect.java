/*
 * Passes detection callbacks on to every registered listener, so a detector's single listener slot
 * can drive several listeners.
 */
package com.oppo.blacklist.detect;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 
 *         Detect Listener collect class, which allows register listners
 */
public class DetectListenerCollect implements IDetectListener {

    /**
     * Created on the first add; while it is null, both callbacks do nothing. Duplicates are kept,
     * so a listener added twice is called twice, in the order it was registered.
     */
    private Collection<IDetectListener> mListeners;

    /**
     * register listener
     * 
     * @param listener
     */
    public void addListener(IDetectListener listener) {
        if (null == mListeners) {
            mListeners = new ArrayList<IDetectListener>();
        }
        mListeners.add(listener);
    }

    @Override
    public void onEndDetect(DetectResult result) {
        if (null != mListeners) {
            for (IDetectListener listener : mListeners) {
                listener.onEndDetect(result);
            }
        }
    }

    @Override
    public void onStartDetect() {
        if (null != mListeners) {
            for (IDetectListener listener : mListeners) {
                listener.onStartDetect();
            }
        }
    }

}
