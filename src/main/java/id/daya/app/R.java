package id.daya.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_notif = 0x7f05001b;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f090000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0001;
    public static int gcm_defaultSenderId = 0x7f0b001c;
    public static int google_api_key = 0x7f0b001d;
    public static int google_app_id = 0x7f0b001e;
    public static int google_crash_reporting_api_key = 0x7f0b001f;
    public static int google_storage_bucket = 0x7f0b0020;
    public static int project_id = 0x7f0b0021;
  }

  public static final class xml {
    private xml() {}

    public static int foto_paths = 0x7f0e0000;
  }
}
