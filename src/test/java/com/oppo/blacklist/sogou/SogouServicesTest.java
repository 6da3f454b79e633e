/*
 * Runs the number-lookup services against a number server started in setUp. A connectivity
 * broadcast starts the mark-upload and library-update services once their intervals have passed.
 * The update service fetches the library and re-arms its alarm. Marks written through the provider
 * wait in a table until the upload service sends them. setUp starts the server and SDK, switches
 * blocking on and makes Wi-Fi the active network; the last test shows that with blocking off
 * nothing is sent.
 */
package com.oppo.blacklist.sogou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.oppo.blacklist.AppTestCase;
import com.oppo.blacklist.utils.BlockUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SogouServicesTest extends AppTestCase {

    private static final Uri SOGOU_ITEM = Uri.parse("content://com.oppo.provider.blacklist/sogou/item");
    private static final Uri USER_MARKS = Uri.parse("content://com.oppo.provider.blacklist/sogou_user_mark");
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private com.evrovan.hmt.server.NumberServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        sdk();
        BlockUtils.setBlockSetting(app(), true);
        network(ConnectivityManager.TYPE_WIFI);
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Sends the broadcast and idles the main looper so the receiver runs, then drains the
     * started-service queue. getNextStartedService removes each entry, so every call lists only
     * the services this broadcast started, named relative to the app package.
     */
    private List<String> servicesStartedByConnectivityChange() {
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> started = new ArrayList<String>();
        Intent next;
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            started.add(next.getComponent().getShortClassName());
        }
        return started;
    }

    private void run(Class<? extends Service> service) {
        // Creates the service and gives it one start command with start id 1; it returns without
        // waiting for work the service hands to other threads.
        Robolectric.buildService(service, new Intent(app(), service)).create().startCommand(0, 1);
    }

    private int pendingMarks() throws InterruptedException {
        // Waits while the upload flag is set, at most 100 times 50 ms, or five seconds, idling the
        // main looper each time. The rows then left in the mark table are the marks still pending.
        for (int i = 0; i < 100 && SogouAutoUpdateUtils.getSogouUserMarkUpdated(app()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Cursor c = resolver().query(USER_MARKS, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void connectivityChangeStartsTheServicesWhenTheirTimeHasCome() {
        // With no times recorded both services are due, and the mark service starts first.
        assertEquals(List.of(".sogou.SogouUserMarkService", ".sogou.SogouAutoUpdateService"),
                servicesStartedByConnectivityChange());

        // Half a day since the last mark upload is too soon for that service, while ten days since
        // the last update is enough on Wi-Fi.
        SogouAutoUpdateUtils.setLastUserMarkUpdateTime(app(), System.currentTimeMillis() - DAY / 2);
        SogouAutoUpdateUtils.setLastUpdateTime(app(), System.currentTimeMillis() - 10 * DAY);
        assertEquals(List.of(".sogou.SogouAutoUpdateService"), servicesStartedByConnectivityChange());

        network(ConnectivityManager.TYPE_MOBILE);
        // On mobile data ten days is not enough, but 29 days is.
        assertEquals(List.of(), servicesStartedByConnectivityChange());
        SogouAutoUpdateUtils.setLastUpdateTime(app(), System.currentTimeMillis() - 29 * DAY);
        assertEquals(List.of(".sogou.SogouAutoUpdateService"), servicesStartedByConnectivityChange());
    }

    private void runUpdate() throws InterruptedException {
        run(SogouAutoUpdateService.class);
        // Polls getUpdated up to 100 times 50 ms, then idles the main looper once so results
        // posted there are applied.
        for (int i = 0; i < 100 && SogouAutoUpdateUtils.getUpdated(app()); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateBringsTheLibraryUpAndReArmsTheWeeklyAlarm() throws Exception {
        runUpdate();

        assertEquals("20261201", sdk().getLocalNumberVersion());
        assertTrue(System.currentTimeMillis() - SogouAutoUpdateUtils.getLastUpdateTime(app()) < DAY);
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // A range rather than exactly seven days allows for the time spent between scheduling the
        // alarm and this check.
        long in = shadowOf(am).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(in > 6 * DAY && in <= 7 * DAY);
    }

    @Test
    public void updateWithTheServerDownIsNotRecordedAsDone() throws Exception {
        server.stop();
        runUpdate();

        // With no server the version stays at "0", no update time is saved, and the provider's
        // update reports 0.
        assertEquals("0", sdk().getLocalNumberVersion());
        assertEquals(0, SogouAutoUpdateUtils.getLastUpdateTime(app()));
        assertEquals(0, resolver().update(Uri.parse("content://com.oppo.provider.blacklist/sogou"), null, null, null));
    }

    @Test
    public void markSetThroughTheProviderIsUploadedThenCancelled() throws Exception {
        ContentValues mark = new ContentValues();
        mark.put("number", "+8613700000002");
        mark.put("markcontent", "推销");
        // The insert returns OK as its URI. The query passes the bare number as its selection,
        // which shows the +86 prefix was dropped when the mark was stored.
        assertEquals("OK", resolver().insert(SOGOU_ITEM, mark).toString());
        Cursor pending = resolver().query(SOGOU_ITEM, null, "13700000002", null, null);
        assertTrue(pending.moveToFirst());
        assertEquals("推销", pending.getString(pending.getColumnIndexOrThrow("markcontent")));
        pending.close();

        run(SogouUserMarkService.class);
        // The upload empties the pending table, and then both the server lookup and the SDK's
        // local user mark return the mark text.
        assertEquals(0, pendingMarks());
        assertEquals("推销", sdk().checkNumberFromNet("13700000002").getMarkContent());
        assertEquals("推销", sdk().getUserMark("13700000002"));

        // Delete takes the number and the mark text as selection args and reports one row. The
        // item query then returns null, and the next upload run clears the mark on the server too.
        assertEquals(1, resolver().delete(SOGOU_ITEM, null, new String[] {"13700000002", "推销"}));
        assertNull(resolver().query(SOGOU_ITEM, null, "13700000002", null, null));
        run(SogouUserMarkService.class);
        assertEquals(0, pendingMarks());
        assertNull(sdk().checkNumberFromNet("13700000002"));
    }

    @Test
    public void readingAnItemWithoutAPendingMarkGivesTheSdkAnswer() throws Exception {
        // Before any library update, a number with no pending mark gives null. After the update
        // through the provider, the same query answers from the SDK with its mark text and 230 in
        // marknumber.
        assertNull(resolver().query(SOGOU_ITEM, null, "13912345678", null, null));
        assertEquals(1, resolver().update(Uri.parse("content://com.oppo.provider.blacklist/sogou"), null, null, null));

        Cursor c = resolver().query(SOGOU_ITEM, null, "13912345678", null, null);
        assertTrue(c.moveToFirst());
        assertEquals("骚扰电话", c.getString(c.getColumnIndexOrThrow("markcontent")));
        assertEquals(230, c.getInt(c.getColumnIndexOrThrow("marknumber")));
        c.close();
    }

    @Test
    public void withBlockingOffNothingGoesToTheNetwork() throws Exception {
        // With blocking off no service starts, the provider update reports 0 and the library stays
        // at "0". A mark is still stored, but the upload service leaves it pending and sends
        // nothing.
        BlockUtils.setBlockSetting(app(), false);
        assertEquals(List.of(), servicesStartedByConnectivityChange());
        assertEquals(0, resolver().update(Uri.parse("content://com.oppo.provider.blacklist/sogou"), null, null, null));
        assertEquals("0", sdk().getLocalNumberVersion());

        ContentValues mark = new ContentValues();
        mark.put("number", "13700000003");
        mark.put("markcontent", "推销");
        resolver().insert(SOGOU_ITEM, mark);
        run(SogouUserMarkService.class);
        assertEquals(1, pendingMarks());
        assertNull(sdk().checkNumberFromNet("13700000003"));
        assertFalse(SogouAutoUpdateUtils.getUpdated(app()));
    }
}
