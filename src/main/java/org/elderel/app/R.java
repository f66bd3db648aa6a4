package org.elderel.app;

public final class R {
  private R() {}

  public static final class color {
    public static int launcher_background = 0x7f060041;

    private color() {}
  }

  public static final class drawable {
    public static int app_icon_artwork = 0x7f080059;
    public static int launch_logo = 0x7f08007f;
    public static int launcher_foreground = 0x7f080080;
    public static int login_google = 0x7f080081;
    public static int login_logo = 0x7f080082;
    public static int notification_article = 0x7f080084;
    public static int splash_artwork = 0x7f080095;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    private mipmap() {}
  }

  public static final class string {
    public static int default_web_client_id = 0x7f0f003f;
    public static int gcm_defaultSenderId = 0x7f0f0049;
    public static int google_api_key = 0x7f0f004d;
    public static int google_app_id = 0x7f0f004e;
    public static int google_crash_reporting_api_key = 0x7f0f004f;
    public static int google_storage_bucket = 0x7f0f0050;
    public static int project_id = 0x7f0f0097;

    private string() {}
  }

  public static final class style {
    public static int Theme_Elderel = 0x7f10010f;

    private style() {}
  }
}
