/*
 * Builds ContactParcelable objects from the legacy Contacts provider through the given
 * ContentResolver. A group name is turned into member ids. Each id becomes one contact by reading
 * its name row, then its phones and emails from sub-paths of the person URI, and each cursor is
 * closed once read.
 */
package com.oppo.contacts.jars;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import java.util.ArrayList;

public class RetContact {

	private ContentResolver mResolver = null;

	public RetContact(ContentResolver resolver) {
		mResolver = resolver;
	}

	public ArrayList<IContactInfo> getContactsListByIds(
			long[] ids) {
		ArrayList<IContactInfo> list = null;
		// Null or empty input gives null, not an empty list.
		if(ids == null || 0 == ids.length) {
			return null;
		}

		list = new ArrayList<IContactInfo>();
		for(int i = 0; i != ids.length; i++) {
			// Ids without a person row are skipped, so three ids with one missing give a list of
			// two.
			ContactParcelable cp = getOneContactInfoById(ids[i]);
			if(null != cp) {
				list.add(cp);
			}
		}

		return list;
	}

	public ArrayList<IContactInfo> getAllMembersByGroupName(String groupName) {
	    ArrayList<IContactInfo> list = null;
		long[] ids = null;
		int nIndex = 0;

		// The name is URI-encoded so that characters such as a slash or a space stay within one
		// path segment.
		Uri groupUri = Uri.parse("content://contacts/groups/name/"
				+ Uri.encode(groupName) + "/members");

		Cursor personCursor = mResolver.query(groupUri, new String[] {
				"_id" }, null, null, null);

		// A null cursor leaves the result null.
		if(null != personCursor) {

			// The array is sized from the row count. An empty group gives a zero-length array,
			// which makes getContactsListByIds return null.
			ids = new long[personCursor.getCount()];
			while (personCursor.moveToNext()) {
				ids[nIndex++] = personCursor.getLong(0);
			}
			personCursor.close();

			list = getContactsListByIds(ids);
		}

		return list;
	}
	
	private ContactParcelable getOneContactInfoById(long id) {
		ContactParcelable info = null;
		Uri personUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, id);
		Cursor personCursor = mResolver.query(personUri, new String[] {
				"name" }, null, null, null);
		// moveToNext moves to the first row, and only that row's name is used.
		if(null != personCursor && personCursor.moveToNext()) {
			info = new ContactParcelable();
			String name = personCursor.getString(0);
			info.setId(id);
			info.setName(name);
			info.addPhonesList(getPhones(personUri));
			info.addEmailsList(getEmails(personUri));
		}
		if (null != personCursor) {
			personCursor.close();
		}

		return info;
	}
	
	private ArrayList<String> getPhones(Uri personUri) {
		Uri phonesUri = Uri.withAppendedPath(personUri, "phones");
		// Primary numbers are sorted first, but the contact's primary phone field is not set here.
		Cursor phonesCursor = mResolver.query(phonesUri, new String[] {
				"number" }, null, null,
				"isprimary DESC");
		ArrayList<String> phones = new ArrayList<String>();
		if(null != phonesCursor) {
		    while(phonesCursor.moveToNext()) {
                String number = phonesCursor.getString(0);
                phones.add(number);
            }
            phonesCursor.close();
		}

		return phones;
	}

	private ArrayList<String> getEmails(Uri personUri) {
		Cursor emailCursor = mResolver.query(Uri.withAppendedPath(personUri, 
        		"contact_methods_with_presence"), new String[] {
        		"kind", "data" }, null,
				null, null);
		ArrayList<String> emails = new ArrayList<String>();
		if(null != emailCursor) {
		    while (emailCursor.moveToNext()) {
	            // Contact methods cover several kinds. Only rows whose kind is email are kept, and
	            // the address is taken from the data column.
	            if (emailCursor.getInt(0) == Contacts.KIND_EMAIL) {
	                String email = emailCursor.getString(1);
	                emails.add(email);
	            }
	        }
	        emailCursor.close();
		}

		return emails;
	}
}
