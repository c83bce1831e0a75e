package com.jalritec.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg=2131034145;

    public static int blue=2131034146;

    public static int green=2131034207;

    public static int ic_launcher_background=2131034210;

    public static int line=2131034211;

    public static int muted=2131034866;

    public static int panel=2131034869;

    public static int panel2=2131034870;

    public static int red=2131034879;

    public static int text=2131034892;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_btn=2131165305;

    public static int bg_ctl=2131165306;

    public static int bg_ctl_danger=2131165307;

    public static int bg_ctl_on=2131165308;

    public static int bg_input=2131165309;

    public static int ic_launcher=2131165333;

    public static int ic_notif=2131165341;
  }

  public static final class id {
    private id() {}

    public static int btnJoin=2131230818;

    public static int btnLeave=2131230819;

    public static int btnMic=2131230820;

    public static int btnScreen=2131230821;

    public static int btnSpeaker=2131230822;

    public static int code=2131230845;

    public static int codeLabel=2131230846;

    public static int hint=2131230938;

    public static int msg=2131231005;

    public static int name=2131231030;

    public static int renderer=2131231089;

    public static int screenPlaceholder=2131231103;

    public static int status=2131231155;

    public static int title=2131231192;
  }

  public static final class layout {
    private layout() {}

    public static int activity_join=2131427356;

    public static int activity_meeting=2131427357;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=2131558400;

    public static int ic_launcher_background=2131558401;

    public static int ic_launcher_foreground=2131558402;

    public static int ic_launcher_round=2131558403;
  }

  public static final class string {
    private string() {}

    public static int action_join=2131689499;

    public static int app_name=2131689501;

    public static int hint_code=2131689526;

    public static int hint_name=2131689527;

    public static int join_sub=2131689531;

    public static int join_title=2131689532;

    public static int label_leave=2131689533;

    public static int label_mic=2131689534;

    public static int label_screen=2131689535;

    public static int label_speaker=2131689536;

    public static int no_screen=2131689637;

    public static int state_connected=2131689649;

    public static int state_connecting=2131689650;
  }

  public static final class style {
    private style() {}

    public static int Theme_Meet=2131755636;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config=2131886080;
  }
}
