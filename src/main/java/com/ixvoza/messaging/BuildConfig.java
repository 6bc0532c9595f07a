package com.ixvoza.messaging;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixvoza.messaging";
  public static final String BUILD_TYPE = "unsigned";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 90721;
  public static final String VERSION_NAME = "9.7.21";
}
