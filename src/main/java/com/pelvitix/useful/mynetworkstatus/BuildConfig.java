package com.pelvitix.useful.mynetworkstatus;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
