package com.renlenix.aag;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
