package io.audioengine.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  @Deprecated
  public static final String APPLICATION_ID = "io.audioengine.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "android";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "8.0.13";
  public static final String AUDIO_ENGINE_API_VERSION = "v4";
  public static final String AUDIO_ENGINE_ROOT = "https://api.findawayworld.com/";
  public static final String LIBRARY_PACKAGE_NAME = "io.audioengine.mobile";
}
