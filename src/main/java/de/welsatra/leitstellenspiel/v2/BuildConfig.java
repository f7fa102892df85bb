package de.welsatra.leitstellenspiel.v2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.welsatra.missionchief.v2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "us";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "2.1.4";
}
