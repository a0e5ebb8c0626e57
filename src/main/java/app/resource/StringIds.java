/*
 * Maps each named string resource to a fixed int id, held as public static final compile-time
 * constants that other code reads by name. The class has no state and no methods of its own. Every
 * value is unique, and both the names and the values rise in declaration order. All values share
 * the upper 16 bits 0x7f0e and differ only in the low 16 bits.
 */
package app.resource;

/**
 * String resource ids.
 */
public final class StringIds {
	
	/**
	 * Each field is static final with a constant initializer, so javac copies its value into every
	 * class that reads it. A changed value here reaches those classes only after they are
	 * recompiled. 0x7f0e0008 is 2131623944, below Integer.MAX_VALUE, so this and every larger id
	 * in the class is a positive int.
	 */
	public static final int abc_action_bar_home_description = 0x7f0e0008;
	
	public static final int abc_action_bar_up_description = 0x7f0e0009;
	
	public static final int abc_action_menu_overflow_description = 0x7f0e000a;
	
	public static final int abc_action_mode_done = 0x7f0e000b;
	
	public static final int abc_activity_chooser_view_see_all = 0x7f0e000c;
	
	public static final int abc_activitychooserview_choose_application = 0x7f0e000d;
	
	public static final int abc_capital_off = 0x7f0e000e;
	
	public static final int abc_capital_on = 0x7f0e000f;
	
	public static final int abc_menu_alt_shortcut_label = 0x7f0e0010;
	
	public static final int abc_menu_ctrl_shortcut_label = 0x7f0e0011;
	
	public static final int abc_menu_delete_shortcut_label = 0x7f0e0012;
	
	public static final int abc_menu_enter_shortcut_label = 0x7f0e0013;
	
	public static final int abc_menu_function_shortcut_label = 0x7f0e0014;
	
	public static final int abc_menu_meta_shortcut_label = 0x7f0e0015;
	
	public static final int abc_menu_shift_shortcut_label = 0x7f0e0016;
	
	public static final int abc_menu_space_shortcut_label = 0x7f0e0017;
	
	public static final int abc_menu_sym_shortcut_label = 0x7f0e0018;
	
	public static final int abc_prepend_shortcut_label = 0x7f0e0019;
	
	public static final int abc_search_hint = 0x7f0e001a;
	
	public static final int abc_searchview_description_clear = 0x7f0e001b;
	
	public static final int abc_searchview_description_query = 0x7f0e001c;
	
	public static final int abc_searchview_description_search = 0x7f0e001d;
	
	public static final int abc_searchview_description_submit = 0x7f0e001e;
	
	public static final int abc_searchview_description_voice = 0x7f0e001f;
	
	public static final int abc_shareactionprovider_share_with = 0x7f0e0020;
	
	public static final int abc_shareactionprovider_share_with_application = 0x7f0e0021;
	
	public static final int abc_toolbar_collapse_description = 0x7f0e0022;
	
	public static final int ablums_scanning = 0x7f0e0023;
	
	public static final int about_1 = 0x7f0e0024;
	
	public static final int about_2 = 0x7f0e0025;
	
	public static final int about_define = 0x7f0e0026;
	
	public static final int about_fwxy = 0x7f0e0027;
	
	public static final int about_title = 0x7f0e0028;
	
	public static final int about_us = 0x7f0e0029;
	
	public static final int about_yszc = 0x7f0e002a;
	
	public static final int accept_pull = 0x7f0e002b;
	
	public static final int accept_pull_play = 0x7f0e002c;
	
	/**
	 * The values skip numbers. accept_pull_play above is 0x7f0e002c and this is 0x7f0e002e, so no
	 * name here maps to 0x7f0e002d. An id therefore cannot be found by adding one to a neighbour's
	 * value.
	 */
	public static final int across_ip_connect = 0x7f0e002e;
	
	public static final int across_ip_input_please = 0x7f0e002f;
	
	/**
	 * Here the jump is larger. across_ip_input_please is 0x7f0e002f and this is 0x7f0e0062, a
	 * difference of 0x33, which is 51, with none of the values between them named in this class.
	 */
	public static final int airplay_fullscreen = 0x7f0e0062;
	
