package com.tornevex.HouseOfFun;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig
{
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.tornevex.apk.houseoffun";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "GooglePlayPrasProdPras_arch";
    public static final int VERSION_CODE = 2119;
    public static final String VERSION_NAME = "5.27";
    // Fields from product flavor: GooglePlayPras
    public static final String FLAVOR_market = "GooglePlayPras";
    // Fields from product flavor: Pras_arch
    public static final String FLAVOR_arch = "Pras_arch";
    // Fields from product flavor: prod
    public static final String FLAVOR_mode = "prod";
}
