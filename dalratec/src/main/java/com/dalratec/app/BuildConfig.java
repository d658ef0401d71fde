package com.dalratec.app;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
