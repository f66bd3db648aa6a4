package org.elderel.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.elderel.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.4.13";
  public static final String API_BASE_URL = "https://api.service.example/api/v1";
  public static final String APP_ENVIRONMENT = "production";
  public static final String GOOGLE_SERVER_CLIENT_ID = "YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com";
  public static final String HAWK_DSN = "https://YOUR_HAWK_INTEGRATION_TOKEN@k1.hawk.so/0";
  public static final String INITIAL_LANGUAGE = "";
  public static final String MOCK_AUTHENTICATED = "";
  public static final boolean MOCK_FEED_UPDATES_DEMO = false;
  public static final String MOCK_SUBSCRIPTION = "pro";
}
