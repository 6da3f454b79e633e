/*
 * Robolectric tests for the two per-number thread screens of the block log. Each test seeds the
 * firewall call or SMS log through the resolver and opens the tab activity with a tab action. It
 * taps the single grouped row and keeps the intent that the tap starts. open() checks that the
 * manifest routes that intent, typed by the provider, to the expected screen, and only then builds
 * the screen. The tests then press the block buttons and the menu and context-menu items. They
 * check the blacklist and whitelist through BlockUtils, the dial and message intents, the rows
 * copied back to the system call log or SMS inbox, and what is left in the log.
 */
package com.oppo.blacklist.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.oppo.blacklist.AppTestCase;
import com.oppo.blacklist.BlacklistActivity;
import com.oppo.blacklist.R;
import com.oppo.blacklist.provider.BlacklistConstDefine.FirewallLogCall;
import com.oppo.blacklist.provider.BlacklistConstDefine.FirewallLogSms;
import com.oppo.blacklist.utils.BlockUtils;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

public class ThreadScreensTest extends AppTestCase {

    /**
     * Every seeded row uses this number, so the tab folds them into one row while the thread
     * screen lists each entry on its own.
     */
    private static final String NUMBER = "13800000001";

    @Before
    public void setUp() {
        BlockUtils.setBlockSetting(app(), true);
        runAsyncTasksOnMainLooper();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts notification 888 before each test so that the assertNull checks after opening a
        // screen prove the screen cancelled it, rather than passing because nothing was ever
        // posted.
        nm.notify(888, new Notification.Builder(app()).setSmallIcon(R.drawable.block_notify_small).build());
    }

    /**
     * Inserts one call-log row for NUMBER on SIM slot 0; the date orders entries, so in the call
     * test the row with 2000 is the newer one.
     */
    private void logCall(long date) {
        ContentValues values = new ContentValues();
        values.put("number", NUMBER);
        values.put("date", date);
        values.put("simid", 0);
        resolver().insert(FirewallLogCall.CALLSLOG_CONTENT_URI, values);
    }

    /**
     * Inserts one SMS-log row for NUMBER stamped with the current time; the type is passed through
     * unchanged, and both SMS rows in this file use 3.
     */
    private void logSms(String body, Integer type) {
        ContentValues values = new ContentValues();
        values.put("address", NUMBER);
        values.put("body", body);
        values.put("date", System.currentTimeMillis());
        values.put("type", type);
        resolver().insert(FirewallLogSms.CONTENT_URI, values);
    }

