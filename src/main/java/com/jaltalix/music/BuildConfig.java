package com.jaltalix.music;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "com.jaltalix.music";

  public static final String BUILD_TYPE = "debug";

  public static final int VERSION_CODE = 20;

  public static final String VERSION_NAME = "1.1";

  public static final String GIT_SHA = "d79376f";
}
