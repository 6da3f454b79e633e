package com.oppo.blacklist.detect;

/**
 * 
 * Holds a phone number and its sim id
 * 
 */
public class PhoneEntity {
    public String mPhoneNumer;
    public long mSimdId;

    public String getPhoneNumber() {
        return mPhoneNumer;
    }

    public long getSimId() {
        return mSimdId;
    }
}
