package com.oppo.blacklist;

import android.content.Context;

import com.evrovan.hmt.sdk.local.LocalDatabase;
import com.evrovan.hmt.sdk.manager.HmtSdkManager;
import com.evrovan.hmt.sdk.net.ServerConfig;
import com.evrovan.hmt.sdk.repository.NumberRepository;
import com.evrovan.hmt.server.NumberServer;

import java.io.IOException;

import org.robolectric.util.ReflectionHelpers;

/** Starts the stand-in number server and gives each test a fresh number SDK, as a new app process has. */
public final class NumberSdkSupport {

    private NumberSdkSupport() {
    }

    public static NumberServer startServer() throws IOException {
        NumberServer server = NumberServer.start(0, "stubs/numbers.txt");
        System.setProperty(ServerConfig.SERVER_PROPERTY, server.getUrl());
        return server;
    }

    /** forgets the singletons of an earlier test's process */
    public static void resetSdk() {
        ReflectionHelpers.setStaticField(HmtSdkManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(NumberRepository.class, "instance", null);
    }

    public static void awaitInit() throws InterruptedException {
        for (int i = 0; i < 200 && !HmtSdkManager.getInstance().isInit(); i++) {
            Thread.sleep(50);
        }
        if (!HmtSdkManager.getInstance().isInit()) {
            throw new AssertionError("number SDK did not initialize");
        }
    }

    public static HmtSdkManager initSdk(Context context) throws InterruptedException {
        resetSdk();
        HmtSdkManager.getInstance().init(context);
        awaitInit();
        return HmtSdkManager.getInstance();
    }
}
