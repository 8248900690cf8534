package com.sylelix.diamondsgrabs;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
