package org.elderel.app;

/**
 * Automatically generated file. DO NOT MODIFY
 * (the build copies it with the elderel.* Maven properties of the root pom.xml filled in)
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.elderel.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.4.13";
  public static final String API_BASE_URL = "${elderel.apiBaseUrl}";
  public static final String APP_ENVIRONMENT = "${elderel.environment}";
  public static final String GOOGLE_SERVER_CLIENT_ID = "${elderel.googleServerClientId}";
  public static final String HAWK_DSN = "${elderel.hawkDsn}";
  public static final String INITIAL_LANGUAGE = "${elderel.initialLanguage}";
  public static final String MOCK_AUTHENTICATED = "${elderel.mockAuthenticated}";
  public static final boolean MOCK_FEED_UPDATES_DEMO = ${elderel.mockFeedUpdatesDemo};
  public static final String MOCK_SUBSCRIPTION = "${elderel.mockSubscription}";
}
