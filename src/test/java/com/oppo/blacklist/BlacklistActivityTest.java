package com.oppo.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

public class BlacklistActivityTest extends AppTestCase {

    private BlacklistActivity start(Intent intent) {
        ActivityController<BlacklistActivity> controller = Robolectric.buildActivity(BlacklistActivity.class, intent);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void launcherOpensTheSettingsTab() {
        BlacklistActivity activity = start(new Intent(Intent.ACTION_MAIN));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.tab_pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, activity.getActionBar().getSelectedNavigationIndex());
    }
}
