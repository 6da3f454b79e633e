/*
 * Holds a contact id and number, used as selection map keys.
 */
package com.oppo.blacklist.handler;

public class BlacklistItemDeleteInfo {

	public String contactId;
	public String number;
}
