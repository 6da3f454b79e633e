/*
 * Read access to a contact's name and to its phone and email entries by index.
 */
package com.oppo.contacts.jars;

public interface IContactInfo extends ItemType {

	int getEmailCount();

	String getEmailByIndex(int index);

	int getPhoneCount();

	String getPhoneByIndex(int index);

	String getName();
}
