package com.zalvavio.musicxand;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalvavio.musicxand";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1681;
  public static final String VERSION_NAME = "1.0.21";
}
