/*
 * Fans detection callbacks out to every registered listener in the order they were added. This
 * lets one Detector, which has a single listener slot, notify several modules.
 */
package com.oppo.blacklist.block.detect;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 封装了一个容器，用来装各种IDetectListener对象，这些对象可能来自不同的模块。
 * 在各个Detector进行信息检测时，notify各个模块。
 *
 */
public class DetectListenerCollect implements IDetectListener {
    private Collection<IDetectListener> mListeners;

    public void addListener(IDetectListener receiver) {
        // The list is created on first add; before that, both callbacks return without doing
        // anything.
        if (mListeners == null) {
            mListeners = new ArrayList<IDetectListener>();
        }

        // Duplicates are kept, so a listener added twice is called twice.
        mListeners.add(receiver);
    }

    @Override
    public void onEndDetect(DetectResult result) {
        if (mListeners == null) return;

        for (IDetectListener receiver : mListeners) {
            receiver.onEndDetect(result);
        }
    }

    @Override
    public void onStartDetect() {
        if (mListeners == null) return;

        for (IDetectListener receiver : mListeners) {
            receiver.onStartDetect();
        }
    }
}
