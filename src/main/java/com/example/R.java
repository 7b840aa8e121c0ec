package com.example;

public final class R {

  private R() {}

  public static final class color {
    public static int black = 0x7f060022;
    public static int purple_200 = 0x7f060058;
    public static int purple_500 = 0x7f060059;
    public static int purple_700 = 0x7f06005a;
    public static int teal_200 = 0x7f060067;
    public static int teal_700 = 0x7f060068;
    public static int white = 0x7f06006d;

    private color() {}
  }

  public static final class drawable {
    public static int bj = 0x7f080056;
    public static int ic_launcher_background = 0x7f08007c;
    public static int ic_launcher_foreground = 0x7f08007d;
    public static int ic_x0_logo = 0x7f08007e;
    public static int ic_x0_logo_white = 0x7f08007f;
    public static int x0_bai = 0x7f08008f;
    public static int x0_bai_tm = 0x7f080090;
    public static int x0_hei_tm = 0x7f080091;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001e;

    private string() {}
  }

  public static final class style {
    public static int Theme_MyApplication = 0x7f10010e;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f120000;
    public static int data_extraction_rules = 0x7f120001;

    private xml() {}
  }
}
