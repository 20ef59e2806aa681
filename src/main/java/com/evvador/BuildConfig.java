package com.evvador;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.addictillcp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "addictillcp";
  public static final int VERSION_CODE = 1011003;
  public static final String VERSION_NAME = "10.11.003-P";
}
