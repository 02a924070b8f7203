package androidx.startup;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int androidx_startup = 0x7f0b0002;
  }
}
