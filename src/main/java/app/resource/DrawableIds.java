/*
 * Maps drawable names to integer resource ids through public static final int fields, and holds no
 * methods and no mutable state. All but two fields are compile-time constants. Their hex literals
 * are copied into any class that reads them, so a changed value here only reaches those callers
 * once they are recompiled. The other two fields, shadow and touch_ball, are left blank and filled
 * in by the static block at the end, which copies their values from R.drawable when the class is
 * initialized. Fields are listed in ASCII order of name, and the literal values rise strictly in
 * that same order.
 */
package app.resource;

/**
 * Declares no instance fields, constructors or methods, and every member is static, so nothing
 * depends on creating an instance. Being final, it cannot be subclassed to add further ids under
 * this type.
 */
public final class DrawableIds {
    /**
     * Starts the literal run at 0x7f080006. From here on, each literal is larger than the one
     * before it, so no two literal fields share a value. For example, 0x7f080006 is followed by
     * 0x7f080007 one entry later. A field added out of name order, or with a number already in
     * use, would break both the rising order and the uniqueness.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080006;
    public static final int abc_action_bar_item_background_material = 0x7f080007;
    public static final int abc_btn_borderless_material = 0x7f080008;
    public static final int abc_btn_check_material = 0x7f080009;
    /**
     * The _anim variant sits right after its base name because a name that is a prefix of another
     * sorts first in ASCII order. The two ids differ by one: 0x7f080009 and 0x7f08000a.
     */
    public static final int abc_btn_check_material_anim = 0x7f08000a;
    /**
     * The _000 and _015 suffixes are part of the names and are kept digit for digit. As text, 000
     * sorts before 015, which matches the rising ids 0x7f08000b and 0x7f08000c.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000b;
    public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000c;
    public static final int abc_btn_colored_material = 0x7f08000d;
    public static final int abc_btn_default_mtrl_shape = 0x7f08000e;
    public static final int abc_btn_radio_material = 0x7f08000f;
    public static final int abc_btn_radio_material_anim = 0x7f080010;
    public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080011;
    public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080012;
    /**
     * The zero padding in 00001 and 00012 keeps text order and numeric order in step, giving
     * 0x7f080013 and then 0x7f080014.
     */
    public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080013;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080014;
    public static final int abc_cab_background_internal_bg = 0x7f080015;
    public static final int abc_cab_background_top_material = 0x7f080016;
    public static final int abc_cab_background_top_mtrl_alpha = 0x7f080017;
    public static final int abc_control_background_material = 0x7f080018;
    public static final int abc_dialog_material_background = 0x7f080019;
    public static final int abc_edit_text_material = 0x7f08001a;
    public static final int abc_ic_ab_back_material = 0x7f08001b;
    public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001c;
    public static final int abc_ic_clear_material = 0x7f08001d;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08001e;
    public static final int abc_ic_go_search_api_material = 0x7f08001f;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080020;
    public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080021;
    public static final int abc_ic_menu_overflow_material = 0x7f080022;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080023;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080024;
    public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080025;
    public static final int abc_ic_search_api_material = 0x7f080026;
    public static final int abc_ic_star_black_16dp = 0x7f080027;
    public static final int abc_ic_star_black_36dp = 0x7f080028;
    public static final int abc_ic_star_black_48dp = 0x7f080029;
    public static final int abc_ic_star_half_black_16dp = 0x7f08002a;
    public static final int abc_ic_star_half_black_36dp = 0x7f08002b;
    public static final int abc_ic_star_half_black_48dp = 0x7f08002c;
    public static final int abc_ic_voice_search_api_material = 0x7f08002d;
    public static final int abc_item_background_holo_dark = 0x7f08002e;
    public static final int abc_item_background_holo_light = 0x7f08002f;
    public static final int abc_list_divider_material = 0x7f080030;
    public static final int abc_list_divider_mtrl_alpha = 0x7f080031;
    public static final int abc_list_focused_holo = 0x7f080032;
    public static final int abc_list_longpressed_holo = 0x7f080033;
    public static final int abc_list_pressed_holo_dark = 0x7f080034;
    public static final int abc_list_pressed_holo_light = 0x7f080035;
    public static final int abc_list_selector_background_transition_holo_dark = 0x7f080036;
    public static final int abc_list_selector_background_transition_holo_light = 0x7f080037;
    public static final int abc_list_selector_disabled_holo_dark = 0x7f080038;
    public static final int abc_list_selector_disabled_holo_light = 0x7f080039;
    public static final int abc_list_selector_holo_dark = 0x7f08003a;
    public static final int abc_list_selector_holo_light = 0x7f08003b;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08003c;
    public static final int abc_popup_background_mtrl_mult = 0x7f08003d;
    /**
     * The three ratingbar entries sort as indicator, material, small, because 'i' < 'm' < 's'.
     * They take three adjacent ids, 0x7f08003e to 0x7f080040.
     */
    public static final int abc_ratingbar_indicator_material = 0x7f08003e;
    public static final int abc_ratingbar_material = 0x7f08003f;
    public static final int abc_ratingbar_small_material = 0x7f080040;
    public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080041;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080042;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080043;
    public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080044;
    public static final int abc_scrubber_track_mtrl_alpha = 0x7f080045;
    public static final int abc_seekbar_thumb_material = 0x7f080046;
    public static final int abc_seekbar_tick_mark_material = 0x7f080047;
    public static final int abc_seekbar_track_material = 0x7f080048;
    public static final int abc_spinner_mtrl_am_alpha = 0x7f080049;
    public static final int abc_spinner_textfield_background_material = 0x7f08004a;
    public static final int abc_switch_thumb_material = 0x7f08004b;
    public static final int abc_switch_track_mtrl_alpha = 0x7f08004c;
    public static final int abc_tab_indicator_material = 0x7f08004d;
    public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004e;
    public static final int abc_text_cursor_material = 0x7f08004f;
    public static final int abc_text_select_handle_left_mtrl_dark = 0x7f080050;
    public static final int abc_text_select_handle_left_mtrl_light = 0x7f080051;
    public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f080052;
    public static final int abc_text_select_handle_middle_mtrl_light = 0x7f080053;
    public static final int abc_text_select_handle_right_mtrl_dark = 0x7f080054;
    public static final int abc_text_select_handle_right_mtrl_light = 0x7f080055;
    public static final int abc_textfield_activated_mtrl_alpha = 0x7f080056;
    public static final int abc_textfield_default_mtrl_alpha = 0x7f080057;
    public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080058;
    public static final int abc_textfield_search_default_mtrl_alpha = 0x7f080059;
    public static final int abc_textfield_search_material = 0x7f08005a;
    /**
     * Closes the abc_ block. All 86 abc_ fields, from 0x7f080006 up to this 0x7f08005b, are
     * consecutive with no skipped value: 0x5b - 0x06 + 1 = 91 - 6 + 1 = 86.
     */
    public static final int abc_vector_test = 0x7f08005b;
    /**
     * The run stays unbroken for three more fields: 0x7f08005c here, then 0x7f08005d and
     * 0x7f08005e for the two anim_ names. 'c' sorts before 's', so anim_connecting comes first.
     */
    public static final int about_update_error_hint = 0x7f08005c;
    public static final int anim_connecting = 0x7f08005d;
    public static final int anim_start_screen_connecting = 0x7f08005e;
    /**
     * This is the first gap in the literal run. 0x7f08005e is followed by 0x7f080060, so no
     * literal field holds 0x7f08005f. Gaps recur often below, for example 0x7f080060 to 0x7f080064
     * on the next field. Stepping from one id by adding one can therefore land on a number that no
     * field in this class names.
     */
    public static final int audio_list_empty = 0x7f080060;
    /**
     * The bare name bg sorts ahead of every bg_ name because it is a prefix of them. The bg_ block
     * that follows runs from 0x7f080065 to 0x7f0800c3, with several gaps along the way.
     */
    public static final int bg = 0x7f080064;
    public static final int bg_audio_normal = 0x7f080065;
    public static final int bg_audio_press = 0x7f080066;
    public static final int bg_back = 0x7f080067;
    public static final int bg_btn_nfc_write = 0x7f08006e;
    /**
     * In each _normal/_press pair, normal sorts first because 'n' < 'p'. So the normal id is one
     * lower than its press id, as with 0x7f080076 and 0x7f080077. Some pairs end in _press and
     * others in _pressed. The suffix is part of the name and has to be written exactly as
     * declared.
     */
    public static final int bg_connect_device_normal = 0x7f080076;
    public static final int bg_connect_device_press = 0x7f080077;
    public static final int bg_controller_left_key_normal = 0x7f080078;
    public static final int bg_controller_left_key_press = 0x7f080079;
    public static final int bg_controller_popup = 0x7f08007a;
    public static final int bg_controller_right_key_normal = 0x7f08007b;
    public static final int bg_controller_right_key_press = 0x7f08007c;
    public static final int bg_dialog = 0x7f08007d;
    public static final int bg_dialog_buttom = 0x7f08007e;
    public static final int bg_dialog_buttom_left = 0x7f08007f;
    public static final int bg_dialog_buttom_right = 0x7f080080;
    public static final int bg_dialog_iknow = 0x7f080081;
    public static final int bg_dialog_top = 0x7f080082;
    public static final int bg_disconnect_normal = 0x7f080083;
    public static final int bg_disconnect_press = 0x7f080084;
    /**
     * bg_function and its twelve bg_function_ extensions fill 0x7f080088 to 0x7f080094 without a
     * gap: 0x94 - 0x88 + 1 = 148 - 136 + 1 = 13 fields. Then the run jumps on at bg_hide.
     */
    public static final int bg_function = 0x7f080088;
    public static final int bg_function_audio_video = 0x7f080089;
    public static final int bg_function_camera = 0x7f08008a;
    public static final int bg_function_controller = 0x7f08008b;
    public static final int bg_function_desktop = 0x7f08008c;
    public static final int bg_function_document = 0x7f08008d;
    public static final int bg_function_microphone = 0x7f08008e;
    public static final int bg_function_open_application = 0x7f08008f;
    public static final int bg_function_photo = 0x7f080090;
    public static final int bg_function_serverscreen = 0x7f080091;
    public static final int bg_function_snapshot = 0x7f080092;
    public static final int bg_function_speech_tool = 0x7f080093;
    public static final int bg_function_start_screen_normal = 0x7f080094;
    /**
     * bg_hide at 0x7f080095 and bg_show at 0x7f0800a9 are far apart even though they form a
     * natural pair. Ids follow name order, not meaning, so every name from bg_image_ through
     * bg_search_ falls between them.
     */
    public static final int bg_hide = 0x7f080095;
    public static final int bg_image_bottom_circle = 0x7f08009a;
    public static final int bg_image_left_circle = 0x7f08009b;
    public static final int bg_image_right_circle = 0x7f08009c;
    public static final int bg_image_round_circles = 0x7f08009d;
    public static final int bg_image_top_circle = 0x7f08009e;
    public static final int bg_key_pad = 0x7f08009f;
    public static final int bg_nfc_waiting = 0x7f0800a2;
    public static final int bg_photo_clear_brush_normal = 0x7f0800a3;
    public static final int bg_photo_clear_brush_press = 0x7f0800a4;
    public static final int bg_screen_projection = 0x7f0800a5;
    public static final int bg_search_normal = 0x7f0800a6;
    public static final int bg_search_press = 0x7f0800a7;
    public static final int bg_show = 0x7f0800a9;
    public static final int bg_speech_do = 0x7f0800aa;
    public static final int bg_start_screen_normal = 0x7f0800ad;
    public static final int bg_start_screen_press = 0x7f0800ae;
    public static final int bg_video_chart = 0x7f0800b4;
    public static final int bg_video_exit = 0x7f0800b5;
    public static final int bg_video_exit_normal = 0x7f0800b6;
    public static final int bg_video_exit_press = 0x7f0800b7;
    public static final int bg_video_list = 0x7f0800b8;
    public static final int bg_video_list_screen_projection = 0x7f0800b9;
    public static final int bg_video_list_screen_projection_normal = 0x7f0800ba;
    public static final int bg_video_list_screen_projection_press = 0x7f0800bb;
    public static final int bg_video_normal = 0x7f0800bc;
    public static final int bg_video_press = 0x7f0800bd;
    public static final int bg_video_screen_projection = 0x7f0800be;
    public static final int bg_video_screen_projection_normal = 0x7f0800bf;
    public static final int bg_video_screen_projection_press = 0x7f0800c0;
    public static final int bg_video_seekbar = 0x7f0800c1;
    public static final int bg_wifi_info = 0x7f0800c3;
    /**
     * Starts the btn_ block at 0x7f0800c9, directly after the gap that follows bg_wifi_info at
     * 0x7f0800c3.
     */
    public static final int btn_blue_selector = 0x7f0800c9;
    public static final int btn_camera_capture = 0x7f0800ca;
    public static final int btn_camera_close = 0x7f0800cb;
    public static final int btn_camera_light = 0x7f0800cc;
    public static final int btn_camera_menu_hide = 0x7f0800cd;
    public static final int btn_camera_menu_show = 0x7f0800ce;
    public static final int btn_camera_microphone = 0x7f0800cf;
    public static final int btn_camera_switch = 0x7f0800d0;
    public static final int btn_checkbox_checked_mtrl = 0x7f0800d1;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f0800d2;
    public static final int btn_checkbox_unchecked_mtrl = 0x7f0800d3;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f0800d4;
    /**
     * btn_close_remote and its _normal and _pressed companions take three consecutive ids,
     * 0x7f0800d5 to 0x7f0800d7. The plain name sorts first because it is a prefix of the other
     * two. The same three-id shape repeats for btn_doc_cast (0x7f0800db to 0x7f0800dd),
     * btn_enter_camera, btn_hide_menu, both btn_key_ names and others below.
     */
    public static final int btn_close_remote = 0x7f0800d5;
    public static final int btn_close_remote_normal = 0x7f0800d6;
    public static final int btn_close_remote_pressed = 0x7f0800d7;
    public static final int btn_dialog_selector_bottom = 0x7f0800d8;
    public static final int btn_dialog_selector_left = 0x7f0800d9;
    public static final int btn_dialog_selector_right = 0x7f0800da;
    public static final int btn_doc_cast = 0x7f0800db;
    public static final int btn_doc_cast_normal = 0x7f0800dc;
    public static final int btn_doc_cast_pressed = 0x7f0800dd;
    public static final int btn_enter_camera = 0x7f0800df;
    public static final int btn_enter_camera_normal = 0x7f0800e0;
    public static final int btn_enter_camera_pressed = 0x7f0800e1;
    public static final int btn_enter_main_selector = 0x7f0800e2;
    public static final int btn_hide_menu = 0x7f0800e3;
    public static final int btn_hide_menu_normal = 0x7f0800e4;
    public static final int btn_hide_menu_pressed = 0x7f0800e5;
    public static final int btn_key_back = 0x7f0800e6;
    public static final int btn_key_back_normal = 0x7f0800e7;
    public static final int btn_key_back_pressed = 0x7f0800e8;
    public static final int btn_key_home = 0x7f0800e9;
    public static final int btn_key_home_normal = 0x7f0800ea;
    public static final int btn_key_home_pressed = 0x7f0800eb;
    public static final int btn_mark_clean = 0x7f0800ec;
    public static final int btn_mark_clean_normal = 0x7f0800ed;
    public static final int btn_mark_clean_pressed = 0x7f0800ee;
    public static final int btn_mode_magnify = 0x7f0800ef;
    public static final int btn_mode_magnify_normal = 0x7f0800f0;
    public static final int btn_mode_magnify_pressed = 0x7f0800f1;
    public static final int btn_mode_mark = 0x7f0800f2;
    public static final int btn_mode_mark_normal = 0x7f0800f3;
    public static final int btn_mode_mark_pressed = 0x7f0800f4;
    /**
     * btn_mode_mark spans four ids, 0x7f0800f2 to 0x7f0800f5. The _unused variant comes last
     * because 'u' follows 'p'. btn_mode_touch repeats the same four-id layout from 0x7f0800f6 to
     * 0x7f0800f9.
     */
    public static final int btn_mode_mark_unused = 0x7f0800f5;
    public static final int btn_mode_touch = 0x7f0800f6;
    public static final int btn_mode_touch_normal = 0x7f0800f7;
    public static final int btn_mode_touch_pressed = 0x7f0800f8;
    public static final int btn_mode_touch_unused = 0x7f0800f9;
    /**
     * btn_pause and btn_resume each pair a plain name with a _pressed name and no _normal one.
     * btn_resume also has a _selector, which lands after _pressed ('s' > 'p') at 0x7f080105.
     */
    public static final int btn_pause = 0x7f0800fa;
    public static final int btn_pause_pressed = 0x7f0800fb;
    public static final int btn_pen_width = 0x7f0800fc;
    public static final int btn_pen_width_normal = 0x7f0800fd;
    public static final int btn_pen_width_pressed = 0x7f0800fe;
    public static final int btn_radio_off_mtrl = 0x7f0800ff;
    public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080100;
    public static final int btn_radio_on_mtrl = 0x7f080101;
    public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080102;
    public static final int btn_resume = 0x7f080103;
    public static final int btn_resume_pressed = 0x7f080104;
    public static final int btn_resume_selector = 0x7f080105;
    public static final int btn_rotate_left = 0x7f080106;
    public static final int btn_rotate_right = 0x7f080107;
    public static final int btn_show_menu = 0x7f080108;
    public static final int btn_show_menu_normal = 0x7f080109;
    public static final int btn_show_menu_pressed = 0x7f08010a;
    public static final int btn_touping_pressed = 0x7f08010b;
    public static final int btn_touping_selector = 0x7f08010c;
    public static final int btn_wifi_list_normal = 0x7f08010d;
    public static final int btn_wifi_list_pressed = 0x7f08010e;
    public static final int btn_wifi_list_selector = 0x7f08010f;
    /**
     * butn_ names sort after every btn_ name because their second letter 'u' follows 't'. They
     * come only as normal/pressed pairs, from 0x7f080110 upward. Single values such as 0x7f080112
     * and 0x7f080115 are left unnamed between some pairs.
     */
    public static final int butn_custom01_normal = 0x7f080110;
    public static final int butn_custom01_pressed = 0x7f080111;
    public static final int butn_down_normal = 0x7f080113;
    public static final int butn_down_pressed = 0x7f080114;
    public static final int butn_left_normal = 0x7f080116;
    public static final int butn_left_pressed = 0x7f080117;
    public static final int butn_ok_normal = 0x7f080118;
    public static final int butn_ok_pressed = 0x7f080119;
    public static final int butn_pgdown_normal = 0x7f08011a;
    public static final int butn_pgdown_pressed = 0x7f08011b;
    public static final int butn_pgup_normal = 0x7f08011c;
    public static final int butn_pgup_pressed = 0x7f08011d;
    public static final int butn_right_normal = 0x7f08011f;
    public static final int butn_right_pressed = 0x7f080120;
    public static final int butn_up_normal = 0x7f080122;
    public static final int butn_up_pressed = 0x7f080123;
    /**
     * Each camera_ control has a normal and a pressed id. capture, light and switch also carry an
     * _unused third id, so camera_capture takes 0x7f080124 to 0x7f080126 while camera_close takes
     * only 0x7f080127 and 0x7f080128.
     */
    public static final int camera_capture_normal = 0x7f080124;
    public static final int camera_capture_pressed = 0x7f080125;
    public static final int camera_capture_unused = 0x7f080126;
    public static final int camera_close_normal = 0x7f080127;
    public static final int camera_close_pressed = 0x7f080128;
    public static final int camera_light_normal = 0x7f080129;
    public static final int camera_light_prssed = 0x7f08012a;
    public static final int camera_light_unused = 0x7f08012b;
    public static final int camera_menu_hide_normal = 0x7f08012c;
    public static final int camera_menu_hide_pressed = 0x7f08012d;
    public static final int camera_menu_show_normal = 0x7f08012e;
    public static final int camera_menu_show_pressed = 0x7f08012f;
    public static final int camera_microphone_normal = 0x7f080130;
    public static final int camera_microphone_pressed = 0x7f080131;
    public static final int camera_switch_normal = 0x7f080132;
    public static final int camera_switch_pressed = 0x7f080133;
    public static final int camera_switch_unused = 0x7f080134;
    /**
     * The check_bg_ names come before checkbox because '_' (0x5f) is below 'b' (0x62) in ASCII.
     * That is why 0x7f080135 and 0x7f080136 precede checkbox at 0x7f080139.
     */
    public static final int check_bg_false = 0x7f080135;
    public static final int check_bg_true = 0x7f080136;
    public static final int checkbox = 0x7f080139;
    public static final int checkbox_agree = 0x7f08013a;
    public static final int dialog_bg = 0x7f080143;
    public static final int dialog_btn_selector = 0x7f080144;
    public static final int dir_choose = 0x7f080145;
    /**
     * do_btn_ sorts before doc_ because '_' is below 'c'. The do_btn_ pair takes 0x7f080146 and
     * 0x7f080147, and the doc_checkbox group starts at 0x7f080148.
     */
    public static final int do_btn_normal = 0x7f080146;
    public static final int do_btn_press = 0x7f080147;
    public static final int doc_checkbox = 0x7f080148;
    public static final int doc_checkbox_normal = 0x7f080149;
    public static final int doc_checkbox_selected = 0x7f08014a;
    public static final int doc_ic_execl = 0x7f08014b;
    public static final int doc_ic_pdf = 0x7f08014c;
    public static final int doc_ic_ppt = 0x7f08014d;
    public static final int doc_ic_txt = 0x7f08014e;
    public static final int doc_ic_word = 0x7f08014f;
    /**
     * document_ follows every doc_ name, since after the shared "doc" the next character compares
     * 'u' against '_' and '_' is lower. This puts it at 0x7f080150, right after doc_ic_word at
     * 0x7f08014f.
     */
    public static final int document_list_empty = 0x7f080150;
    public static final int effect_seekbar_style = 0x7f080151;
    public static final int error_toast_bg_drawable = 0x7f080152;
    public static final int error_toast_icon = 0x7f080153;
    public static final int et_pincode_input = 0x7f080154;
    public static final int frame = 0x7f080156;
    public static final int frame_cross = 0x7f080157;
    public static final int function_item_bg = 0x7f080158;
    public static final int function_item_bg_focus = 0x7f080159;
    public static final int gridview_bg = 0x7f08015a;
    public static final int ic_add = 0x7f08015b;
    public static final int ic_agree_checked = 0x7f08015c;
    public static final int ic_agree_unchecked = 0x7f08015d;
    /**
     * Every ic_ name sorts before icon and icon_ because '_' is below 'o'. ic_checked at
     * 0x7f080163 and icon at 0x7f08017b show that the two groups do not interleave.
     */
    public static final int ic_checked = 0x7f080163;
    public static final int ic_delete = 0x7f080165;
    public static final int ic_detail = 0x7f080166;
    public static final int ic_enter_normal = 0x7f080168;
    public static final int ic_enter_pressed = 0x7f080169;
    public static final int ic_number_bg = 0x7f080173;
    public static final int ic_settings_normal = 0x7f080176;
    public static final int ic_unchecked = 0x7f080178;
    public static final int icon = 0x7f08017b;
    public static final int icon_audio = 0x7f08017d;
    public static final int icon_audio_playing = 0x7f08017e;
    public static final int icon_audio_tips = 0x7f08017f;
    public static final int icon_back_normal = 0x7f080180;
    public static final int icon_back_press = 0x7f080181;
    public static final int icon_body_sense_controller_normal = 0x7f080182;
    public static final int icon_body_sense_controller_press = 0x7f080183;
    public static final int icon_camera_closed = 0x7f080184;
    public static final int icon_camera_flashlight_off = 0x7f080185;
    public static final int icon_camera_flashlight_on = 0x7f080186;
    public static final int icon_camera_record_start = 0x7f080187;
    public static final int icon_camera_record_stop = 0x7f080188;
    public static final int icon_connect = 0x7f080189;
    public static final int icon_connect_cancel = 0x7f08018a;
    public static final int icon_connected = 0x7f08018b;
    /**
     * The eight connecting frames are numbered 1 to 8 with single digits, so text order matches
     * numeric order. Their ids run without a gap from 0x7f08018c to 0x7f080193, a difference of 7.
     * A frame named _10 would sort between _1 and _2 as text, and its id would no longer line up
     * with its number.
     */
    public static final int icon_connecting_1 = 0x7f08018c;
    public static final int icon_connecting_2 = 0x7f08018d;
    public static final int icon_connecting_3 = 0x7f08018e;
    public static final int icon_connecting_4 = 0x7f08018f;
    public static final int icon_connecting_5 = 0x7f080190;
    public static final int icon_connecting_6 = 0x7f080191;
    public static final int icon_connecting_7 = 0x7f080192;
    public static final int icon_connecting_8 = 0x7f080193;
    public static final int icon_disconnect = 0x7f080194;
    public static final int icon_excel = 0x7f080197;
    public static final int icon_function_audio_video_normal = 0x7f080198;
    public static final int icon_function_audio_video_press = 0x7f080199;
    public static final int icon_function_camera = 0x7f08019a;
    public static final int icon_function_camera_normal = 0x7f08019b;
    public static final int icon_function_camera_press = 0x7f08019c;
    public static final int icon_function_controller_normal = 0x7f08019d;
    public static final int icon_function_controller_press = 0x7f08019e;
    public static final int icon_function_desktop_normal = 0x7f08019f;
    public static final int icon_function_desktop_press = 0x7f0801a0;
    public static final int icon_function_document_normal = 0x7f0801a1;
    public static final int icon_function_document_press = 0x7f0801a2;
    public static final int icon_function_microphone_normal = 0x7f0801a3;
    public static final int icon_function_microphone_press = 0x7f0801a4;
    /**
     * icon_function_normal and icon_function_press sit in the middle of the icon_function_ group
     * rather than at its edges. They sort by their own letters: normal after microphone_press ('n'
     * > 'm'), and press after photo_press.
     */
    public static final int icon_function_normal = 0x7f0801a5;
    public static final int icon_function_open_application_normal = 0x7f0801a6;
    public static final int icon_function_open_application_press = 0x7f0801a7;
    public static final int icon_function_photo_normal = 0x7f0801a8;
    public static final int icon_function_photo_press = 0x7f0801a9;
    public static final int icon_function_press = 0x7f0801aa;
    public static final int icon_function_serverscreen = 0x7f0801ab;
    public static final int icon_function_serverscreen_normal = 0x7f0801ac;
    public static final int icon_function_serverscreen_press = 0x7f0801ad;
    public static final int icon_function_snapshot = 0x7f0801ae;
    public static final int icon_function_snapshot_normal = 0x7f0801af;
    public static final int icon_function_snapshot_press = 0x7f0801b0;
    public static final int icon_grab_screen_close = 0x7f0801b1;
    public static final int icon_hide_normal = 0x7f0801b2;
    public static final int icon_hide_press = 0x7f0801b3;
    public static final int icon_nfc_waiting = 0x7f0801bb;
    public static final int icon_no_screen = 0x7f0801bc;
    public static final int icon_pdf = 0x7f0801bd;
    public static final int icon_photo_brush_normal = 0x7f0801bf;
    public static final int icon_photo_brush_press = 0x7f0801c0;
    public static final int icon_photo_cancel_normal = 0x7f0801c1;
    public static final int icon_photo_cancel_press = 0x7f0801c2;
    public static final int icon_photo_hide = 0x7f0801c3;
    public static final int icon_photo_show = 0x7f0801c4;
    public static final int icon_ppt = 0x7f0801c6;
    public static final int icon_radar = 0x7f0801c9;
    public static final int icon_scan = 0x7f0801ca;
    public static final int icon_screen_has_been_cast = 0x7f0801cb;
    public static final int icon_screen_normal = 0x7f0801cc;
    public static final int icon_screen_press = 0x7f0801cd;
    public static final int icon_screen_projection_prepare = 0x7f0801ce;
    public static final int icon_screen_projection_transferring = 0x7f0801cf;
    public static final int icon_select = 0x7f0801d0;
    public static final int icon_show_normal = 0x7f0801d1;
    public static final int icon_show_press = 0x7f0801d2;
    /**
     * The start_screen frames repeat the same layout as the connecting frames, using eight
     * consecutive ids from 0x7f0801de to 0x7f0801e5.
     */
    public static final int icon_start_screen_connecting_1 = 0x7f0801de;
    public static final int icon_start_screen_connecting_2 = 0x7f0801df;
    public static final int icon_start_screen_connecting_3 = 0x7f0801e0;
    public static final int icon_start_screen_connecting_4 = 0x7f0801e1;
    public static final int icon_start_screen_connecting_5 = 0x7f0801e2;
    public static final int icon_start_screen_connecting_6 = 0x7f0801e3;
    public static final int icon_start_screen_connecting_7 = 0x7f0801e4;
    public static final int icon_start_screen_connecting_8 = 0x7f0801e5;
    public static final int icon_stop_screen_press = 0x7f0801e6;
    public static final int icon_thumb_normal = 0x7f0801e7;
    public static final int icon_thumb_press = 0x7f0801e8;
    public static final int icon_txt = 0x7f0801e9;
    public static final int icon_video_chart = 0x7f0801ed;
    public static final int icon_video_chart_normal = 0x7f0801ee;
    public static final int icon_video_chart_press = 0x7f0801ef;
    public static final int icon_video_list_normal = 0x7f0801f1;
    public static final int icon_video_list_press = 0x7f0801f2;
    public static final int icon_video_play = 0x7f0801f3;
    public static final int icon_video_play_normal = 0x7f0801f4;
    public static final int icon_video_play_press = 0x7f0801f5;
    public static final int icon_video_playing = 0x7f0801f6;
    public static final int icon_video_seekbar_thumb = 0x7f0801f7;
    public static final int icon_video_stop = 0x7f0801f8;
    public static final int icon_video_stop_normal = 0x7f0801f9;
    public static final int icon_video_stop_press = 0x7f0801fa;
    public static final int icon_video_tips = 0x7f0801fb;
    /**
     * Both volume entries follow the plain/_normal/_press pattern, each taking three adjacent ids:
     * decrease from 0x7f0801fc and increase from 0x7f0801ff.
     */
    public static final int icon_video_volume_decrease = 0x7f0801fc;
    public static final int icon_video_volume_decrease_normal = 0x7f0801fd;
    public static final int icon_video_volume_decrease_press = 0x7f0801fe;
    public static final int icon_video_volume_increase = 0x7f0801ff;
    public static final int icon_video_volume_increase_normal = 0x7f080200;
    public static final int icon_video_volume_increase_press = 0x7f080201;
    public static final int icon_wifi_disconnect = 0x7f080202;
    public static final int icon_word = 0x7f080203;
    /**
     * The image_ names precede img_ because 'a' < 'g'. The border variants then sort landscape
     * before portrait, and normal before pressed within each orientation.
     */
    public static final int image_arrow = 0x7f080206;
    public static final int image_border = 0x7f080207;
    public static final int image_border_landscape_normal = 0x7f080208;
    public static final int image_border_landscape_pressed = 0x7f080209;
    public static final int image_border_portrait_normal = 0x7f08020a;
    public static final int image_border_portrait_pressed = 0x7f08020b;
    public static final int img_bg_mouse_pad = 0x7f08020c;
    public static final int img_bg_touch_pad = 0x7f08020d;
    public static final int inter_wifi = 0x7f080210;
    public static final int key_pad_center = 0x7f080211;
    public static final int key_pad_custom = 0x7f080212;
    public static final int key_pad_down = 0x7f080213;
    public static final int key_pad_left = 0x7f080214;
    public static final int key_pad_right = 0x7f080215;
    public static final int key_pad_up = 0x7f080216;
    public static final int light_hor = 0x7f080217;
    public static final int light_ver = 0x7f080218;
    public static final int line_ver_bg = 0x7f080219;
    public static final int list_video_sel = 0x7f08021a;
    public static final int menu_block = 0x7f080220;
    public static final int menu_list = 0x7f080221;
    public static final int microphone_wave_off = 0x7f080223;
    public static final int microphone_wave_on = 0x7f080224;
    public static final int mouse_bottom_bg = 0x7f080228;
    public static final int mouse_right_bg = 0x7f080229;
    /**
     * The notification_ entries fill 0x7f08022d to 0x7f080237 without a gap. notify_panel follows
     * at 0x7f080238, because after "notif" the letter 'i' sorts before 'y'.
     */
    public static final int notification_action_background = 0x7f08022d;
    public static final int notification_bg = 0x7f08022e;
    public static final int notification_bg_low = 0x7f08022f;
    public static final int notification_bg_low_normal = 0x7f080230;
    public static final int notification_bg_low_pressed = 0x7f080231;
    public static final int notification_bg_normal = 0x7f080232;
    public static final int notification_bg_normal_pressed = 0x7f080233;
    public static final int notification_icon_background = 0x7f080234;
    public static final int notification_template_icon_bg = 0x7f080235;
    public static final int notification_template_icon_low_bg = 0x7f080236;
    public static final int notification_tile_bg = 0x7f080237;
    public static final int notify_panel_notification_icon_bg = 0x7f080238;
    public static final int option_item_selector = 0x7f080239;
    /**
     * picture_unselected sorts before the pictures_ names because '_' is below 's'. That ordering
     * gives 0x7f08023e and then 0x7f08023f and 0x7f080240.
     */
    public static final int picture_unselected = 0x7f08023e;
    public static final int pictures_no = 0x7f08023f;
    public static final int pictures_selected = 0x7f080240;
    /**
     * This is the widest jump in the table: from pictures_selected at 0x7f080240 to
     * rotate_left_normal at 0x7f080262, leaving 0x21 = 33 values with no field.
     */
    public static final int rotate_left_normal = 0x7f080262;
    public static final int rotate_left_pressed = 0x7f080263;
    public static final int rotate_right_normal = 0x7f080264;
    public static final int rotate_right_pressed = 0x7f080265;
    public static final int scan_flashlight_normal = 0x7f080266;
    public static final int scan_flashlight_pressed = 0x7f080267;
    public static final int scan_wifi = 0x7f080268;
    public static final int scan_wifi_click = 0x7f080269;
    public static final int selector_listview = 0x7f080284;
    public static final int selector_start_camera_bg = 0x7f080285;
    /**
     * Blank final: no initializer here, and it is assigned once in the static block below. Because
     * of that it is not a constant variable in the Java sense, unlike the literal-initialized
     * fields. Users read it from this class at run time rather than having the number copied into
     * their own class files. It cannot appear as a switch case label or an annotation element
     * value. Reading it triggers initialization of DrawableIds, which reading a constant field
     * does not. Its value is R.drawable.shadow: the literals here share type byte 0x08 with the id
     * table, so a drawable number can only come from R.
     */
    public static final int shadow;
    /**
     * The literal sequence resumes after the blank shadow field: selector_start_camera_bg at
     * 0x7f080285, then this field at 0x7f080287, still rising. shadow gets its value only at run
     * time, so it takes no part in the ordering or uniqueness seen among the literals.
     */
    public static final int shape_start_camera_bg = 0x7f080287;
    public static final int shape_start_camera_press_bg = 0x7f080288;
    public static final int slip_line_background = 0x7f080289;
    public static final int slip_line_progress = 0x7f08028a;
    public static final int slip_line_thumb = 0x7f08028b;
    public static final int speech_tool_normal = 0x7f08028c;
    public static final int speech_tool_press = 0x7f08028d;
    public static final int switch_bg_selector = 0x7f080290;
    public static final int text_blue_black_mode = 0x7f080295;
    public static final int text_font_style = 0x7f080296;
    /**
     * text_font_style2 follows text_font_style because a prefix sorts first. The ids are adjacent,
     * 0x7f080296 and 0x7f080297.
     */
    public static final int text_font_style2 = 0x7f080297;
    public static final int text_mode = 0x7f080298;
    public static final int tooltip_frame_dark = 0x7f08029b;
    public static final int tooltip_frame_light = 0x7f08029c;
    /**
     * Blank final like shadow, with the same consequences: no compile-time inlining, no use in
     * case labels or annotations, and a read here runs the static initializer. Its value is
     * R.drawable.touch_ball.
     */
    public static final int touch_ball;
    /**
     * The literal run continues rising past the blank touch_ball field, from tooltip_frame_light
     * at 0x7f08029c to this 0x7f08029e.
     */
    public static final int update_dialog_background_drawable = 0x7f08029e;
    public static final int update_dialog_close_drawable = 0x7f08029f;
    public static final int update_dialog_close_normal = 0x7f0802a0;
    public static final int update_dialog_close_pressed = 0x7f0802a1;
    public static final int video_list_empty = 0x7f0802a2;
    public static final int vol_progress_bar = 0x7f0802a3;
    /**
     * The two zk_floatview_ names take adjacent ids, 0x7f0802b7 and 0x7f0802b8. They sort btn
     * before min because 'b' < 'm'.
     */
    public static final int zk_floatview_btn_selector = 0x7f0802b7;
    public static final int zk_floatview_min_selector = 0x7f0802b8;
    /**
     * Holds the largest literal, 0x7f0802cc. The literals therefore span 0x7f080006 through
     * 0x7f0802cc, which is 0x2cc - 0x6 + 1 = 711 possible values. 478 literal fields name some of
     * them, leaving 233 values in that range unnamed here.
     */
    public static final int zk_settingsview_selector = 0x7f0802cc;

    static {
        // Runs once, when DrawableIds is initialized, and is the only place the two blank finals
        // are written. Java requires each of them to be definitely assigned exactly once here, so
        // deleting either line or assigning a field twice is rejected at compile time. Neither
        // assignment reads the other field, so their order does not matter.
        shadow = com.quatetor.mobile.R.drawable.shadow;
        // If either R.drawable read throws during initialization, DrawableIds fails with
        // ExceptionInInitializerError. Later attempts to use the class in the same class loader
        // then fail with NoClassDefFoundError, and that includes reading shadow or touch_ball.
        // Reads of the literal fields that were already inlined into other classes are unaffected.
        touch_ball = com.quatetor.mobile.R.drawable.touch_ball;
    }
}
