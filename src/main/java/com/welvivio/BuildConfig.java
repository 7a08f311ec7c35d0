package com.welvivio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welvivio";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1210;
  public static final String VERSION_NAME = "1.2.10";
  public static final String OAK = "YOUR_OAK";
}