	public static final int airplay_playing = 0x7f0e0066;
	
	public static final int already_connect = 0x7f0e006b;
	
	public static final int anti_counterfeiting_status_turned_on = 0x7f0e0074;
	
	public static final int app_back = 0x7f0e007a;
	
	public static final int app_exit = 0x7f0e007b;
	
	public static final int app_incompatible_version = 0x7f0e007c;
	
	public static final int app_name = 0x7f0e007d;
	
	public static final int app_notification_service_running = 0x7f0e0082;
	
	public static final int app_update_failed = 0x7f0e0083;
	
	public static final int app_update_success = 0x7f0e0084;
	
	public static final int app_updating = 0x7f0e0086;
	
	public static final int audio_all = 0x7f0e008e;
	
	public static final int audio_playing_tips = 0x7f0e008f;
	
	public static final int auto_connect_title = 0x7f0e0093;
	
	public static final int beyond_max_thread = 0x7f0e0097;
	
	public static final int bottom_hint = 0x7f0e0099;
	
	public static final int bottom_hint2 = 0x7f0e009a;
	
	public static final int camera_focus_failed = 0x7f0e00a3;
	
	public static final int cancel = 0x7f0e00a6;
	
	public static final int cancel_str = 0x7f0e00a7;
	
	public static final int cannot_open_wifi = 0x7f0e00a8;
	
	public static final int change_func_mode1 = 0x7f0e00ad;
	
	public static final int change_func_mode2 = 0x7f0e00ae;
	
	public static final int change_func_mode3 = 0x7f0e00af;
	
	public static final int change_func_mode4 = 0x7f0e00b0;
	
	public static final int change_movie_mode = 0x7f0e00b1;
	
	public static final int check = 0x7f0e00b4;
	
	public static final int check_ap_is_open = 0x7f0e00b5;
	
	public static final int check_ap_status = 0x7f0e00b6;
	
	public static final int check_tips = 0x7f0e00b9;
	
	public static final int check_update = 0x7f0e00ba;
	
	public static final int click_space_time_fast_tips = 0x7f0e00c5;
	
	public static final int confirm = 0x7f0e00cd;
	
	public static final int connect_failed_info = 0x7f0e00d1;
	
	public static final int connect_failed_need_manual_connect = 0x7f0e00d2;
	
	public static final int connect_failed_title = 0x7f0e00d4;
	
	public static final int connect_ok = 0x7f0e00d7;
	
	public static final int connect_wifi_error_msg = 0x7f0e00db;
	
	public static final int connected_channel = 0x7f0e00dc;
	
	public static final int copyright = 0x7f0e00e8;
	
	public static final int data_abnormal = 0x7f0e00f2;
	
	public static final int data_format_today = 0x7f0e00f3;
	
	public static final int data_format_yestoday = 0x7f0e00f4;
	
	public static final int data_format_ymd = 0x7f0e00f5;
	
	public static final int device_unsearched = 0x7f0e0101;
	
	public static final int devname_input_empty = 0x7f0e0102;
	
	public static final int devname_input_please = 0x7f0e0103;
	
	public static final int devname_input_title = 0x7f0e0104;
	
	public static final int dlg_loading = 0x7f0e010b;
	
	public static final int doc_hint_msg = 0x7f0e010c;
	
	public static final int doc_scanning = 0x7f0e010d;
	
	public static final int document_all = 0x7f0e010e;
	
	public static final int document_play_create_error = 0x7f0e0110;
	
	public static final int document_play_no_wps = 0x7f0e0111;
	
	public static final int document_tips = 0x7f0e0112;
	
	public static final int edit_wifi_connect = 0x7f0e011a;
	
	public static final int edit_wifi_pwd = 0x7f0e011b;
	
	public static final int edit_wifi_pwd_input = 0x7f0e011c;
	
	public static final int edit_wifi_pwd_show = 0x7f0e011d;
	
	public static final int exit = 0x7f0e011f;
	
	public static final int exit_msg = 0x7f0e0121;
	
	public static final int exit_screen_reverse_press_agian = 0x7f0e0122;
	
	public static final int exit_tip = 0x7f0e0124;
	
	public static final int exit_title = 0x7f0e0125;
	
