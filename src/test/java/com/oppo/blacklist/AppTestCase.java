package com.oppo.blacklist;

import android.app.Application;
import android.content.ContentResolver;

import com.evrovan.hmt.sdk.local.LocalDatabase;
import com.evrovan.hmt.sdk.manager.HmtSdkManager;
import com.evrovan.hmt.sdk.net.ServerConfig;
import com.evrovan.hmt.sdk.repository.NumberRepository;
import com.evrovan.hmt.server.NumberServer;
import com.oppo.blacklist.provider.SaferDatabaseHelper;

import java.io.IOException;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the app's tests: each test is a fresh app process, so the singletons that a process keeps
 * (the provider's database helper, the number SDK) are forgotten after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    private NumberServer server;

    @After
    public void forgetProcess() {
        if (server != null) {
            server.stop();
        }
        resetSingletons();
    }

    protected static void resetSingletons() {
        ReflectionHelpers.setStaticField(SaferDatabaseHelper.class, "sInstance", null);
        ReflectionHelpers.setStaticField(HmtSdkManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(NumberRepository.class, "instance", null);
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected ContentResolver resolver() {
        return app().getContentResolver();
    }

    /**
     * Robolectric answers an AsyncQueryHandler on the thread that asks, where Android answers on the
     * handler's own looper; screens that query from an AsyncTask get their background work run on the
     * main looper, so that the answer reaches their views on the thread that owns them.
     */
    protected static void runAsyncTasksOnMainLooper() {
        final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(main::post);
    }

    /** lets the app's background work and the main looper run until the condition holds */
    protected void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }

    /** a blocked call in the provider's log; read is the "new" column (0 = unread) */
    protected void logCall(String number, long date, int read) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("number", number);
        values.put("date", date);
        values.put("new", read);
        values.put("simid", 1);
        resolver().insert(com.oppo.blacklist.provider.BlacklistConstDefine.FirewallLogCall.CALLSLOG_CONTENT_URI,
                values);
    }

    /** a blocked SMS in the provider's log */
    protected void logSms(String address, String body, long date) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("firewall_log_time", date);
        resolver().insert(com.oppo.blacklist.provider.BlacklistConstDefine.FirewallLogSms.CONTENT_URI, values);
    }

    /** the stand-in number server on a free loopback port, with the SDK pointed at it */
    protected NumberServer startServer() throws IOException {
        server = NumberServer.start(0, "stubs/numbers.txt");
        System.setProperty(ServerConfig.SERVER_PROPERTY, server.getUrl());
        return server;
    }

    /** the SDK as the app started it (the provider inits it when the process starts) */
    protected HmtSdkManager sdk() throws InterruptedException {
        HmtSdkManager sdk = HmtSdkManager.getInstance();
        if (!sdk.isInit()) {
            sdk.init(app());
        }
        for (int i = 0; i < 200 && !sdk.isInit(); i++) {
            Thread.sleep(50);
        }
        if (!sdk.isInit()) {
            throw new AssertionError("number SDK did not initialize");
        }
        return sdk;
    }
}
