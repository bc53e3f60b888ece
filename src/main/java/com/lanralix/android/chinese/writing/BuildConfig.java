package com.lanralix.android.chinese.writing;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanralix.android.chinese.writing";
  public static final String BUILD_TYPE = "release";
  public static final String APP_NAME = "chinese-writing";
  public static final String CHINESE_WRITING_BANNER_ADS = "ca-app-pub-0000000000000000/0000000001";
  public static final String CHINESE_WRITING_INTERSITIAL_ADS = "ca-app-pub-0000000000000000/0000000002";
  public static final String CHINESE_WRITING_OPEN_ADS = "ca-app-pub-0000000000000000/0000000003";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.1.2";
}