	public static final int feedback = 0x7f0e0128;
	
	public static final int feedback_commit = 0x7f0e0129;
	
	public static final int feedback_contact = 0x7f0e012a;
	
	public static final int feedback_contact_info = 0x7f0e012b;
	
	public static final int feedback_contact_info_null = 0x7f0e012c;
	
	public static final int feedback_desc = 0x7f0e012d;
	
	public static final int feedback_desc_null = 0x7f0e012e;
	
	public static final int feedback_failed = 0x7f0e012f;
	
	public static final int feedback_repeat = 0x7f0e0130;
	
	public static final int feedback_success = 0x7f0e0131;
	
	public static final int feedback_title = 0x7f0e0132;
	
	public static final int filename_input_empty = 0x7f0e0134;
	
	public static final int filename_input_please = 0x7f0e0135;
	
	public static final int filename_input_title = 0x7f0e0136;
	
	public static final int first_enter_agree = 0x7f0e013c;
	
	public static final int first_enter_and = 0x7f0e013d;
	
	public static final int first_enter_cancel = 0x7f0e013e;
	
	public static final int first_enter_content_end1 = 0x7f0e013f;
	
	public static final int first_enter_content_end2 = 0x7f0e0140;
	
	public static final int first_enter_content_end3 = 0x7f0e0141;
	
	public static final int first_enter_content_start = 0x7f0e0142;
	
	public static final int first_enter_content_start2 = 0x7f0e0143;
	
	public static final int first_enter_fwxy = 0x7f0e0144;
	
	public static final int first_enter_main = 0x7f0e0145;
	
	public static final int first_enter_ok = 0x7f0e0147;
	
	public static final int first_enter_title = 0x7f0e0148;
	
	public static final int first_enter_welcome_no = 0x7f0e0149;
	
	public static final int first_enter_yszc = 0x7f0e014a;
	
	public static final int flashlight_off = 0x7f0e014b;
	
	public static final int flashlight_on = 0x7f0e014c;

	public static final int function_backend_setting = 0x7f0e0151;
	
	public static final int function_carema = 0x7f0e0152;
	
	public static final int function_document = 0x7f0e0153;
	
	public static final int function_image = 0x7f0e0155;
	
	public static final int function_media = 0x7f0e0156;
	
	public static final int function_microphone = 0x7f0e0157;
	
	public static final int function_remote = 0x7f0e0159;
	
	public static final int function_server_screen = 0x7f0e015a;
	
	public static final int function_server_snapshoot = 0x7f0e015b;
	
	public static final int get_app_failed = 0x7f0e015d;
	
	public static final int go_on = 0x7f0e015f;
	
	public static final int gps_unable = 0x7f0e0160;
	
	public static final int haveno_audios = 0x7f0e0161;
	
	public static final int haveno_camera_permission = 0x7f0e0162;
	
	public static final int haveno_float_permission = 0x7f0e0163;
	
	public static final int haveno_float_permission2 = 0x7f0e0164;
	
	public static final int haveno_permission = 0x7f0e0165;
	
	public static final int haveno_photos = 0x7f0e0166;
	
	public static final int haveno_record_permission = 0x7f0e0167;
	
	public static final int haveno_videos = 0x7f0e0168;
	
	public static final int heart_bit_timeout = 0x7f0e016b;
	
	public static final int help = 0x7f0e016c;
	
	public static final int if_accept_pull_play = 0x7f0e0179;
	
	public static final int image_is_saved = 0x7f0e017a;
	
	public static final int image_nodocument = 0x7f0e017b;
	
	public static final int important_hint = 0x7f0e017d;
	
	public static final int input_connect = 0x7f0e0185;
	
	public static final int intelligent_to_connect = 0x7f0e018e;
	
	public static final int ip_empty = 0x7f0e0196;
	
	public static final int ip_illegal = 0x7f0e0197;
	
	public static final int is_one_cast_multi_mode = 0x7f0e019a;
	
	public static final int knew = 0x7f0e01a4;
	
	public static final int land_fullscreen = 0x7f0e01a6;
	
	public static final int local_audio = 0x7f0e01ad;
	
	public static final int local_document = 0x7f0e01ae;
	
