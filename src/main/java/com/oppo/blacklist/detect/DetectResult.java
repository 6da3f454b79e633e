package com.oppo.blacklist.detect;

import android.content.Intent;

/**
 * 
 *         Define the result of detection and action
 */
public abstract class DetectResult {

    /**
     * if the operation of this result cann't be changed by other detector
     * result,the method is no need override it. otherwise, it need be override
     * and return false.
     * 
     * @return
     */
    public boolean isResultIsolated() {
        return true;
    }

    /**
     * define the operation of detection action
     * 
     * @param simId
     * 
     * @return true operation succeed otherwise false
     */
    public abstract boolean deal(int simId);

    /**
     * describe details of the detction
     * 
     * @return
     */
    public abstract String getDescribe();

    /**
     * short describe of details
     * 
     * @return
     */
    public abstract String getTitle();

    public abstract Intent getIntent();
}
