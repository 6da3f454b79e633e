package com.oppo.blacklist.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * Loads the contact name of a number off the UI thread and shows it in a TextView.
 */
public class ContactInfoLoader extends AdapterLoader<TextView, String, String> {

    public ContactInfoLoader(Context context) {
        super(context);
    }

    @Override
    protected boolean isEmptyKey(String number) {
        return TextUtils.isEmpty(number);
    }

    @Override
    protected String doActuallyLoad(String number) {
        return BlockUtils.getContactsName(getContext(), number);
    }

    @Override
    protected void setLoadedValue(TextView view, String name) {
        view.setText(name);
    }

    @Override
    protected void setDefault(TextView view, String number) {
        view.setText(number);
    }
}
