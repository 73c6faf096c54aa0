package io.github.norvivan.yandexgopatcher;

public final class R {
  private R() {}
  public static final class string {
    private string() {}
    public static int app_name = 0x7f010000;
    public static int xposed_description = 0x7f010001;
  }
  public static final class style {
    private style() {}
    public static int Theme_YandexGOPatcher = 0x7f020000;
  }
}