	public static final int local_image = 0x7f0e01af;
	
	public static final int local_mark = 0x7f0e01b0;
	
	public static final int local_video = 0x7f0e01b1;
	
	public static final int lockmode_playing = 0x7f0e01b2;
	
	public static final int main_about_us = 0x7f0e01c6;
	
	public static final int main_settings = 0x7f0e01ce;
	
	public static final int make_dir_failed = 0x7f0e01d5;
	
	public static final int master_cast_device = 0x7f0e01d7;
	
	public static final int master_control_show = 0x7f0e01d8;
	
	public static final int masterpapa_playing = 0x7f0e01db;
	
	public static final int mem_not_enough = 0x7f0e01e1;
	
	public static final int mobile_dev_connect_failed = 0x7f0e01e5;
	
	public static final int mobile_dev_connect_failed_title = 0x7f0e01e6;
	
	public static final int mobile_dev_connect_loading = 0x7f0e01e7;
	
	public static final int mobile_dev_connect_success = 0x7f0e01e8;
	
	public static final int mouse_sen = 0x7f0e01ef;
	
	public static final int movie2mirror = 0x7f0e01f0;
	
	public static final int msg_camera_framework_bug = 0x7f0e01f1;
	
	public static final int multiscreen_reverse_control = 0x7f0e01f3;
	
	public static final int network_cant_use = 0x7f0e01fc;
	
	public static final int nfc_err_empty = 0x7f0e020c;
	
	public static final int nfc_err_parameter = 0x7f0e020d;
	
	public static final int nfc_err_wifi = 0x7f0e020e;
	
	public static final int nfc_fefused_by_crossip = 0x7f0e020f;
	
	public static final int nfc_info_error_hint = 0x7f0e0210;
	
	public static final int nfc_need_permission = 0x7f0e0211;
	
	public static final int nfc_no_start = 0x7f0e0213;
	
	public static final int nfc_not_open = 0x7f0e0215;
	
	public static final int nfc_not_support = 0x7f0e0216;
	
	public static final int nfc_onemore_time = 0x7f0e0218;
	
	public static final int nfc_pwd_hint = 0x7f0e0219;
	
	public static final int nfc_ssid_hint = 0x7f0e021d;
	
	public static final int nfc_start_write = 0x7f0e021e;
	
	public static final int nfc_wait = 0x7f0e0220;
	
	public static final int nfc_write_failed = 0x7f0e0222;
	
	public static final int nfc_write_hint = 0x7f0e0223;
	
	public static final int nfc_write_success = 0x7f0e0224;
	
	public static final int nfc_write_title = 0x7f0e0225;
	
	public static final int no_sdcard_permission = 0x7f0e022c;
	
	public static final int nomore_hint = 0x7f0e022e;
	
	public static final int open_audio_permission_first = 0x7f0e023a;
	
	public static final int open_camera = 0x7f0e023b;
	
	public static final int open_camera_audio_record_permission_first = 0x7f0e023c;
	
	public static final int open_camera_permission_first = 0x7f0e023d;
	
	public static final int open_float_permission_first = 0x7f0e023f;
	
	public static final int open_gps = 0x7f0e0240;
	
	public static final int open_storage_permission_first = 0x7f0e0243;
	
	public static final int open_the_audio_record_permission_first = 0x7f0e0244;
	
	public static final int open_the_camera_permission_first = 0x7f0e0245;
	
	public static final int parser_doc_err = 0x7f0e0260;
	
	public static final int permission_camera_hint = 0x7f0e026c;
	
	public static final int permission_deny_cause_wifi_err = 0x7f0e026d;
	
	public static final int permission_float_dialog_hint = 0x7f0e026e;
	
	public static final int permission_gps_hint = 0x7f0e026f;
	
	public static final int photo_is_saved = 0x7f0e0276;
	
	public static final int pic_all = 0x7f0e0279;
	
	public static final int pincode_input_empty = 0x7f0e0284;
	
	public static final int pincode_input_error = 0x7f0e0285;
	
	public static final int pincode_input_length_error = 0x7f0e0286;
	
	public static final int pincode_input_please = 0x7f0e0287;
	
	public static final int pincode_input_title = 0x7f0e0288;
	
