package id.daya.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "id.daya.pengelola";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pengelola";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "1.0.33";
  public static final String START_PAGE = "pengelola.html";
  public static final int BAR_COLOR = 0xFFA9150F;
}
