package com.mellebex.omnitouch2;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131034207;

    private color() {}
  }

  public static final class drawable {
    public static int bg_agent_bubble = 2131165305;

    public static int bg_input = 2131165306;

    public static int bg_result_card = 2131165307;

    public static int bg_user_bubble = 2131165308;

    public static int ic_launcher_foreground = 2131165332;

    public static int orb_capsule_bg = 2131165413;

    public static int orb_visual = 2131165414;

    public static int toast_background = 2131165416;

    public static int toast_white_background = 2131165417;

    private drawable() {}
  }

  public static final class id {
    public static int btn_check_service = 2131230818;

    public static int btn_plus = 2131230819;

    public static int btn_real_time_test = 2131230820;

    public static int btn_send = 2131230821;

    public static int btn_test_click = 2131230822;

    public static int btn_test_desensitize = 2131230823;

    public static int btn_test_email_input = 2131230824;

    public static int btn_test_field_detection = 2131230825;

    public static int btn_test_password_input = 2131230826;

    public static int btn_test_phone_input = 2131230827;

    public static int btn_test_smart_content = 2131230828;

    public static int btn_test_smart_input = 2131230829;

    public static int btn_test_stats = 2131230830;

    public static int btn_test_text_input = 2131230831;

    public static int btn_test_ui_tree = 2131230832;

    public static int btn_test_url_input = 2131230833;

    public static int btn_voice = 2131230834;

    public static int bubble_agent = 2131230835;

    public static int bubble_user = 2131230836;

    public static int card_result = 2131230841;

    public static int container_card_items = 2131230865;

    public static int container_chips = 2131230866;

    public static int et_email_input = 2131230921;

    public static int et_input = 2131230922;

    public static int et_password_input = 2131230923;

    public static int et_phone_input = 2131230924;

    public static int et_test_input = 2131230925;

    public static int et_url_input = 2131230926;

    public static int input_row = 2131230972;

    public static int iv_user_image = 2131230977;

    public static int rv_chat = 2131231116;

    public static int tv_agent_message = 2131231224;

    public static int tv_agent_time = 2131231225;

    public static int tv_card_footer = 2131231226;

    public static int tv_card_title = 2131231227;

    public static int tv_real_time_info = 2131231228;

    public static int tv_status = 2131231229;

    public static int tv_user_message = 2131231230;

    public static int tv_user_time = 2131231231;

    private id() {}
  }

  public static final class layout {
    public static int activity_chat = 2131427356;

    public static int activity_test = 2131427357;

    public static int item_chat_message = 2131427376;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class string {
    public static int accessibility_service_description = 2131689499;

    public static int app_name = 2131689501;

    private string() {}
  }

  public static final class style {
    public static int Theme_OmniTouch = 2131755633;

    public static int Theme_Transparent = 2131755634;

    private style() {}
  }

  public static final class xml {
    public static int accessibility_service_config = 2131886080;

    public static int file_paths = 2131886081;

    private xml() {}
  }
}
