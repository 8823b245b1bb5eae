package com.syvador.velograph_ii;

/**
 * Automatic BuildConfig for application module.
 *
 * This class contains automatically generated flags and values for the current
 * build type (release/debug), including the flavor name.
 *
 * Use this class at runtime to distinguish simulator flavor from the regular
 * release version of the application.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.syvador.velograph_ii.sim";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "simulator";
    public static final boolean IS_SIMULATOR = true;
    public static final int VERSION_CODE = 16006;
    public static final String VERSION_NAME = "1.6006";
}
