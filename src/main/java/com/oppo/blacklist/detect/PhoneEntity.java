package com.oppo.blacklist.detect;

/**
 * 
 * Holds a phone number and its sim id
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
