/*
 * Counted list of items that can be fetched by position.
 */
package com.oppo.contacts.jars;

public interface ListManager {
	
	int getCount();

    ItemType getItemTypeByIndex(int nIndex);
}
