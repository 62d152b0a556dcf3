package de.elbetec.gg;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.elbetec.gg";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.4298";
  public static final int VERSION_CODE = 4298;
}
