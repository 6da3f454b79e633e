/*
 * Checks that ContactParcelable survives being written to and read from a Parcel, after first
 * passing through an Intent extra, and that its phone list is the primary phone followed by the
 * added ones.
 */
package com.oppo.contacts.jars;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactParcelableTest {

    private static ContactParcelable roundTrip(ContactParcelable contact) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(contact, 0);
        // Reading must start where writeParcelable began, so the position is reset to the start
        // first.
        parcel.setDataPosition(0);
        ContactParcelable back = parcel.readParcelable(ContactParcelable.class.getClassLoader());
        parcel.recycle();
        return back;
    }

    @Test
    public void pickedContactComesBackWithTheSamePhones() {
        ContactParcelable contact = new ContactParcelable();
        contact.setId(7);
        contact.setName("Alice");
        contact.setPrimaryPhone("13800138000");
        contact.addPhone("10086");
        contact.setPrimaryEmail("a@example.com");

        Intent intent = new Intent();
        ArrayList<ContactParcelable> picked = new ArrayList<ContactParcelable>();
        picked.add(contact);
        intent.putParcelableArrayListExtra("SELECTED_CONTACTS", picked);
        ContactParcelable back = roundTrip(
                intent.<ContactParcelable>getParcelableArrayListExtra("SELECTED_CONTACTS").get(0));

        assertEquals(7, back.getId());
        assertEquals("Alice", back.getName());
        assertEquals("13800138000", back.getPrimaryPhone());
        // The primary phone comes first in the phone list, then the added phone.
        assertEquals(Arrays.asList("13800138000", "10086"), back.getPhoneList());
        assertEquals(Arrays.asList("a@example.com"), back.getEmailsList());
    }

    @Test
    public void contactWithoutPrimaryPhoneGetsNoNullEntry() {
        ContactParcelable contact = new ContactParcelable();
        contact.setName("Bob");
        contact.addPhone("10010");

        ContactParcelable back = roundTrip(contact);

        // Without a primary phone only the added phone is listed, and with no e-mail set the count
        // is zero.
        assertEquals(Arrays.asList("10010"), back.getPhoneList());
        assertEquals(0, back.getEmailCount());
    }
}
