package com.ralvofen.digidriver;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.ralvofen.digidriver";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.8";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 18;
}
