package com.google.android.gms.common;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int common_google_play_services_unknown_issue = 0x7f0b0003;
  }
}