	public static final int please_choose_device = 0x7f0e02a6;
	
	public static final int ppt_icon_show = 0x7f0e02b2;
	
	public static final int press_to_speak = 0x7f0e02b7;
	
	public static final int push_play_refused = 0x7f0e02b9;
	
	public static final int push_play_timeout = 0x7f0e02ba;
	
	public static final int push_play_waiting = 0x7f0e02bb;
	
	public static final int put_qrcode_and_connect = 0x7f0e02bc;
	
	public static final int qrcode_need_more_info = 0x7f0e02be;
	
	public static final int ready_touping = 0x7f0e02c9;
	
	public static final int receiver_exit_camera = 0x7f0e02d1;
	
	public static final int reciever_no_open = 0x7f0e02d2;
	
	public static final int record_off = 0x7f0e02d3;
	
	public static final int record_on = 0x7f0e02d4;
	
	public static final int refresh_device_config = 0x7f0e02d8;
	
	public static final int refreshing = 0x7f0e02d9;
	
	public static final int refuse_pull = 0x7f0e02dc;
	
	public static final int refuse_switch_wifi = 0x7f0e02dd;
	
	public static final int remote_application = 0x7f0e02e0;
	
	public static final int remote_fly_mouse = 0x7f0e02e1;
	
	public static final int remote_input = 0x7f0e02e2;
	
	public static final int remote_keyborad = 0x7f0e02e4;
	
	public static final int remote_mouse = 0x7f0e02e5;
	
	public static final int remote_touch = 0x7f0e02e6;
	
	public static final int request_timeout = 0x7f0e02f0;
	
	public static final int reset = 0x7f0e02f2;
	
	public static final int save_file_failed = 0x7f0e0301;
	
	public static final int save_file_success = 0x7f0e0302;
	
	public static final int scan_audios = 0x7f0e030a;
	
	public static final int scan_photos = 0x7f0e030c;
	
	public static final int scan_qrcode_to_download_app = 0x7f0e030e;
	
	public static final int scan_to_connect = 0x7f0e030f;
	
	public static final int scan_videos = 0x7f0e0310;
	
	public static final int screen_portrait = 0x7f0e0326;
	
	public static final int search_menu_title = 0x7f0e0329;
	
	public static final int setting_hd = 0x7f0e0337;
	
	public static final int setting_keepscreenon = 0x7f0e0339;
	
	public static final int shortcut_setting = 0x7f0e034e;
	
	public static final int snapshoot = 0x7f0e035c;
	
	public static final int snapshoot_check = 0x7f0e035e;
	
	public static final int snapshoot_delete = 0x7f0e035f;
	
	public static final int snapshoot_not_allow = 0x7f0e0361;
	
	public static final int snapshoot_save = 0x7f0e0362;
	
	public static final int snapshot_all = 0x7f0e0363;
	
	public static final int speech_light = 0x7f0e038b;
	
	public static final int speech_mouse = 0x7f0e038d;
	
	public static final int speech_searchlight = 0x7f0e038e;
	
	public static final int speech_tool = 0x7f0e038f;
	
	public static final int speech_zoom = 0x7f0e0390;
	
	public static final int start_play = 0x7f0e039b;
	
	public static final int start_screen = 0x7f0e039c;
	
	public static final int status_bar_notification_info_overflow = 0x7f0e039f;

	public static final int stop_play = 0x7f0e03a5;
	
	public static final int stop_screen = 0x7f0e03a7;
	
	public static final int str_qr_code_help = 0x7f0e03cc;
	
	public static final int support_acrossip_play = 0x7f0e03e3;
	
	public static final int support_bottomcenter = 0x7f0e03e6;
	
	public static final int support_youtube = 0x7f0e03e9;
	
	public static final int sure_str = 0x7f0e03ea;
	
	public static final int sweep = 0x7f0e03eb;
	
	public static final int switch_item_main_interface = 0x7f0e03ec;
	
	public static final int take_photo_failed = 0x7f0e03f0;
	
	public static final int tip_click_connect = 0x7f0e03fc;
	
	public static final int tip_click_research = 0x7f0e03fd;
	
	public static final int tip_click_switch = 0x7f0e03fe;
	
