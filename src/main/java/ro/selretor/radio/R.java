package ro.selretor.radio;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int ic_launcher_background = 2130837508;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int facebook_icon = 2130968576;
    public static int rmm_logo = 2130968672;
    public static int tiktok_icon = 2130968673;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131230720;
    public static int ic_launcher_foreground = 2131230721;
    public static int ic_launcher_round = 2131230722;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_RMM = 2131361806;
  }
}
