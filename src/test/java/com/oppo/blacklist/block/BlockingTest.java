/*
 * Robolectric tests for the broadcast-driven blocking path. Each test builds the intent the
 * phone's framework sends for an incoming SMS, WAP push, cloud SMS or call. It delivers that
 * intent as an ordered broadcast and reads back the result code the app's receivers leave. In
 * these assertions, 1 goes with a blocked message or call, while allowed SMS come back as 0 and
 * allowed calls as the untouched -1. The tests also check the firewall log rows, notification 888
 * and the tab its content intent opens, the missed call written in holiday mode, and the service
 * started on boot.
 */
package com.oppo.blacklist.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CallLog;
import android.text.format.Time;

import com.oppo.blacklist.AppTestCase;
import com.oppo.blacklist.holidaymode.HolidayMode;
import com.oppo.blacklist.provider.BlacklistConstDefine.FirewallLogCall;
import com.oppo.blacklist.provider.BlacklistConstDefine.FirewallLogSms;
import com.oppo.blacklist.utils.BlockUtils;
import com.oppo.blacklist.utils.ConfigUtils;
import com.oppo.holidaymode.db.HolidayModeProvider;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class BlockingTest extends AppTestCase {

    /**
     * This number is blacklisted by most tests; the other numbers are left unlisted unless a test
     * adds them.
     */
    private static final String SPAMMER = "13800000001";

    @Before
    public void blockingOn() throws Exception {
        BlockUtils.setBlockSetting(app(), true);
        sdk();
    }

    /** sends the broadcast as the phone's framework does, returns the result code it reads back */
    private int deliver(Intent intent) {
        // -1 is also the initial code passed to sendOrderedBroadcast, so it survives only when no
        // receiver sets a result; the array lets the anonymous receiver write the value back.
        final int[] code = {-1};
        // The result receiver runs after every other receiver, so getResultCode shows what the
        // app's receivers set.
        app().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                code[0] = getResultCode();
            }
        }, null, -1, null, null);
        // Idling the main looper runs the whole ordered delivery before the code is read.
        shadowOf(Looper.getMainLooper()).idle();
        return code[0];
    }

    /**
     * Packs the digits two per byte with the second digit in the high nibble, padding an odd count
     * with F; for example, 10086 becomes 10086F and then the bytes 0x01, 0x80 and 0xF6. Any
     * character other than a hex digit makes parseInt throw.
     */
    private static void semiOctets(ByteArrayOutputStream out, String digits) {
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
    }

    /** a GSM SMS-DELIVER PDU with a UCS-2 body */
    private static Intent sms(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes, so it is 11 for SPAMMER.
        pdu.write(from.length());
        pdu.write(0x81);
        semiOctets(pdu, from);
        pdu.write(0x00); // PID
        pdu.write(0x08); // UCS-2
        semiOctets(pdu, "26121812000000");
        // The length byte holds the body's byte count, 10 for hello; write keeps only the low
        // eight bits, so bodies longer than 255 bytes would get a wrong length.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text, 0, text.length);
        Intent intent = new Intent("android.intent.action.NEW_SMS_TO_BLACKLIST");
        intent.putExtra("pdus", new Object[] {pdu.toByteArray()});
        intent.putExtra("format", "3gpp");
        // Subscription 1 is what the tests later find in the log as simid=1.
        intent.putExtra(AbstractPhoneMsgReceiver.SUBSCRIPTION_KEY, 1);
        return intent;
    }

    private static Intent call(String number) {
        Intent intent = new Intent("android.intent.action.NEW_INCOMING_CALL");
        // The number travels in the PHONE_NUMBER extra, and subscription 1 shows up as simid=1 in
        // the call log.
        intent.putExtra("PHONE_NUMBER", number);
        intent.putExtra(AbstractPhoneMsgReceiver.SUBSCRIPTION_KEY, 1);
        return intent;
    }

    /**
     * Counts the rows matching a selection with its bound arguments, and closes the cursor before
     * returning.
     */
    private int rows(Uri uri, String selection, String... args) {
        Cursor c = resolver().query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private Notification blockNotification() {
        // Advances the main looper's clock by two seconds so that any delayed work posting
        // notification 888 runs before the notification is read.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(888);
    }

    @Test
    public void smsFromBlacklistedNumberIsBlockedLoggedAndNotified() {
        BlockUtils.insertBlackNumber(app(), SPAMMER);

        // Blocking sets the result to 1, logs the message with its body and SIM slot, and posts a
        // notification whose tap opens the SMS tab.
        assertEquals(1, deliver(sms(SPAMMER, "hello")));

        assertEquals(1, rows(FirewallLogSms.CONTENT_URI, "address=? AND body=? AND simid=1", SPAMMER, "hello"));
        Notification notification = blockNotification();
        assertNotNull(notification);
        assertEquals("oppo.intent.action.tab_sms_notification",
                shadowOf(notification.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void smsFromANumberBlacklistedForCallsOnlyPasses() {
        ContentValues callsOnly = new ContentValues();
        callsOnly.put("number", SPAMMER);
        // An entry stored with type 2 blocks this number's calls (result 1) but lets its SMS
        // through (result 0).
        callsOnly.put("type", 2);
        resolver().insert(com.oppo.blacklist.provider.BlacklistConstDefine.BlacklistTable.BLACKLIST_CONTENT_URI,
                callsOnly);

        assertEquals(0, deliver(sms(SPAMMER, "hello")));
        assertEquals(1, deliver(call(SPAMMER)));
    }

    @Test
    public void whitelistedSmsPassesEvenWithAKeyword() throws Exception {
        sdk().addKeyWord("中奖");
        BlockUtils.insertWhiteNumber(app(), "13800000002");

        assertEquals(0, deliver(sms("13800000002", "恭喜您中奖了")));
        // A second sender, not on the whitelist, is also let through here, and neither message is
        // logged.
        assertEquals(0, deliver(sms("10086", "恭喜您中奖了")));
        assertEquals(0, rows(FirewallLogSms.CONTENT_URI, null));
    }

    @Test
    public void keywordSmsIsBlockedOnlyWhileSmsBlockingIsOn() throws Exception {
        sdk().addKeyWord("中奖");

        // A message without the keyword passes with 0, while a message with it is blocked and
        // logged; once block_setting_switch is turned off, the keyword no longer blocks.
        assertEquals(0, deliver(sms("13800000003", "明天开会")));
        assertEquals(1, deliver(sms("13800000003", "恭喜您中奖了")));
        assertEquals(1, rows(FirewallLogSms.CONTENT_URI, "address=?", "13800000003"));

        ConfigUtils.updateNotifySwitch(app(), "block_setting_switch", false);
        assertEquals(0, deliver(sms("13800000003", "恭喜您又中奖了")));
    }

    @Test
    public void wapPushAndCloudSmsFromBlacklistedNumberAreBlocked() {
        BlockUtils.insertBlackNumber(app(), SPAMMER);

        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The sender in the push carries a /TYPE=PLMN suffix, yet the log row checked below stores
        // the bare number, with the content location as its body.
        byte[] from = (SPAMMER + "/TYPE=PLMN").getBytes(StandardCharsets.US_ASCII);
        pdu.write(0x8C); pdu.write(0x82);                      // m-notification-ind
        pdu.write(0x98); pdu.write('T'); pdu.write('1'); pdu.write(0);  // transaction id
        pdu.write(0x8D); pdu.write(0x90);                      // MMS 1.0
        pdu.write(0x89); pdu.write(from.length + 2); pdu.write(0x80);
        pdu.write(from, 0, from.length); pdu.write(0);         // from
        pdu.write(0x8A); pdu.write(0x80);                      // personal
        pdu.write(0x8E); pdu.write(0x01); pdu.write(0x40);     // size
        pdu.write(0x88); pdu.write(0x04); pdu.write(0x81); pdu.write(0x02); pdu.write(0x1C); pdu.write(0x20);
        byte[] location = "http://mms/1".getBytes(StandardCharsets.US_ASCII);
        pdu.write(0x83); pdu.write(location, 0, location.length); pdu.write(0);
        Intent push = new Intent("android.intent.action.NEW_WAPPUSH_TO_BLACKLIST");
        push.putExtra("data", pdu.toByteArray());
        // The push is blocked (result 1) and logged with the bare sender and the location as its
        // body.
        assertEquals(1, deliver(push));
        assertEquals(1, rows(FirewallLogSms.CONTENT_URI, "address=? AND body=?", SPAMMER, "http://mms/1"));

        Intent cloud = new Intent("android.intent.action.NEW_CLOUD_SMS_TO_BLACKLIST");
        cloud.putExtra("phone_number", SPAMMER);
        cloud.putExtra("body", "cloud hello");
        Bundle message = new Bundle();
        // The cloud message gives its SIM as the string 0 inside the oppo_message bundle, and the
        // assertion below expects that row to be logged with simid=1.
        message.putString("sim_id", "0");
        cloud.putExtra("oppo_message", message);
        assertEquals(1, deliver(cloud));
        assertEquals(1, rows(FirewallLogSms.CONTENT_URI, "body=? AND simid=1", "cloud hello"));
    }

    @Test
    public void callFromBlacklistedNumberIsRejectedOnlyWhileBlockingIsOn() {
        BlockUtils.insertBlackNumber(app(), SPAMMER);

        // A blacklisted caller gets 1 and one log row; an unlisted caller gets -1 and no row, and
        // the notification opens the call tab.
        assertEquals(1, deliver(call(SPAMMER)));
        assertEquals(1, rows(FirewallLogCall.CALLSLOG_CONTENT_URI, "number=? AND simid=1", SPAMMER));
        assertEquals(-1, deliver(call("13800000009")));
        assertEquals("oppo.intent.action.tab_call_notification",
                shadowOf(blockNotification().contentIntent).getSavedIntent().getAction());

        BlockUtils.setBlockSetting(app(), false);
        // With blocking off, the same caller passes with -1 and the log keeps only its one earlier
        // row.
        assertEquals(-1, deliver(call(SPAMMER)));
        assertEquals(1, rows(FirewallLogCall.CALLSLOG_CONTENT_URI, null));
    }

    @Test
    public void frameworkNotificationRequestOpensTheCallTab() {
        app().sendBroadcast(new Intent("oppo.intent.action.OPPO_ACTION_NOTIFICATION"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The framework's request alone posts notification 888, and its intent opens the call tab
        // with FLAG_ACTIVITY_CLEAR_TASK set.
        Intent opens = shadowOf(shadowOf(nm).getNotification(888).contentIntent).getSavedIntent();
        assertEquals("oppo.intent.action.tab_call_notification", opens.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, opens.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * Writes one name/value row into the holiday-mode states table, through the provider
     * registered in the holiday test.
     */
    private void holidayState(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        resolver().insert(HolidayMode.CONTENT_URI_STATES, values);
    }

    /** the clock the app reads, shifted by some hours */
    private static String hhmm(int offsetHours) {
        Time now = new Time();
        now.setToNow();
        // Adding 24 before the modulo keeps negative shifts in range; at hour 0, an offset of -1
        // gives (0 - 1 + 24) % 24 = 23. Minutes are kept, so the two bounds lie whole hours apart.
        return String.format("%02d:%02d", (now.hour + offsetHours + 24) % 24, now.minute);
    }

    @Test
    public void holidayModeRejectsCallsInsideItsWindowAndWritesAMissedCall() {
        // Blocking is switched off, so any rejection in this test comes from holiday mode alone;
        // the window runs from an hour before now to an hour after, and only the user-defined
        // contact group may ring.
        Robolectric.setupContentProvider(HolidayModeProvider.class,
                HolidayMode.AUTHORITY);
        BlockUtils.setBlockSetting(app(), false);
        holidayState("states_holiday_mode", "true");
        holidayState("states_holiday_mode_always", "false");
        holidayState("states_holiday_mode_time_start", hhmm(-1));
        holidayState("states_holiday_mode_time_end", hhmm(1));
        holidayState("states_holiday_mode_contacts_group", "user defined");
        ContentValues friend = new ContentValues();
        friend.put("name", "Friend");
        friend.put("number", "13912345678");
        resolver().insert(HolidayMode.CONTENT_URI_CONTACTS, friend);

        // A caller outside the group is rejected with 1, and a missed call of type 3
        // (CallLog.Calls.MISSED_TYPE) for that number is written to the system call log.
        assertEquals(1, deliver(call("13800000007")));
        ShadowContentResolver.InsertStatement missed = shadowOf(resolver()).getInsertStatements().stream()
                .filter(s -> CallLog.Calls.CONTENT_URI.equals(s.getUri())).findFirst().get();
        assertEquals("13800000007", missed.getContentValues().getAsString(CallLog.Calls.NUMBER));
        assertEquals(3, (int) missed.getContentValues().getAsInteger(CallLog.Calls.TYPE));

        // The group member passes even with a +86 prefix in front of the stored number.
        assertEquals(-1, deliver(call("+8613912345678")));

        // Moving the window two to three hours ahead puts now outside it, so the same stranger
        // passes with -1.
        holidayState("states_holiday_mode_time_start", hhmm(2));
        holidayState("states_holiday_mode_time_end", hhmm(3));
        assertEquals(-1, deliver(call("13800000007")));
    }

    @Test
    public void bootStartsTheBootServiceOnlyWhileBlockingIsOn() {
        // Boot starts BootReceiverService while blocking is on; once blocking is off, no service
        // is started.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BootReceiverService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        BlockUtils.setBlockSetting(app(), false);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
