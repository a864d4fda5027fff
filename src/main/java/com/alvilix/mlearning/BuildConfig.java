package com.alvilix.mlearning;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alvilix.mlearning";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cpoc";
  public static final int VERSION_CODE = 2166;
  public static final String VERSION_NAME = "3.2.2166";
  public static final String UPDATE_NAME = "cpoc";
  public static final String PORTAL_THIRD_APP_NAME = "学习平台";
  public static final String UPDATE_URL = "https://updates.example/download/app/update_v2.json";
  public static final String UPDATE_PROFILE = "update";
  public static final int DEBUG_MODE = 0;
  public static final String TEMPLATE = "default";
  public static final int MESSAGE_ID = 11;
  public static final String APP_NAME = "学习平台";
  public static final int APP_ID = 4;
  public static final String MESSAGE_KEY = "YOUR_MESSAGE_KEY";
}
