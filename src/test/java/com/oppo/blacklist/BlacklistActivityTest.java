/*
 * Drives the main blocking screen: a view pager with three tabs (call log, SMS log, settings), the
 * intent actions that choose the first tab, the master switch's consent dialogs, the settings that
 * depend on it, and the locale-change broadcast. start() builds a fresh activity for an intent and
 * idles the main looper. tap() clicks a preference row through the settings ListView, and drag()
 * swipes the pager with synthetic touch events. Each test tears down the screen it started before
 * AppTestCase clears the singletons.
 */
package com.oppo.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.oppo.blacklist.activity.CustomBlackListActivity;
import com.oppo.blacklist.activity.CustomKeywordSettingActivity;
import com.oppo.blacklist.activity.CustomWhiteListActivity;
import com.oppo.blacklist.utils.BlockUtils;
import com.oppo.blacklist.utils.ConfigUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class BlacklistActivityTest extends AppTestCase {

    private BlacklistActivity activity;
    private ActivityController<BlacklistActivity> controller;

    /** the previous screen goes away first, as a new task does */
    @After
    public void finishScreen() {
        // start() calls this too, so a test that starts twice finishes the first screen before
        // building the second. The null check keeps the @After call harmless when no screen was
        // started.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private BlacklistActivity start(String action) {
        finishScreen();
        // setup() takes the activity through create, start, resume and visible; the idle then runs
        // whatever the screen posted to the main looper while starting.
        controller = Robolectric.buildActivity(BlacklistActivity.class, new Intent(action)).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.tab_pager);
    }

    private PreferenceFragment settings() {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("BlockSettingFragment");
    }

    private Preference preference(String key) {
        return settings().findPreference(key);
    }

    /** taps a row of the settings list, as a finger does */
    private void tap(String key) {
        // Rows are matched by identity against the preference object, and the row at that adapter
        // position is clicked. The idle lets posted work and any dialog that opens complete.
        ListView list = (ListView) settings().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean checked(String key) {
        return ((android.preference.TwoStatePreference) preference(key)).isChecked();
    }

    private void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Drags along the vertical middle, first a tenth of the way and then the full distance, 10
        // ms apart. For example, 90% to 10% of the width is a leftward swipe across 80% of the
        // pager.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) / 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensTheSettingsTabAndTabsAndDragsChangeThePage() {
        start(Intent.ACTION_MAIN);
        ActionBar bar = activity.getActionBar();
        // A launcher start lands on index 2, the settings tab, with the pager and the action bar
        // agreeing.
        assertEquals(3, bar.getTabCount());
        assertEquals(2, pager().getCurrentItem());
        assertEquals(2, bar.getSelectedNavigationIndex());
        assertTrue(settings().getView().isShown());

        bar.selectTab(bar.getTabAt(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager().getCurrentItem());
        assertTrue(activity.getFragmentManager().findFragmentByTag("CallBlockLogFragment").getView().isShown());
        assertFalse(settings().getView().isShown());

        // A swipe from 90% to 10% of the width moves one page on to index 1, and the bar follows.
        // The short 40% to 50% drag leaves the pager on that page.
        drag(pager(), pager().getWidth() * 0.9f, pager().getWidth() * 0.1f);
        assertEquals(1, pager().getCurrentItem());
        assertEquals(1, bar.getSelectedNavigationIndex());
        drag(pager(), pager().getWidth() * 0.4f, pager().getWidth() * 0.5f);
        assertEquals(1, pager().getCurrentItem());
    }

    @Test
    public void aScreenOpenedOverAnotherLocksItsPagerWhileRowsAreSelected() {
        // One unread blocked call gives the call list a row to long-press.
        logCall("13800000001", System.currentTimeMillis(), 0);
        ActivityController<BlacklistActivity> first = Robolectric.buildActivity(BlacklistActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        // The first screen is paused and stopped but not destroyed, so the second screen starts
        // while the older instance is still alive; it is destroyed at the end.
        first.pause().stop();
        start("oppo.intent.action.tab_call_notification");
        ListView calls = (ListView) activity.getFragmentManager().findFragmentByTag("CallBlockLogFragment")
                .getView().findViewById(R.id.list);
        // The long press selects a row. While it is selected, the same swipe that turned a page in
        // the launcher test leaves the pager on index 0.
        calls.getOnItemLongClickListener().onItemLongClick(calls, calls.getAdapter().getView(0, null, calls), 0, 0);

        drag(pager(), pager().getWidth() * 0.9f, pager().getWidth() * 0.1f);
        assertEquals(0, pager().getCurrentItem());
        first.destroy();
    }

    @Test
    public void notificationActionsOpenTheCallOrSmsTab() {
        // The call notification action opens index 0 and the block SMS action opens index 1, in
        // both the pager and the bar.
        start("oppo.intent.action.tab_call_notification");
        assertEquals(0, pager().getCurrentItem());
        assertEquals(0, activity.getActionBar().getSelectedNavigationIndex());
        start("oppo.intent.action.blacklist.view_block_sms");
        assertEquals(1, pager().getCurrentItem());
        assertEquals(1, activity.getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void firstSwitchOnAsksForConsentAndKeepsTheDontAskAgainChoice() {
        start(Intent.ACTION_MAIN);
        // With blocking off, the first tap shows a consent dialog whose don't-ask-again box starts
        // ticked.
        tap("blocksetting_switch");

        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((CheckBox) consent.findViewById(android.R.id.checkbox)).isChecked());
        // Back leaves the dialog showing, so only its buttons close it.
        consent.onBackPressed();
        assertTrue(consent.isShowing());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Accepting with the box ticked turns blocking on and sets popup_blacklist_dialog. The
        // later off and on taps open no new dialog, since the latest dialog is still the consent
        // one.
        assertTrue(BlockUtils.getBlockSetting(app()));
        assertTrue(checked("blocksetting_switch"));
        assertTrue(BlockUtils.getBlacklistSetting(app(), "popup_blacklist_dialog"));

        tap("blocksetting_switch");
        assertFalse(BlockUtils.getBlockSetting(app()));
        tap("blocksetting_switch");
        assertTrue(BlockUtils.getBlockSetting(app()));
        assertEquals(consent, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusingWithTheBoxTickedAsksThroughTheSecondDialogNextTime() {
        start(Intent.ACTION_MAIN);
        tap("blocksetting_switch");
        // Refusing leaves blocking off, unchecks the switch and shows the block_reject_content
        // message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(BlockUtils.getBlockSetting(app()));
        assertFalse(checked("blocksetting_switch"));
        assertEquals(app().getString(R.string.block_reject_content),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // After a refusal with the box ticked, the next tap opens the dialog titled
        // block_settings_second_title. Accepting it turns blocking on while
        // popup_blacklist_second_dialog stays false.
        tap("blocksetting_switch");
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.block_settings_second_title), shadowOf(second).getTitle().toString());
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BlockUtils.getBlockSetting(app()));
        assertFalse(BlockUtils.getBlacklistSetting(app(), "popup_blacklist_second_dialog"));
    }

    @Test
    public void smsSwitchAndDelayRingWriteTheirSettings() {
        // Blocking is on before the screen starts, so the SMS switch and the keyword entry are
        // enabled from the outset.
        BlockUtils.setBlockSetting(app(), true);
        start(Intent.ACTION_MAIN);
        assertTrue(checked("sms_blocksetting_switch"));
        assertTrue(preference("custom_keyword").isEnabled());

        tap("sms_blocksetting_switch");
        // The SMS switch is kept in the Config table as block_setting_switch and read through
        // ConfigUtils.getStatus; the keyword entry is enabled only while that switch is on.
        assertFalse(ConfigUtils.getStatus(app(), "block_setting_switch"));
        assertFalse(preference("custom_keyword").isEnabled());
        tap("sms_blocksetting_switch");
        assertTrue(ConfigUtils.getStatus(app(), "block_setting_switch"));
        assertTrue(preference("custom_keyword").isEnabled());

        // Turning the master switch off disables both the SMS switch and the keyword entry.
        tap("blocksetting_switch");
        assertFalse(BlockUtils.getBlockSetting(app()));
        assertFalse(preference("sms_blocksetting_switch").isEnabled());
        assertFalse(preference("custom_keyword").isEnabled());

        // One tap on the delay-ring preference writes delayring = 1 to the system settings, up
        // from the default 0.
        tap("oppo_delay_ring");
        assertEquals(1, Settings.System.getInt(app().getContentResolver(), "delayring", 0));
    }

    @Test
    public void settingsEntriesOpenTheirScreens() {
        BlockUtils.setBlockSetting(app(), true);
        start(Intent.ACTION_MAIN);
        // getNextStartedActivity takes started intents in order, so each assertion reads the
        // screen opened by the tap just before it.
        tap("custom_keyword");
        assertEquals(CustomKeywordSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap("custom_whitelist");
        assertEquals(CustomWhiteListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap("custom_blacklist");
        assertEquals(CustomBlackListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void localeChangeClearsTheNotificationWhenTheNotificationSettingIsOn() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(app()).setSmallIcon(R.drawable.block_notify_small).build();

        // 888 is the id ConfigUtils.cancelNotify passes. With notification_switch unset, a locale
        // change leaves the notification posted; once that preference is true, the same broadcast
        // removes it.
        nm.notify(888, notification);
        app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(nm).getNotification(888));

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("notification_switch", true).commit();
        app().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(888));
    }
}
