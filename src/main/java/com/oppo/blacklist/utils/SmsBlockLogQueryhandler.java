/*
 * Runs a query off the UI thread through AsyncQueryHandler and hands the resulting cursor to the
 * CursorAdapter given at construction. Every query uses the same token, so cancelOperation cancels
 * the pending query started here, and onQueryComplete does not need to check the token.
 */
package com.oppo.blacklist.utils;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CursorAdapter;

public class SmsBlockLogQueryhandler extends AsyncQueryHandler {
    private static final int QUERY_TOKEN = 42;

    private CursorAdapter mAdapter;

    public SmsBlockLogQueryhandler(ContentResolver cr, CursorAdapter adapter) {
        super(cr);
        mAdapter = adapter;
    }

    public void startQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String order) {
        super.startQuery(QUERY_TOKEN, null, uri, projection, selection, selectionArgs, order);
    }

    public void cancelOperation() {
        super.cancelOperation(QUERY_TOKEN);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // changeCursor closes the previous cursor. On a null result the adapter is emptied and is
        // also told to redraw.
        if (cursor == null) {
            mAdapter.changeCursor(null);
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter.changeCursor(cursor);
        }
    }
}
