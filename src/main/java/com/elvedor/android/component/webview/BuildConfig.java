package com.elvedor.android.component.webview;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.elvedor.android.component.webview";
  public static final boolean DEV_MODE = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.elvedor.android.component.webview";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
