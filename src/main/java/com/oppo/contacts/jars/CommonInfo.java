/*
 * Base item that holds a type code and an optional FormatInformation, to which text output and
 * processing are delegated. Without a formatter, toString gives "Unknown" and process returns
 * null.
 */
package com.oppo.contacts.jars;

import android.os.Parcel;

public class CommonInfo implements ItemType {
	private int mType = 0;
	
	private FormatInformation mFormatInformation = null;
	
	protected CommonInfo(int type) {
		setType(type);
		
		setFormatInformation(null);
	}
	
	public Object process(Object parameter) {
	    Object ret = null;
	    if (getFormatInformation() != null) {
	        ret = getFormatInformation().process(this, parameter);
	    }
	    
	    return ret;
	}
	
	protected void setType(int type) {
		mType = type;
	}
	
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Writes nothing, so neither the type nor the formatter goes into the Parcel. Subclass
	 * creators restore the type by calling their own constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {
	}
	
	public int getType() {
		return mType;
	}
	
	public String toString() {
	    if (getFormatInformation() != null) {
	        return getFormatInformation().format(this);
	    }
	    else
	    {
	        return "Unknown";
	    }
	}
	
	public FormatInformation getFormatInformation() {
        return mFormatInformation;
	}

	public void setFormatInformation(FormatInformation formatInformation) {
	    mFormatInformation = formatInformation;
	}
}