    /**
     * Counts the rows matching a raw SQL selection, where null counts every row, and closes the
     * cursor before returning.
     */
    private int count(Uri uri, String selection) {
        Cursor c = resolver().query(uri, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** the row of the tab that a finger taps, and the screen that the tap asks for */
    private Intent tapFirstRow(String tabAction, String tag) throws InterruptedException {
        // The intent action picks which tab the activity shows.
        ActivityController<BlacklistActivity> tabs =
                Robolectric.buildActivity(BlacklistActivity.class, new Intent(tabAction)).setup();
        ListView list = (ListView) tabs.get().getFragmentManager().findFragmentByTag(tag).getView()
                .findViewById(R.id.list);
        // Requires exactly one row, so this also checks that all seeded entries for NUMBER were
        // grouped together.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Calls the click listener directly with a freshly built view for position 0, the same
        // path a real tap takes.
        list.getOnItemClickListener().onItemClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        // The started intent is read before teardown, while the shadow still holds it.
        Intent intent = shadowOf(tabs.get()).getNextStartedActivity();
        // The tab activity is destroyed so it does not stay alive next to the thread screen that
        // the test opens afterwards.
        tabs.pause().stop().destroy();
        return intent;
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
        // the framework asks the provider for the data's type, then matches the manifest's filters
        Intent typed = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(resolver()));
        // Fails if a manifest filter or the type the provider reports changes, even though the
        // screen below is built directly.
        assertEquals(screen.getName(), app().getPackageManager().resolveActivity(typed, 0).activityInfo.name);
        // Built from the untyped intent, as the tab sent it.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        waitFor(() -> true);
        return activity;
    }

    /**
     * The call screen keeps its entries under R.id.list, while the SMS screen uses
     * android.R.id.list.
     */
    private static int entries(Activity screen, int listId) {
        return ((ListView) screen.findViewById(listId)).getAdapter().getCount();
    }

    /** picks an entry of the context menu that a long press on a row opens */
    private static void contextItem(Activity screen, int listId, int itemId, int position) {
        ListView list = (ListView) screen.findViewById(listId);
        // The activity reads the target position and row id from this info, just as it would after
        // a real long press; no target view is supplied.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position,
                list.getAdapter().getItemId(position));
        // The proxy answers only getItemId and getMenuInfo and returns null for every other
        // method, so a screen calling a MenuItem method with a primitive return type would get a
        // NullPointerException from the proxy.
        MenuItem item = (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(),
                new Class<?>[] {MenuItem.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getItemId": return itemId;
                        case "getMenuInfo": return info;
                        default: return null;
                    }
                });
        // The tests pass item id 1 to restore an entry and 0 to delete it, as the assertions that
        // follow show.
        screen.onContextItemSelected(item);
    }

    private Intent started(Activity screen) {
        // Each call removes the intent it returns from the shadow's queue, so consecutive calls
        // see consecutive starts.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void callScreenListsMarksReadBlocksDialsDeletesAndRestores() throws Exception {
        logCall(1000);
        logCall(2000);
        ViewCallBlockThreadActivity screen = open(ViewCallBlockThreadActivity.class,
                tapFirstRow("oppo.intent.action.tab_call_notification", "CallBlockLogFragment"));

        assertEquals(2, entries(screen, R.id.list));
        // Opening the screen rewrites the new column, so the test waits until no row still holds
        // 0.
        waitFor(() -> count(FirewallLogCall.CALLSLOG_CONTENT_URI, "new=0") == 0);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(888));

        // Intercept adds NUMBER to the blacklist and cancel removes it again, so the test ends
        // with NUMBER unlisted.
        screen.findViewById(R.id.intercept_contact).performClick();
        assertTrue(BlockUtils.isInBlackListNormalNumber(app(), NUMBER));
        screen.findViewById(R.id.cancel_intercept_contact).performClick();
        assertFalse(BlockUtils.isInBlackListNormalNumber(app(), NUMBER));

        // The dial item starts ACTION_CALL with a tel: URI, and the message item starts an sms:
        // URI, both for NUMBER.
        shadowOf(screen).clickMenuItem(R.id.oppo_action_dial);
        Intent dial = started(screen);
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:" + NUMBER, dial.getDataString());
        shadowOf(screen).clickMenuItem(R.id.oppo_action_send_message);
        assertEquals("sms:" + NUMBER, started(screen).getDataString());

        // Restoring position 0 copies the call dated 2000 into the system call log, which shows
        // the screen lists the newest call first.
        contextItem(screen, R.id.list, 1, 0);
        waitFor(() -> entries(screen, R.id.list) == 1);
        // The first insert into CallLog.Calls is the restored entry, and its number and date must
        // match the logged row.
        ShadowContentResolver.InsertStatement restored = shadowOf(resolver()).getInsertStatements().stream()
                .filter(s -> CallLog.Calls.CONTENT_URI.equals(s.getUri())).findFirst().get();
        assertEquals(NUMBER, restored.getContentValues().getAsString(CallLog.Calls.NUMBER));
        assertEquals(2000L, (long) restored.getContentValues().getAsLong(CallLog.Calls.DATE));

        // Deleting the last entry empties the log, and the screen then finishes by itself.
        contextItem(screen, R.id.list, 0, 0);
        waitFor(screen::isFinishing);
        assertEquals(0, count(FirewallLogCall.CALLSLOG_CONTENT_URI, null));
    }

    /** the phone's contacts, where every number looks up to contact 7 */
    public static class ContactSeven extends android.content.ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            c.addRow(new Object[] {"Zhang San", 7});
            return c;
        }

        /**
         * The provider is read-only: it creates nothing and ignores writes.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void unblockOnTheCallScreenTakesAPickedContactOffTheBlacklist() throws Exception {
        // The blacklist entry is stored with spaces in the number and tied to contact 7, while the
        // logged call uses the plain digits.
        ContentValues picked = new ContentValues();
        picked.put("number", "138 0013 8000");
        picked.put("name", "Zhang San");
        picked.put("contactid", 7);
        resolver().insert(com.oppo.blacklist.provider.BlacklistConstDefine.BlacklistTable.BLACKLIST_CONTENT_URI,
                picked);
        logCall("13800138000", 1000, 0);
        Intent thread = tapFirstRow("oppo.intent.action.tab_call_notification", "CallBlockLogFragment");
        // Registered after the tab has been torn down, so only the thread screen's lookups reach
        // this provider.
        Robolectric.setupContentProvider(ContactSeven.class, android.provider.ContactsContract.AUTHORITY);
        ViewCallBlockThreadActivity screen = open(ViewCallBlockThreadActivity.class, thread);
        // The spaced entry already matches the plain number before anything is pressed.
        assertTrue(BlockUtils.isInBlackListNormalNumber(app(), "13800138000"));

        // Unblocking removes the spaced entry even though the call's number is formatted
        // differently, and the intercept button becomes visible again.
        screen.findViewById(R.id.cancel_intercept_contact).performClick();
        assertFalse(BlockUtils.isInBlackListNormalNumber(app(), "13800138000"));
        assertTrue(screen.findViewById(R.id.intercept_contact).isShown());
    }

    @Test
    public void threadScreensOpenedWithoutANumberCloseAgain() throws Exception {
        // Both screens, started with no number in the intent, must finish by themselves.
        Activity call = Robolectric.buildActivity(ViewCallBlockThreadActivity.class, new Intent()).setup().get();
        Activity sms = Robolectric.buildActivity(ViewSmsBlockThreadActivity.class, new Intent()).setup().get();
        waitFor(() -> call.isFinishing() && sms.isFinishing());
    }

    @Test
    public void smsScreenTakesAKeywordBlockedNumberToTheWhitelistAndRestoresToTheInbox() throws Exception {
        // Both rows use type 3 and the same number, so the tab shows one row and the screen shows
        // two.
        logSms("win a prize", 3);
        logSms("win again", 3);
        ViewSmsBlockThreadActivity screen = open(ViewSmsBlockThreadActivity.class,
                tapFirstRow("oppo.intent.action.tab_sms_notification", "SmsBlockLogFragment"));

        assertEquals(2, entries(screen, android.R.id.list));
        waitFor(() -> count(FirewallLogSms.CONTENT_URI, "read=0") == 0);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(888));

        // On this screen, cancel puts the number on the whitelist; intercept then moves it to the
        // blacklist and takes it off the whitelist.
        screen.findViewById(R.id.cancel_intercept_contact).performClick();
        assertTrue(BlockUtils.isInWhiteList(app(), NUMBER));
        screen.findViewById(R.id.intercept_contact).performClick();
        assertTrue(BlockUtils.isInBlackListNormalNumber(app(), NUMBER));
        assertFalse(BlockUtils.isInWhiteList(app(), NUMBER));

        // Restoring an entry writes at least one insert into the SMS inbox and leaves one entry on
        // screen.
        contextItem(screen, android.R.id.list, 1, 0);
        waitFor(() -> entries(screen, android.R.id.list) == 1);
        assertTrue(shadowOf(resolver()).getInsertStatements().stream()
                .anyMatch(s -> Telephony.Sms.Inbox.CONTENT_URI.equals(s.getUri())));

        // Deleting the remaining entry empties the SMS log and finishes the screen.
        contextItem(screen, android.R.id.list, 0, 0);
        waitFor(screen::isFinishing);
        assertEquals(0, count(FirewallLogSms.CONTENT_URI, null));
    }
}
