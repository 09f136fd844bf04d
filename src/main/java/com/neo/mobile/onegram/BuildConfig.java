package com.neo.mobile.onegram;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.neo.mobile.onegram";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "base";
  public static final int VERSION_CODE = 1000071;
  public static final String VERSION_NAME = "0.9.0";
}
