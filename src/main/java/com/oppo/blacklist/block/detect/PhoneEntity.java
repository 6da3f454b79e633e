/*
 * Holds the caller number and SIM id shared by call and message data; the getters return the
 * public fields as they are.
 */
package com.oppo.blacklist.block.detect;

/**
 * 呼叫数据信息 包含两个要素，分别为电话号码和sim卡id
 * 
 *
 */
public class PhoneEntity {
    public String mPhoneNumber;
    public long mSimId;
    
    public String getPhoneNumber() {
        return mPhoneNumber;
    }
    
    public long getSimId() {
        return mSimId;
    }
}
