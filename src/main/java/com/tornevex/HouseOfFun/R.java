package com.tornevex.HouseOfFun;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f050021;

    public static int notification_icon_color = 0x7f05025d;

    private color() {}
  }

  public static final class dimen {
    public static int pc_shadow_size = 0x7f06024c;

    private dimen() {}
  }

  public static final class drawable {
    public static int ic_launcher = 0x7f07009a;

    public static int ic_launcher_background = 0x7f07009b;

    public static int ic_launcher_foreground = 0x7f07009c;

    public static int ic_launcher_lollipop = 0x7f07009d;

    public static int ic_launcher_round = 0x7f07009e;

    public static int icon_coins = 0x7f0700a6;

    public static int icon_increase = 0x7f0700a7;

    public static int icon_turbo = 0x7f0700a8;

    public static int msg_icon = 0x7f0700c4;

    public static int pc_background = 0x7f0700dc;

    public static int pc_shadow_bottom = 0x7f0700dd;

    public static int pc_shadow_left = 0x7f0700de;

    public static int pc_shadow_right = 0x7f0700df;

    public static int pc_shadow_top = 0x7f0700e0;

    public static int state_collect_0 = 0x7f0700e5;

    public static int state_collect_1 = 0x7f0700e6;

    public static int state_collect_2 = 0x7f0700e7;

    public static int state_collect_3 = 0x7f0700e8;

    public static int state_collect_4 = 0x7f0700e9;

    public static int state_timer_0 = 0x7f0700ea;

    public static int state_timer_1 = 0x7f0700eb;

    public static int state_timer_2 = 0x7f0700ec;

    public static int state_timer_3 = 0x7f0700ed;

    public static int state_timer_4 = 0x7f0700ee;

    private drawable() {}
  }

  public static final class id {
    public static int OpenGL_View = 0x7f090007;

    public static int backgroundImage = 0x7f090064;

    public static int bicon = 0x7f09006a;

    public static int coinsImage = 0x7f090094;

    public static int coinsLayout = 0x7f090095;

    public static int collectHourlyAmount = 0x7f090097;

    public static int collectHourlyInPrefix = 0x7f090098;

    public static int collectHourlyTime = 0x7f090099;

    public static int hofText = 0x7f090105;

    public static int increaseImage = 0x7f090113;

    public static int increaseLayer = 0x7f090114;

    public static int mainLayout = 0x7f090129;

    public static int messageTextBottom = 0x7f090143;

    public static int notificationLayout = 0x7f090176;

    public static int notificationLayoutBig = 0x7f090177;

    public static int pcBackground = 0x7f09018d;

    public static int pcShadowBottom = 0x7f09018e;

    public static int pcShadowLeft = 0x7f09018f;

    public static int pcShadowRight = 0x7f090190;

    public static int pcShadowTop = 0x7f090191;

    public static int sicon = 0x7f0901c9;

    public static int timerLayer = 0x7f090212;

    public static int turboImage = 0x7f090222;

    public static int turboLayer = 0x7f090223;

    public static int wheelOfFunSpin = 0x7f090286;

    public static int widgetView = 0x7f090288;

    private id() {}
  }

  public static final class integer {
    public static int google_play_services_version = 0x7f0a0008;

    private integer() {}
  }

  public static final class layout {
    public static int collect_hourly_widget_layout = 0x7f0c0025;

    public static int main = 0x7f0c003f;

    public static int main_pc = 0x7f0c0040;

    public static int notification = 0x7f0c0073;

    public static int notification_above_12 = 0x7f0c0074;

    public static int notification_big = 0x7f0c0077;

    private layout() {}
  }

  public static final class raw {
    public static int hof_push_notification = 0x7f0e0001;

    public static int internal_hourly_bonus = 0x7f0e0002;

    private raw() {}
  }

  public static final class string {
    public static int achievement_album_set__go = 0x7f0f001b;

    public static int achievement_be_an_album_champ = 0x7f0f001c;

    public static int achievement_big_win_time__mega_win_time__super_win_time = 0x7f0f001d;

    public static int achievement_crown_around = 0x7f0f001e;

    public static int achievement_feel_the_rush = 0x7f0f001f;

    public static int achievement_for_gift_lovers = 0x7f0f0020;

    public static int achievement_just_in_case = 0x7f0f0021;

    public static int achievement_mission_slotspossible = 0x7f0f0022;

    public static int achievement_myscapes_away = 0x7f0f0023;

    public static int achievement_spin_til_ya_win = 0x7f0f0024;

    public static int achievement_spinathon = 0x7f0f0025;

    public static int achievement_take_it_to_a_new_level = 0x7f0f0026;

    public static int app_name = 0x7f0f0028;

    public static int cypaysdk_app_key = 0x7f0f0070;

    public static int cypaysdk_app_secret = 0x7f0f0071;

    public static int default_web_client_id = 0x7f0f0072;

    public static int facebook_app_id = 0x7f0f0077;

    public static int game_service_client_id = 0x7f0f007a;

    public static int game_services_project_id = 0x7f0f007b;

    public static int gcm_defaultSenderId = 0x7f0f007c;

    public static int google_api_key = 0x7f0f007d;

    public static int google_app_id = 0x7f0f007e;

    public static int google_crash_reporting_api_key = 0x7f0f007f;

    public static int hello = 0x7f0f0081;

    public static int loading = 0x7f0f0087;

    public static int notification_message = 0x7f0f00d0;

    public static int play_games_pkg_name = 0x7f0f00d7;

    public static int play_store_app_url = 0x7f0f00d8;

    public static int project_id = 0x7f0f00d9;

    public static int res_loader_begin = 0x7f0f00da;

    public static int res_loader_close = 0x7f0f00db;

    public static int res_loader_downloading = 0x7f0f00dc;

    public static int res_loader_fail_connection = 0x7f0f00dd;

    public static int res_loader_finish = 0x7f0f00de;

    public static int res_loader_no = 0x7f0f00df;

    public static int res_loader_play = 0x7f0f00e0;

    public static int res_loader_progress = 0x7f0f00e1;

    public static int res_loader_unpacking = 0x7f0f00e2;

    public static int res_loader_yes = 0x7f0f00e3;

    public static int vending_pkg_name = 0x7f0f00e9;

    private string() {}
  }

  public static final class style {
    public static int GCAlert = 0x7f100113;

    public static int GCOverlay = 0x7f100114;

    public static int Theme_AppCompat_Light_NoActionBar_FullScreen = 0x7f100226;

    private style() {}
  }

  public static final class xml {
    public static int collect_hourly_widget_info = 0x7f120002;

    public static int gma_ad_services_config = 0x7f120005;

    public static int network_security_config = 0x7f120006;

    private xml() {}
  }
}
