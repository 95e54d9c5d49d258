package com.obtenor.amigosrs;

@SuppressWarnings("ALL")
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.obtenor.amigosrs";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 581000;
    public static final String VERSION_NAME = "5.8.1";
}
