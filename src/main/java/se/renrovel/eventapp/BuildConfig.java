package se.renrovel.eventapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "se.renrovel.openart";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "openart";
  public static final int VERSION_CODE = 110;
  public static final String VERSION_NAME = "1.0";
}
