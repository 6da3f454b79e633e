package com.oppo.blacklist.activity;

import android.app.Activity;
import android.database.Cursor;
import android.widget.CursorAdapter;

/**
 * An activity that shows one cursor through its adapter.
 */
public abstract class BaseCursorActivity extends Activity {

    protected abstract CursorAdapter getAdapter();

    /** hands the adapter a new cursor; the old one is closed */
    protected void changeCursor(Cursor cursor) {
        CursorAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.changeCursor(cursor);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    protected void closeCursor() {
        changeCursor(null);
    }
}