	public static final int tip_connect = 0x7f0e03ff;
	
	public static final int tip_connect_device = 0x7f0e0400;
	
	public static final int tip_connected_target_device = 0x7f0e0401;
	
	public static final int tip_content_nodevices = 0x7f0e0402;
	
	public static final int tip_disconnect_device = 0x7f0e0403;
	
	public static final int tip_network_connected = 0x7f0e0404;
	
	public static final int tip_network_connecting = 0x7f0e0405;
	
	public static final int tip_network_searching = 0x7f0e0406;
	
	public static final int tip_network_unconnected = 0x7f0e0407;
	
	public static final int tip_select_device = 0x7f0e0409;
	
	public static final int tip_swich_device = 0x7f0e040a;
	
	public static final int toast_permission_alertwindow = 0x7f0e0411;
	
	public static final int toast_permission_backgroundstart = 0x7f0e0412;
	
	public static final int toast_permission_gps = 0x7f0e0413;
	
	public static final int toast_permission_title = 0x7f0e0414;
	
	public static final int toast_permission_wifilocation = 0x7f0e0415;
	
	public static final int toast_permission_wifistate = 0x7f0e0416;
	
	public static final int touping_success = 0x7f0e0417;
	
	public static final int unknown = 0x7f0e0421;
	
	public static final int unsupport_document = 0x7f0e0423;
	
	public static final int unsupport_mp3 = 0x7f0e0424;
	
	public static final int unsupport_mv = 0x7f0e0425;
	
	public static final int update_time = 0x7f0e0428;
	
	public static final int updtae_find = 0x7f0e0429;
	
	public static final int updtae_no = 0x7f0e042a;
	
	public static final int video_all = 0x7f0e0431;
	
	public static final int video_name_too_long = 0x7f0e0435;
	
	public static final int video_pause = 0x7f0e0436;
	
	public static final int video_play = 0x7f0e0437;
	
	public static final int video_playing = 0x7f0e0438;
	
	public static final int video_playing_tips = 0x7f0e0439;
	
	public static final int videos_scanning = 0x7f0e043b;
	
	public static final int wait_other_finish = 0x7f0e043e;
	
	public static final int wifi_connected_is_saved = 0x7f0e044f;
	
	public static final int wifi_disconnected = 0x7f0e0452;
	
	public static final int wifi_frequencyband = 0x7f0e0453;
	
	public static final int wifi_is_opening = 0x7f0e0454;
	
	public static final int wifi_name = 0x7f0e0455;
	
	public static final int wifi_pwd = 0x7f0e0457;
	
	public static final int wifi_state_disabled = 0x7f0e045e;
	
	public static final int wifi_state_enabled = 0x7f0e045f;
	
	public static final int wifilist_hint = 0x7f0e0460;
	
	public static final int window_dialog_tip_click = 0x7f0e0464;
	
	public static final int window_dialog_title = 0x7f0e0465;
	
	public static final int wireless_central_control = 0x7f0e0467;
	
	public static final int zk_allow_snapshot = 0x7f0e046a;
	
	public static final int zk_allow_speak = 0x7f0e046b;
	
	public static final int zk_host = 0x7f0e046d;
	
	public static final int zk_kickout_player = 0x7f0e046e;
	
	public static final int zk_lock = 0x7f0e046f;
	
	public static final int zk_no_snapshot = 0x7f0e0473;
	
	public static final int zk_no_speak = 0x7f0e0474;
	
	public static final int zk_open_camera = 0x7f0e0475;
	
	public static final int zk_recovery_player = 0x7f0e0476;
	
	public static final int zk_wireless_preview = 0x7f0e0477;
	
	public static final int zk_wireless_quarters = 0x7f0e0478;
	
	public static final int zxing_app_name = 0x7f0e0480;
	
	public static final int zxing_button_ok = 0x7f0e0481;
	
	public static final int zxing_msg_camera_framework_bug = 0x7f0e0482;
	
	/**
	 * This is the largest value in the class, 0x7f0e0483, and abc_action_bar_home_description
	 * holds the smallest, 0x7f0e0008. Every id here lies within that range.
	 */
	public static final int zxing_msg_default_status = 0x7f0e0483;

}
