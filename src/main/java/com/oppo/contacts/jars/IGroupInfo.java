/*
 * Read access to a group's id, name, member count and members by index.
 */
package com.oppo.contacts.jars;

public interface IGroupInfo extends ItemType {

	IContactInfo getContactByIndex(int groupID, int index);

	long getGroupID();

	int getGroupMembersCount();

	String getGroupName();
}
