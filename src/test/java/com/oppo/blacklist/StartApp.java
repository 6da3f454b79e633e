/*
 * Runs the app once under Robolectric with native graphics as a manual start. It registers the
 * holiday-mode and number-area providers and, when start.call is given, blocks an incoming call
 * from that number. It then opens BlacklistActivity with the launcher category and either
 * ACTION_MAIN or the start.action property. It prints the action bar tabs with the selected one in
 * brackets, walks the visible pager views to print their texts and switch states, and saves the
 * decor view as a PNG.
 */
package com.oppo.blacklist;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.oppo.blacklist.holidaymode.HolidayMode;
import com.oppo.blacklist.utils.BlockUtils;
import com.oppo.holidaymode.db.HolidayModeProvider;
import com.oppo.numberarea.NumberAreaProvider;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start: opens the app as the launcher does (or with -Dstart.action=ACTION),
 * after a blocked call from NUMBER with -Dstart.call=NUMBER,
 * prints what the screen shows and saves the window as target/start.png.
 * Run: mvn -B test -Dtest=StartApp [-Dstart.action=oppo.intent.action.tab_sms_notification] [-Dstart.call=NUMBER]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Both providers are registered under their authorities before the call broadcast is
        // handled or the screen starts.
        Robolectric.setupContentProvider(HolidayModeProvider.class, HolidayMode.AUTHORITY);
        Robolectric.setupContentProvider(NumberAreaProvider.class, "inquirenoarea");
        String call = System.getProperty("start.call");
        if (call != null) {
            // blocking on, the number on the blacklist, and its call handed in as the phone's framework does
            Context app = RuntimeEnvironment.getApplication();
            BlockUtils.setBlockSetting(app, true);
            BlockUtils.insertBlackNumber(app, call);
            // An ordered broadcast carrying the number in PHONE_NUMBER; the idle runs its
            // receivers before the screen opens.
            app.sendOrderedBroadcast(new Intent("android.intent.action.NEW_INCOMING_CALL").putExtra("PHONE_NUMBER", call), null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent intent = new Intent(System.getProperty("start.action", Intent.ACTION_MAIN));
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(BlacklistActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ActionBar bar = activity.getActionBar();
        StringBuilder tabs = new StringBuilder("tabs:");
        for (int i = 0; i < bar.getTabCount(); i++) {
            boolean selected = i == bar.getSelectedNavigationIndex();
            // With three tabs and index 2 selected, for example, the line reads "tabs: A B [C]".
            tabs.append(selected ? " [" : " ").append(bar.getTabAt(i).getText()).append(selected ? "]" : "");
        }
        System.out.println(tabs);
        print(activity.findViewById(R.id.tab_pager), "  ");

        View window = activity.getWindow().getDecorView();
        // Sized to the decor view as laid out by setup(). PNG is lossless, so the quality of 100
        // only fills the argument.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window saved as target/start.png");
    }

    /**
     * Depth-first, skipping hidden views and their subtrees. CompoundButton is tested before
     * TextView because it is a TextView too, so switches print their on or off state. An empty
     * TextView is not a ViewGroup and prints nothing. The indent is passed on unchanged, so the
     * output stays flat.
     */
    private static void print(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof CompoundButton) {
            System.out.println(indent + (((CompoundButton) view).isChecked() ? "[on] " : "[off] ")
                    + ((CompoundButton) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText()
                    + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
