package com.lantarel.dryfirepartimer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lantarel.dryfirepartimer";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.22";
  public static final int VERSION_CODE = 58;
}
