package com.cyrero.kidswatch;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.cyrero.kidswatch";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "generic";
  public static final int VERSION_CODE = 121;
  public static final String VERSION_NAME = "1.1.1";
  public static final String PROVIDER_AUTHORITY = "com.cyrero.kidswatch.infoprovider";
  public static final boolean SECUREMODE = false;
  public static final boolean CHINA_FLAVOR = false;
  public static final boolean LOG_PRIVATE = false;
}
