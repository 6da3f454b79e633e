package com.oppo.blacklist.block.detect;

/**
 * 呼叫数据信息 包含两个要素，分别为电话号码和sim卡id
 * 
 *
 */
public class PhoneEntity {
    /**
     * The field name is used directly by callers, and getPhoneNumber only returns it.
     */
    public String mPhoneNumer;
    public long mSimdId;
    
    public String getPhoneNumber() {
        return mPhoneNumer;
    }
    
    public long getSimId() {
        return mSimdId;
    }
}
