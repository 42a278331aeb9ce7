package io.evvotro.app;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int ic_tile = 0x7f07005d;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher            = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_round      = 0x7f0c0002;
  }
  public static final class color {
    private color() {}
    public static int bg          = 0x7f050022;
    public static int side        = 0x7f050054;
    public static int accent      = 0x7f050019;
    public static int icon_bg     = 0x7f050037;
  }
  public static final class string {
    private string() {}
    public static int status_connected  = 0x7f0d0028;
    public static int status_connecting = 0x7f0d0029;
    public static int action_disconnect = 0x7f0d001b;
    public static int err_core          = 0x7f0d0024;
    public static int err_permission    = 0x7f0d0025;
  }
  public static final class style {
    private style() {}
    public static int Theme_Evil = 0x7f0e010a;
  }
  public static final class xml {
    private xml() {}
    public static int data_extraction_rules = 0x7f100000;
    public static int update_paths          = 0x7f100001;
  }
}
