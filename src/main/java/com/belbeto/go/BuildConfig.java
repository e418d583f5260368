package com.belbeto.go;

public final class BuildConfig {
    public static final String VERSION_NAME = "1.9.0";
    public static final int VERSION_CODE = 11;
    public static final String SERVER = "https://www.courier.example";
    public static final String FLAVOR = "play";
    public static final boolean HTTPS_ONLY = true;

    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.belbeto.go";
}
