package com.bralanex.gopro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
