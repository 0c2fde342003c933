package com.evrofen.sark100;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
