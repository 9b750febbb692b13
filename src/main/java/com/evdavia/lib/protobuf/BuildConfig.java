package com.evdavia.lib.protobuf;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.evdavia.lib.protobuf";
  @Deprecated
  public static final String APPLICATION_ID = "com.evdavia.lib.protobuf";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lib";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
