/*
 * Drives the blacklist provider through BlockUtils, ConfigUtils and the content resolver, then
 * reads the tables back: the black and white lists, the blocked call and SMS logs, and the config
 * switches. The cases cover how numbers with and without the +86 prefix match, how empty numbers
 * are refused, change notification and default values. Counts such as one blacklist row assume
 * each test starts with empty tables.
 */
package com.oppo.blacklist.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.oppo.blacklist.AppTestCase;
import com.oppo.blacklist.provider.BlacklistConstDefine.BlacklistTable;
import com.oppo.blacklist.provider.BlacklistConstDefine.FirewallLogCall;
import com.oppo.blacklist.provider.BlacklistConstDefine.FirewallLogSms;
import com.oppo.blacklist.provider.BlacklistConstDefine.SMSWhitelistTable;
import com.oppo.blacklist.utils.BlockUtils;
import com.oppo.blacklist.utils.ConfigUtils;

import org.junit.Test;

public class BlacklistProviderTest extends AppTestCase {

    /**
     * With no args it passes null, not an empty array, as selection args. It expects a cursor
     * back, not null, and closes it before returning.
     */
    private int count(Uri uri, String selection, String... args) {
        Cursor c = resolver().query(uri, null, selection, args.length == 0 ? null : args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * moveToFirst is not checked, so the table must hold at least one row; with several rows only
     * the first is read.
     */
    private String single(Uri uri, String column) {
        Cursor c = resolver().query(uri, null, null, null, null);
        c.moveToFirst();
        String value = c.getString(c.getColumnIndexOrThrow(column));
        c.close();
        return value;
    }

    @Test
    public void blacklistingTakesTheNumberOffTheWhitelistOnce() {
        BlockUtils.insertWhiteNumber(app(), "13800000001");
        assertTrue(BlockUtils.isInWhiteList(app(), "13800000001"));

        // The +86 form is stored without its prefix, so inserting the bare number finds the same
        // row and the count below stays at one.
        assertEquals(BlacklistTable.BLACKLIST_CONTENT_URI, BlockUtils.insertBlackNumber(app(), "+8613800000001"));
        BlockUtils.insertBlackNumber(app(), "13800000001");

        assertEquals(1, count(BlacklistTable.BLACKLIST_CONTENT_URI, null));
        assertEquals("13800000001", single(BlacklistTable.BLACKLIST_CONTENT_URI, "number"));
        // reverse_number holds the digits backwards: 13800000001 read from the end is 10000000831.
        assertEquals("10000000831", single(BlacklistTable.BLACKLIST_CONTENT_URI, "reverse_number"));
        // Blacklisting also takes the number off the whitelist it was put in above.
        assertFalse(BlockUtils.isInWhiteList(app(), "13800000001"));
        assertTrue(BlockUtils.isInBlackListNormalNumber(app(), "+8613800000001"));
        assertFalse(BlockUtils.isInBlackListNormalNumber(app(), "13800000002"));

        // Removing by the prefixed form finds the row that was stored without the prefix.
        BlockUtils.removeNumberInBlacklist(app(), "+8613800000001", -1);
        assertFalse(BlockUtils.isInBlackListNormalNumber(app(), "13800000001"));
    }

    @Test
    public void whitelistsAreLookedUpByNumber() {
        assertEquals(SMSWhitelistTable.SMS_WHITELIST_CONTENT_URI, BlockUtils.insertWhiteNumber(app(), "10690000"));
        assertTrue(BlockUtils.isInWhiteList(app(), "10690000"));
        assertFalse(BlockUtils.isInWhiteList(app(), "10690001"));
        // 10086 is in the default SMS whitelist without any insert, and a number added by
        // insertWhiteNumber does not count as a default entry.
        assertTrue(BlockUtils.isInDefaultSmsWhiteList(app(), "10086"));
        assertFalse(BlockUtils.isInDefaultSmsWhiteList(app(), "10690000"));

        BlockUtils.removeNumberInWhitelist(app(), "10690000", -1);
        assertFalse(BlockUtils.isInWhiteList(app(), "10690000"));
    }

    @Test
    public void emptyNumberIsRefusedWithAToastAlsoWhenAskedOffTheMainThread() throws Exception {
        // "+86" alone is empty once the prefix is stripped, so it is refused like "" and writes no
        // row.
        assertNull(BlockUtils.insertBlackNumber(app(), "+86"));
        assertNull(BlockUtils.insertWhiteNumber(app(), ""));
        assertEquals(0, count(BlacklistTable.BLACKLIST_CONTENT_URI, null));

        // The slot starts non-null, so assertNull below shows the worker thread got null back
        // rather than never writing.
        Uri[] inserted = {BlacklistTable.BLACKLIST_CONTENT_URI};
        Thread binder = new Thread(() -> inserted[0] = BlockUtils.insertBlackNumber(app(), ""));
        binder.start();
        binder.join();
        assertNull(inserted[0]);
        // Idling the main looper runs the work queued there from the worker thread, so the toast
        // is checked only after that.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app().getString(com.oppo.blacklist.R.string.oppo_invalid_phone_number),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUpdateTellsTheListsThatShowTheTable() {
        BlockUtils.insertBlackNumber(app(), "13800000001");
        // The baseline is taken after the insert, so the insert's own notifications are left out
        // and the update must add exactly one.
        int notified = org.robolectric.Shadows.shadowOf(resolver()).getNotifiedUris().size();
        android.content.ContentValues named = new android.content.ContentValues();
        named.put("name", "Li Si");

        assertEquals(1, resolver().update(BlacklistTable.BLACKLIST_CONTENT_URI, named, null, null));
        assertEquals(notified + 1, org.robolectric.Shadows.shadowOf(resolver()).getNotifiedUris().size());
    }

    @Test
    public void blockedCallsAndSmsAreGroupedByNumberMarkedReadAndDeleted() {
        // Two call entries name 13900000001, one with +86, so they form one thread; with
        // 13900000002 that makes two call threads, while both messages share a sender and form one
        // SMS thread.
        logCall("+8613900000001", 1000, 0);
        logCall("13900000001", 2000, 0);
        logCall("13900000002", 3000, 0);
        logSms("13900000003", "first", 1000);
        logSms("13900000003", "second", 2000);

        Uri callThread = Uri.withAppendedPath(FirewallLogCall.CONTENT_URI_FILTER_BY_NUMBER, "13900000001");
        Uri smsThread = Uri.withAppendedPath(FirewallLogSms.CONTENT_URI_VIEW_SINGLE_THREAD, "13900000003");
        assertEquals(2, count(callThread, null));
        assertEquals(2, count(FirewallLogCall.CONTENT_URI_VIEW_ALL_THREAD, null));
        assertEquals(2, count(smsThread, null));
        assertEquals(1, count(FirewallLogSms.CONTENT_URI_VIEW_ALL_THREAD, null));
        assertEquals("vnd.android.cursor.item/fire_wall_log_sms", resolver().getType(smsThread));

        // Every unread entry is counted: three calls and two messages.
        assertEquals("3 blocked calls, 2 blocked messages", BlockUtils.getBlockNotifyDescribe(app()));
        BlockUtils.markCallBlockAsRead(resolver(), "13900000001", 1);
        assertEquals(0, count(callThread, "new=0"));
        // With the two calls from 13900000001 marked read, only the call from 13900000002 is left,
        // and a count of one takes the singular "call".
        assertEquals("1 blocked call, 2 blocked messages", BlockUtils.getBlockNotifyDescribe(app()));
        BlockUtils.markSmsBlockAsReaded(resolver(), "13900000003");
        assertEquals(0, count(FirewallLogSms.CONTENT_URI, "read=0"));
        // Once no message is unread, the message part is left out of the text.
        assertEquals("1 blocked call", BlockUtils.getBlockNotifyDescribe(app()));

        // The per-number URI deletes both entries for that number, the +86 one included, leaving
        // one in the log.
        assertEquals(2, resolver().delete(callThread, null, null));
        assertEquals(1, count(FirewallLogCall.CALLSLOG_CONTENT_URI, null));
    }

    @Test
    public void configSwitchesReadAndWriteTheConfigTable() {
        // Nothing has been written yet, so these true switches and the smart rule are the table's
        // defaults.
        assertTrue(ConfigUtils.getStatus(app(), "block_setting_switch"));
        assertTrue(ConfigUtils.getStatus(app(), "notify_block_sms_phone"));
        assertEquals(BlacklistConstDefine.Config.RULE_SMART, ConfigUtils.getBlockRule(app()));

        ConfigUtils.updateNotifySwitch(app(), "block_setting_switch", false);
        assertFalse(ConfigUtils.getStatus(app(), "block_setting_switch"));
        // A key with no row reads false, not the true default.
        assertFalse(ConfigUtils.getStatus(app(), "no_such_key"));
    }

    @Test
    public void masterSwitchAndDialogFlags() {
        // The master switch starts off, and checkUpdateStrangers and getSwitchSatus change along
        // with it when it is set.
        assertFalse(BlockUtils.getBlockSetting(app()));
        assertFalse(BlockUtils.checkUpdateStrangers(app()));
        assertFalse(ConfigUtils.getSwitchSatus(app()));
        BlockUtils.setBlockSetting(app(), true);
        assertTrue(BlockUtils.getBlockSetting(app()));
        assertTrue(BlockUtils.checkUpdateStrangers(app()));
        assertTrue(ConfigUtils.getSwitchSatus(app()));

        assertFalse(BlockUtils.getBlacklistSetting(app(), "popup_blacklist_dialog"));
        BlockUtils.setBlacklistSetting(app(), "popup_blacklist_dialog", true);
        assertTrue(BlockUtils.getBlacklistSetting(app(), "popup_blacklist_dialog"));
        // Each dialog flag is kept on its own: setting the first leaves the second false.
        assertFalse(BlockUtils.getBlacklistSetting(app(), "popup_blacklist_second_dialog"));
    }
}
