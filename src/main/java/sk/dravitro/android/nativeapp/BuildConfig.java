package sk.dravitro.android.nativeapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "sk.dravitro.android.nativeapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "androidProduction";
  public static final int VERSION_CODE = 124;
  public static final String VERSION_NAME = "5.7";
}
