package com.ZENDAVEL.NVR.Vcam;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.ZENDAVEL.NVR.Vcam";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavorPublish";
  public static final int VERSION_CODE = 190417;
  public static final String VERSION_NAME = "1.1.2";
  // Fields from product flavor: flavorPublish
  public static final String app_id = "YOUR_APP_ID";
}
