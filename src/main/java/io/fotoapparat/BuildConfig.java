package io.fotoapparat;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.fotoapparat";
  public static final String BUILD_TYPE = "release";
}
