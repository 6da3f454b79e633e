package com.oppo.blacklist;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
