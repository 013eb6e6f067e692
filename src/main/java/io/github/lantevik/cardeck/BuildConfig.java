package io.github.lantevik.cardeck;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "io.github.lantevik.cardeck";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "standard";

  public static final int VERSION_CODE = 13000000;

  public static final String VERSION_NAME = "0.1.30.0";

  // Display string
  public static final String DISPLAY_VERSION = "0.1.30";
}
