/*
 * Group record with an id, a name, a checked flag and a list of member contacts. It is parcelled
 * as id, name and then the members as a typed list, and the members are read back through
 * ContactParcelable.CREATOR. The checked flag is not parcelled, so a group read back from a Parcel
 * is always unchecked.
 */
package com.oppo.contacts.jars;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GroupParcelable extends CommonInfo implements IGroupInfo {
	
	private long mId;
	private String mName;
	private boolean mChecked = false;
	private ArrayList<IContactInfo> mContactsList =
        new ArrayList<IContactInfo>();

	public GroupParcelable() {
		super(ItemType.OPPO_SINGLE_GROUP);
	}
	
	public void addContact(IContactInfo contact) {
		mContactsList.add(contact);
	}
	
	public void addContactsList(ArrayList<IContactInfo> contactsList) {
		mContactsList.addAll(contactsList);
	}
	
	public void setGroupID(long id) {
		mId = id;
	}
	
	public void setGroupName(String groupName) {
		mName = groupName;
	}

	public void setChecked(boolean checked) {
        mChecked = checked;
    }

	public boolean getChecked() {
        return mChecked;
    }

	public int describeContents() {
		super.describeContents();
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(mId);
		dest.writeString(mName);
		// Each member is written by its own writeToParcel. Reading uses the contact creator, so
		// the members must be ContactParcelable for the data to line up.
		dest.writeTypedList(mContactsList);
	}
	
	public static final Parcelable.Creator<GroupParcelable> CREATOR = 
		new Parcelable.Creator<GroupParcelable>() {
		public GroupParcelable createFromParcel(Parcel in) {
			GroupParcelable groupInfo = new GroupParcelable();
			groupInfo.setGroupID(in.readLong());
			groupInfo.setGroupName(in.readString());
			// members were written as contacts, so read them back as contacts
			groupInfo.addContactsList(new ArrayList<IContactInfo>(
					in.createTypedArrayList(ContactParcelable.CREATOR)));
			return groupInfo;
		}
		
		public GroupParcelable[] newArray(int size) {
			return new GroupParcelable[size];
		}
	};

    /**
     * groupID is not used; the index alone selects the member, and an index out of range gives
     * null.
     */
    public IContactInfo getContactByIndex(int groupID, int index) {
        return index < mContactsList.size() && index >= 0 ? mContactsList
                .get(index) : null;
    }

    public long getGroupID() {
        return mId;
    }

    public int getGroupMembersCount() {
        return mContactsList.size();
    }

    public String getGroupName() {
        return mName;
    }
}
