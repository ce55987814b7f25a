package com.altarix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.altarix.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "0.2.2";
  public static final String UMAMI_WEBSITE_ID = "YOUR_UMAMI_WEBSITE_ID";
}
