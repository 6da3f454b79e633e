/*
 * Parcelable item with a type code, 0 for a contact and 1 for a group, and a formatter that can be
 * replaced.
 */
package com.oppo.contacts.jars;

import android.os.Parcelable;

public interface ItemType extends Parcelable {
	static final int OPPO_SINGLE_CONTACT = 0;
	static final int OPPO_SINGLE_GROUP = 1;
	
	int getType();
    
    String toString();
    
    FormatInformation getFormatInformation();
    void setFormatInformation(FormatInformation obj);
}
