package com.elvedor.android.im;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.elvedor.android.im";
  public static final boolean DEV_MODE = false;
  public static final boolean IM_RUN_ALONE = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.elvedor.android.im";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
