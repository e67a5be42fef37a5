package com.yd.android.torsavex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.yd.android.torsavex";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "googleLandscape";
    public static final int VERSION_CODE = 56;
    public static final String VERSION_NAME = "3.5.2";
    // Fields from the variant
    public static final String FLAVOR_channel = "google";
    public static final String FLAVOR_screen = "landscape";
}
