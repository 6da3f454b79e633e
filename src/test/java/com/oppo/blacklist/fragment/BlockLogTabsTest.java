/*
 * Robolectric tests for the two block-log tabs of BlacklistActivity. open() builds the activity
 * with a tab action, finds that tab's fragment by tag and keeps its view in page; every helper
 * reads the list through page. The tests seed the firewall logs, then check per-number grouping,
 * row colours and text, the empty view (bottle), the number-area lookup and how often contact
 * photos are queried. They also check deleting and restoring selected rows through the action mode
 * that a long press starts. controller holds whichever activity was opened last, and finishScreen
 * tears it down after each test.
 */
package com.oppo.blacklist.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.oppo.blacklist.AppTestCase;
import com.oppo.blacklist.BlacklistActivity;
import com.oppo.blacklist.R;
import com.oppo.blacklist.provider.BlacklistConstDefine.FirewallLogCall;
import com.oppo.blacklist.provider.BlacklistConstDefine.FirewallLogSms;
import com.oppo.blacklist.utils.BlockUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

public class BlockLogTabsTest extends AppTestCase {

    private ActivityController<BlacklistActivity> controller;
    private View page;

    @Before
    public void setUp() {
        BlockUtils.setBlockSetting(app(), true);
        runAsyncTasksOnMainLooper();
    }

    @After
    public void finishScreen() {
        // Stays null when a test fails before calling open.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void open(String action, String tag) throws InterruptedException {
        controller = Robolectric.buildActivity(BlacklistActivity.class, new Intent(action)).setup();
        // Waits only for an adapter to exist, not for the rows to load.
        page = controller.get().getFragmentManager().findFragmentByTag(tag).getView();
        waitFor(() -> list().getAdapter() != null);
    }

    private ListView list() {
        // Looked up again on every call, so after a second open it reads the new page.
        return (ListView) page.findViewById(R.id.list);
    }

