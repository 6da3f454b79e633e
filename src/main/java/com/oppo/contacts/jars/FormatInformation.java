/*
 * Strategy to which CommonInfo delegates an item's text form and its processing.
 */
package com.oppo.contacts.jars;

public interface FormatInformation {
    public String       format(ItemType obj);
    public Object       process(ItemType obj, Object parameter);
}
