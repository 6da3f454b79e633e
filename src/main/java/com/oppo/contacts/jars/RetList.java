/*
 * ArrayList of items that implements ListManager. getCount returns the size, and the index lookup
 * returns null instead of throwing when the index is out of range.
 */
package com.oppo.contacts.jars;

import java.util.ArrayList;

public class RetList extends ArrayList<ItemType> implements ListManager {
	private static final long serialVersionUID = 1L;

	/**
	 * Copies the items of the given list; a null list throws from addAll.
	 */
	public RetList(ArrayList<ItemType> list) {
	    clear();
		addAll(list);
	}
	
	public RetList() {
        clear();
    }
	
	public void addItem(ItemType item) {
		add(item);
	}

	public void addItemList(ArrayList<ItemType> list) {
		addAll(list);
	}

	public int getCount() {

		return size();
	}

	public ItemType getItemTypeByIndex(int nIndex) {
		ItemType item = null;
        if (nIndex < size() && nIndex >= 0) {
            item = get(nIndex);
        }
        return item;
	}
}