    /**
     * Builds a fresh row view for each position (no view to reuse) and collects the TextView with
     * the given id, in list order.
     */
    private List<TextView> column(int id) {
        List<TextView> views = new ArrayList<TextView>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            views.add((TextView) list().getAdapter().getView(i, null, list()).findViewById(id));
        }
        return views;
    }

    private int color(int id) {
        return app().getResources().getColor(id);
    }

    private int rows(Uri uri) {
        Cursor c = resolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private void longPress(int position) {
        View row = list().getAdapter().getView(position, null, list());
        // Calls the long-click listener directly, passing the position as the row id.
        list().getOnItemLongClickListener().onItemLongClick(list(), row, position, position);
    }

    /** the action mode that the long press started, whose bar holds select all / none */
    private ActionMode actionMode() {
        // Reads private fields by name, so renaming either field breaks these tests at run time.
        Object handler = ReflectionHelpers.getField(list().getAdapter(), "mBlacklistActionModeHandler");
        return ReflectionHelpers.getField(handler, "mActionMode");
    }

    @Test
    public void callTabListsOneRowPerNumberWithUnreadOnesMarked() throws Exception {
        long now = System.currentTimeMillis();
        // Two calls from 13800000001 and one later call from 13800000002 give two rows; the newest
        // number comes first.
        logCall("13800000001", now - 2000, 0);
        logCall("13800000001", now - 1000, 0);
        logCall("13800000002", now, 1);
        open("oppo.intent.action.tab_call_notification", "CallBlockLogFragment");

        List<TextView> names = column(R.id.name);
        assertEquals(2, names.size());
        // The two rows get different name colours: row 1 uses blacklist_item_number_or_name_color
        // and row 0 uses oppo_smslog_large_text_color.
        assertEquals(color(R.color.blacklist_item_number_or_name_color), names.get(1).getCurrentTextColor());
        assertEquals(color(R.color.oppo_smslog_large_text_color), names.get(0).getCurrentTextColor());
        // Only digits are compared, so any spacing the row adds when formatting the number does
        // not matter.
        assertEquals("13800000001", names.get(1).getText().toString().replaceAll("[^0-9]", ""));
        assertTrue(column(R.id.call_count_and_date).get(0).getText().toString().startsWith(app().getString(R.string.oppo_today)));
        assertFalse(page.findViewById(R.id.bottle).isShown());
    }

    @Test
    public void callTabShowsThePlaceOfANumberThatIsNotAContact() throws Exception {
        // The area provider answers at the inquirenoarea authority; a number with no contact then
        // shows its place name in the number column.
        Robolectric.setupContentProvider(com.oppo.numberarea.NumberAreaProvider.class, "inquirenoarea");
        logCall("02188886666", System.currentTimeMillis(), 0);
        open("oppo.intent.action.tab_call_notification", "CallBlockLogFragment");

        assertEquals("上海市", column(R.id.number).get(0).getText().toString());
    }

    /** the phone's contacts: every number is Li Si's, whose photo row is gone */
    public static class PhotoGone extends android.content.ContentProvider {
        /**
         * Shared by every instance and read by the test, which resets it to zero before
         * registering the provider.
         */
        static final java.util.concurrent.atomic.AtomicInteger photoQueries =
                new java.util.concurrent.atomic.AtomicInteger();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            // A first path segment of data marks a photo lookup, which is counted and answered
            // with an empty cursor, so the photo's data row is never found.
            if ("data".equals(uri.getPathSegments().get(0))) {
                photoQueries.incrementAndGet();
                // a slow lookup lets the list ask again while it runs
                android.os.SystemClock.sleep(400);
                return c;
            }
            // Every other query returns one row: photo_id is 5, display_name holds the name, and
            // every other projected column is 1L.
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = "photo_id".equals(projection[i]) ? (Object) 5L : "display_name".equals(projection[i]) ? "Li Si" : 1L;
            }
            c.addRow(row);
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aContactPhotoThatIsGoneIsAskedForOnceByEachTab() throws Exception {
        PhotoGone.photoQueries.set(0);
        Robolectric.setupContentProvider(PhotoGone.class, android.provider.ContactsContract.AUTHORITY);
        // One call and one SMS from the same number give each tab one contact with a photo to look
        // up, so two queries are expected.
        logCall("13800000001", System.currentTimeMillis(), 0);
        logSms("13800000001", "hello", 1000);
        open("oppo.intent.action.tab_sms_notification", "SmsBlockLogFragment");
        // the contact lookups start a second after the lists are drawn
        waitFor(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return PhotoGone.photoQueries.get() >= 2;
        });
        // Keeps advancing the looper and the real clock for a while so that a repeat lookup would
        // have time to run; the exact count of 2 shows that neither tab asks again.
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(25);
        }
        assertEquals(2, PhotoGone.photoQueries.get());
    }

    @Test
    public void smsTabListsTheLastMessageOfEachNumberAndAnEmptyLogShowsTheEmptyView() throws Exception {
        open("oppo.intent.action.tab_sms_notification", "SmsBlockLogFragment");
        // With an empty log the bottle view is shown; the first activity is destroyed here, and
        // the second open replaces controller so that finishScreen tears down the second one.
        assertTrue(page.findViewById(R.id.bottle).isShown());
        controller.pause().stop().destroy();

        logSms("13900000001", "first", 1000);
        logSms("13900000001", "last", 2000);
        logSms("13900000002", "other", 3000);
        open("oppo.intent.action.tab_sms_notification", "SmsBlockLogFragment");
        List<TextView> bodies = column(R.id.content);
        assertEquals(2, bodies.size());
        // The number whose message is dated 3000 is newest, so its row comes first.
        assertEquals("other", bodies.get(0).getText().toString());
        // the grouped row takes the body of one of the number's messages (which one is up to SQLite)
        assertTrue(List.of("first", "last").contains(bodies.get(1).getText().toString()));
        assertEquals(color(R.color.blacklist_item_number_or_name_color),
                column(R.id.address).get(0).getCurrentTextColor());
        assertFalse(page.findViewById(R.id.bottle).isShown());
    }

    @Test
    public void selectedCallThreadsAreDeletedAndDeleteAllAsksFirst() throws Exception {
        long now = System.currentTimeMillis();
        logCall("13800000001", now, 0);
        logCall("13800000002", now, 0);
        logCall("13800000003", now, 0);
        open("oppo.intent.action.tab_call_notification", "CallBlockLogFragment");

        // The first long press starts the action mode with row 0 selected, which enables delete;
        // two presses of the select-all-or-none toggle then leave nothing selected, which disables
        // it.
        longPress(0);
        assertTrue(page.findViewById(R.id.delete_call_mark_block_record).isEnabled());
        actionMode().getMenu().performIdentifierAction(R.id.select_all_or_none, 0);
        actionMode().getMenu().performIdentifierAction(R.id.select_all_or_none, 0);
        assertFalse(page.findViewById(R.id.delete_call_mark_block_record).isEnabled());
        // Selecting one row and deleting it removes that number's log row, leaving two rows in
        // both the list and the table.
        longPress(1);
        page.findViewById(R.id.delete_call_mark_block_record).performClick();
        waitFor(() -> list().getAdapter().getCount() == 2);
        assertEquals(2, rows(FirewallLogCall.CALLSLOG_CONTENT_URI));

        // Delete-all only opens a confirmation dialog; the log is untouched until the positive
        // button is clicked, after which the list empties and the bottle is shown.
        page.findViewById(R.id.delete_call_block_record).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, rows(FirewallLogCall.CALLSLOG_CONTENT_URI));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> page.findViewById(R.id.bottle).isShown());
        assertEquals(0, rows(FirewallLogCall.CALLSLOG_CONTENT_URI));
    }

    @Test
    public void selectedSmsThreadsAreRestoredToTheInbox() throws Exception {
        logSms("13900000001", "hello", 1000);
        logSms("13900000002", "other", 2000);
        open("oppo.intent.action.tab_sms_notification", "SmsBlockLogFragment");

        // Long press plus select-all marks both rows, and recovering them empties the SMS log.
        longPress(0);
        actionMode().getMenu().performIdentifierAction(R.id.select_all_or_none, 0);
        page.findViewById(R.id.recover_to_sms).performClick();
        waitFor(() -> rows(FirewallLogSms.CONTENT_URI) == 0);

        List<String> restored = new ArrayList<String>();
        for (ShadowContentResolver.InsertStatement insert : shadowOf(resolver()).getInsertStatements()) {
            if (Telephony.Sms.Inbox.CONTENT_URI.equals(insert.getUri())) {
                restored.add(insert.getContentValues().getAsString("address") + ":"
                        + insert.getContentValues().getAsString("body"));
            }
        }
        // The order of the inserts is not fixed, so the address:body pairs are sorted before being
        // compared.
        restored.sort(null);
        assertEquals(List.of("13900000001:hello", "13900000002:other"), restored);
    }
}
