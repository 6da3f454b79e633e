/*
 * Contact record with an id, a name, a primary phone and email, and full phone and email lists,
 * which can be sent through a Parcel. setPrimaryPhone and setPrimaryEmail also add the value to
 * its list when it is not there yet, while the add methods append without checking. writeToParcel
 * and CREATOR must handle the fields in the same order: id, name, primary phone, primary email,
 * phone list, email list.
 */
package com.oppo.contacts.jars;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ContactParcelable extends CommonInfo implements IContactInfo {

	private long mId;
	private String mName;
	private String mPrimaryPhone = null;
	private String mPrimaryEmail = null;
	private ArrayList<String> mPhoneList = new ArrayList<String>();
	private ArrayList<String> mEmailList = new ArrayList<String>();

	public ContactParcelable() {
		super(ItemType.OPPO_SINGLE_CONTACT);
	}

	public long getId() {
		return mId;
	}

	public String getPrimaryPhone() {
		return mPrimaryPhone;
	}

	public String getPrimaryEmail() {
		return mPrimaryEmail;
	}

	public void setId(long id) {
		mId = id;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setPrimaryPhone(String primaryPhone) {
		mPrimaryPhone = primaryPhone;
	    // contains compares with equals, so a primary equal to an existing entry is not added
	    // twice; a null primary is added once as a null entry.
	    if ( ! mPhoneList.contains(mPrimaryPhone) ) {
            mPhoneList.add(mPrimaryPhone);
        }
	}

	public void setPrimaryEmail(String primaryEmail) {
		mPrimaryEmail = primaryEmail;
		if ( ! mEmailList.contains(mPrimaryEmail) ) {
		    mEmailList.add(mPrimaryEmail);
		}
	}

	/**
	 * Appends even when the number is already listed, so the list can hold duplicates.
	 */
	public void addPhone(String phone) {
		mPhoneList.add(phone);
	}

	public void addEmail(String email) {
		mEmailList.add(email);
	}

	public void addPhonesList(ArrayList<String> phones) {
		mPhoneList.addAll(phones);
	}
	
	public void addEmailsList(ArrayList<String> emails) {
		mEmailList.addAll(emails);
	}

	public int describeContents() {
		super.describeContents();
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(mId);
		dest.writeString(mName);
		dest.writeString(mPrimaryPhone);
		dest.writeString(mPrimaryEmail);
		dest.writeStringList(mPhoneList);
		dest.writeStringList(mEmailList);
	}

	public static final Parcelable.Creator<ContactParcelable> CREATOR = 
		new Parcelable.Creator<ContactParcelable>() {
		public ContactParcelable createFromParcel(Parcel in) {
			ContactParcelable contactsInfo = 
				new ContactParcelable();
			contactsInfo.setId(in.readLong());
			contactsInfo.setName(in.readString());
			// Assigned directly, not through the setter. The setter would add the primary to the
			// still empty list, and the parcelled list, which normally already holds it, would
			// then add it a second time.
			contactsInfo.mPrimaryPhone = in.readString();
			contactsInfo.mPrimaryEmail = in.readString();
			contactsInfo.addPhonesList(in.createStringArrayList());
			contactsInfo.addEmailsList(in.createStringArrayList());
			return contactsInfo;
		}

		public ContactParcelable[] newArray(int size) {
			return new ContactParcelable[size];
		}
	};

	public String getName() {
		return mName;
	}

	public int getEmailCount() {
		return mEmailList.size();
	}

	/**
	 * An index that is negative or too large gives null rather than an exception.
	 */
	public String getEmailByIndex(int index) {
		return index < mEmailList.size() && index >= 0 ? mEmailList
				.get(index) : null;
	}

	public int getPhoneCount() {
		return mPhoneList.size();
	}

	public String getPhoneByIndex(int index) {
		return index < mPhoneList.size() && index >= 0 ? mPhoneList.get(index)
				: null;
	}

	/**
	 * Returns the live list, so a caller's changes change this contact.
	 */
	public ArrayList<String> getPhoneList() {
		return mPhoneList;
	}

	public ArrayList<String> getEmailsList() {
		return mEmailList;
	}
}
