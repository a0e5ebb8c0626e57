/*
 * Holds a flat set of named int identifiers, one public static field per name, so other code can
 * refer to an id by field instead of writing out the number. All values shown share the 0x7f08
 * prefix and differ only in their low 16 bits. Most fields get a literal in their declaration,
 * which makes them compile-time constants that the compiler copies into each class that reads
 * them. The eleven fields declared without a value are blank finals filled in by the static
 * initializer at the end, so callers read them from this class at run time.
 */
package app.resource;

/**
 * There is no instance state, so the fields are reached through the class name, for example
 * IdRes.btn_ok; final prevents a subclass from adding or hiding names.
 */
public final class IdRes
{
    /**
     * 取消
     */
    public static final int btn_cancel =0x7f080059;
    /**
     * 确定
     */
    public static final int btn_ok =0x7f080087;
    /**
     * A field initialized with a literal like this one is inlined into every class that reads it,
     * so changing its value here only takes effect in those classes once they are recompiled.
     */
    public static final int across_ip_connect =0x7f080027;
    /***
     * 按钮-文档
     */
    public static final int btn_file_doc =0x7f080070;
    /***
     * 按钮-音乐
     */
    public static final int btn_file_music =0x7f080071;
    /**
     * 按钮-应用
     */
    public static final int btn_apps =0x7f080057;
    /**
     * 按钮-图片
     */
    public static final int btn_file_photo =0x7f080072;
    /**
     * 按钮-视频
     */
    public static final int btn_file_video =0x7f080073;
    /**
     * The et_ ids are one apart: et_across_ip is 0x7f0800de, et_mobile_devname 0x7f0800df and
     * et_pin_code 0x7f0800e0, so there is no free value between them.
     */
    public static final int et_across_ip =0x7f0800de;
    public static final int btn_reset =0x7f08008e;
    public static final int et_mobile_devname =0x7f0800df;
    public static final int scan_qr_to_connect =0x7f08020c;
    /**
     * 扫码提示
     */
    public static final int tv_scan =0x7f080297;
    public static final int tv_wifi_info =0x7f0802a0;
    public static final int txt_save =0x7f0802a6;
    /**
     * 编辑框-验证码
     */
    public static final int et_pin_code =0x7f0800e0;
    /**
     * Declared without a value, this blank final must be assigned exactly once in the static
     * initializer at the end of the class; the compiler rejects the class if that assignment is
     * removed or a second one is added.
     */
    public static final int my_paint_view;
    /**
     * Like my_paint_view, its value 0x7f08024e comes from the static block, so it is not a
     * constant expression and cannot be used as a case label in a switch statement.
     */
    public static final int subview;



    /**
     * From here on the declarations write final static instead of static final; Java treats both
     * orders the same.
     */
    public final static int shortcut = 0x7f08022f;
    public final static int app_grid = 0x7f080041;
    public final static int app_icon = 0x7f080042;
    public final static int app_name = 0x7f080043;
    public final static int btn_exit=0x7f08006e;
    /**
     * The keycode_dpad_ ids fill 0x7f080145 to 0x7f08014d in alphabetical order of their names
     * (center 0x145, custom1 0x146, custom2 0x147, down 0x148, up 0x14d), so numeric order says
     * nothing about direction, and a difference such as up minus down, 5, has no meaning.
     */
    public final static int keycode_dpad_page_up=0x7f08014b;
    public final static int circleProgressbar=0x7f0800ac;
    public final static int keycode_dpad_up=0x7f08014d;
    public final static int keycode_dpad_down=0x7f080148;
    public final static int keycode_dpad_right=0x7f08014c;
    public final static int keycode_dpad_left=0x7f080149;
    public final static int keycode_dpad_center=0x7f080145;
    public final static int mouse_pad=0x7f0801ab;//触摸板
    public final static int keycode_dpad_page_down=0x7f08014a;
    public final static int keycode_dpad_custom1=0x7f080146;

    /**
     * From action0 through alertTitle the values rise by one per field, 0x7f080028 to 0x7f08003d,
     * following the alphabetical order of the names.
     */
    public final static int action0 = 0x7f080028;
    public final static int action_bar = 0x7f080029;
    public final static int action_bar_activity_content = 0x7f08002a;
    public final static int action_bar_container = 0x7f08002b;
    public final static int action_bar_root = 0x7f08002c;
    public final static int action_bar_spinner = 0x7f08002d;
    public final static int action_bar_subtitle = 0x7f08002e;
    public final static int action_bar_title = 0x7f08002f;
    public final static int action_container = 0x7f080030;
    public final static int action_context_bar = 0x7f080031;
    public final static int action_divider = 0x7f080032;
    public final static int action_image = 0x7f080033;
    public final static int action_menu_divider = 0x7f080034;
    public final static int action_menu_presenter = 0x7f080035;
    public final static int action_mode_bar = 0x7f080036;
    public final static int action_mode_bar_stub = 0x7f080037;
    public final static int action_mode_close_button = 0x7f080038;
    public final static int action_text = 0x7f080039;
    public final static int actions = 0x7f08003a;
    public final static int activity_chooser_view_content = 0x7f08003b;
    public final static int add = 0x7f08003c;
    public final static int alertTitle = 0x7f08003d;
    /**
     * The accessibility_custom_action_ ids follow the text order of their names, not the numeric
     * index: 0 is 0x7f080007 and 1 is 0x7f080008, then 10 to 19 take 0x7f080009 to 0x7f080012, and
     * 2 only gets 0x7f080013. An id therefore cannot be computed as a base plus the index, so code
     * that picks one by index has to name the fields themselves.
     */
    public final static int accessibility_action_clickable_span = 0x7f080006;
    public final static int accessibility_custom_action_0 = 0x7f080007;
    public final static int accessibility_custom_action_1 = 0x7f080008;
    public final static int accessibility_custom_action_2 = 0x7f080013;
    public final static int accessibility_custom_action_3 = 0x7f08001e;
    public final static int accessibility_custom_action_4 = 0x7f080021;
    public final static int accessibility_custom_action_5 = 0x7f080022;
    public final static int accessibility_custom_action_6 = 0x7f080023;
    public final static int accessibility_custom_action_7 = 0x7f080024;
    public final static int accessibility_custom_action_8 = 0x7f080025;
    public final static int accessibility_custom_action_9 = 0x7f080026;
    public final static int accessibility_custom_action_10 = 0x7f080009;
    public final static int accessibility_custom_action_11 = 0x7f08000a;
    public final static int accessibility_custom_action_12 = 0x7f08000b;
    public final static int accessibility_custom_action_13 = 0x7f08000c;
    public final static int accessibility_custom_action_14 = 0x7f08000d;
    public final static int accessibility_custom_action_15 = 0x7f08000e;
    public final static int accessibility_custom_action_16 = 0x7f08000f;
    public final static int accessibility_custom_action_17 = 0x7f080010;
    public final static int accessibility_custom_action_18 = 0x7f080011;
    public final static int accessibility_custom_action_19 = 0x7f080012;
    public final static int accessibility_custom_action_20 = 0x7f080014;
    public final static int accessibility_custom_action_21 = 0x7f080015;
    public final static int accessibility_custom_action_22 = 0x7f080016;
    public final static int accessibility_custom_action_23 = 0x7f080017;
    public final static int accessibility_custom_action_24 = 0x7f080018;
    public final static int accessibility_custom_action_25 = 0x7f080019;
    public final static int accessibility_custom_action_26 = 0x7f08001a;
    public final static int accessibility_custom_action_27 = 0x7f08001b;
    public final static int accessibility_custom_action_28 = 0x7f08001c;
    public final static int accessibility_custom_action_29 = 0x7f08001d;
    public final static int accessibility_custom_action_30 = 0x7f08001f;
    public final static int accessibility_custom_action_31 = 0x7f080020;
    public final static int async = 0x7f080044;
    public final static int blocking = 0x7f080051;
    public final static int cancel_action = 0x7f08009f;
    public final static int chronometer = 0x7f0800ab;
    public final static int forever = 0x7f0800ee;
    public final static int info = 0x7f080115;
    public final static int italic = 0x7f08011c;
    /**
     * line1 and line3 are adjacent values, 0x7f080170 and 0x7f080171, and are separate from line_1
     * and line_2 further down (0x7f080172 and 0x7f080173); the names differ only by the
     * underscore, so the exact spelling decides which number is used.
     */
    public final static int line1 = 0x7f080170;
    public final static int line3 = 0x7f080171;
    public final static int normal = 0x7f0801cb;
    public final static int notification_background = 0x7f0801cc;
    public final static int notification_main_column = 0x7f0801cd;
    public final static int notification_main_column_container = 0x7f0801ce;
    public final static int off = 0x7f0801d3;
    public final static int on = 0x7f0801d4;
    /**
     * bottom, top, right and left hold unrelated values (0x7f080053, 0x7f08027f, 0x7f0801f4 and
     * 0x7f08016e), so none of them can be derived from another or treated as a range.
     */
    public final static int bottom = 0x7f080053;
    public final static int top = 0x7f08027f;
    public final static int right = 0x7f0801f4;
    public final static int left = 0x7f08016e;

    /**
     * Together with the zxing_ ids near the end of the class, these fill 0x7f0802d1 to 0x7f0802dd
     * without gaps. This one sits at 0x7f0802d2 and zxing_prewiew_size_ready at 0x7f0802db.
     */
    public final static int zxing_barcode_scanner =0x7f0802d2;
    public final static int  zxing_prewiew_size_ready =0x7f0802db;
    public final static int  decor_content_parent =0x7f0800ba;
    public final static  int group_divider= 0x7f0800f6;
    /**
     * Four of the dialog_ ids (message, title, ok, cancel) are blank finals set in the static
     * block, while dialog_icon and dialog_button are literal constants, so only those two can be
     * switch case labels. Their values are still neighbours: dialog_button 0x7f0800c4,
     * dialog_cancel 0x7f0800c5, dialog_icon 0x7f0800c6, dialog_message 0x7f0800c7 and dialog_ok
     * 0x7f0800c8.
     */
    public final static  int dialog_message;
    public final static  int dialog_title;
    public final static  int dialog_icon= 0x7f0800c6;
    public final static  int dialog_ok;
    public final static  int dialog_cancel;
    public final static  int dialog_button= 0x7f0800c4;

    public final static  int status_bar_latest_event_content= 0x7f080245;
    public final static  int tv_hint= 0x7f080292;



    public final static  int parent= 0x7f0801da;
    //菜单列表中的菜单名称
    public final static  int item_popup_textView= 0x7f080129;
    //菜单列表中 菜单项图标
    public final static  int item_popup_imageView= 0x7f080128;
    public final static  int title_template= 0x7f08027c;
    public final static  int layout_title= 0x7f08016b;
    public final static  int layout_waiting= 0x7f08016c;
    public final static  int seek_bar= 0x7f080229;
    public final static  int cut_line= 0x7f0800b9;
    public final static  int spacer= 0x7f080239;
    public final static  int right_icon= 0x7f0801f5;
    public final static  int textSpacerNoButtons= 0x7f080262;
    public final static  int scrollView= 0x7f08021a;
    public final static  int buttonPanel= 0x7f08009e;
    public final static  int topPanel= 0x7f080280;
    public final static  int title= 0x7f080274;
    public final static  int parentPanel= 0x7f0801db;
    public final static  int contentPanel= 0x7f0800b5;
    public final static  int customPanel= 0x7f0800b8;
    /**
     * Four spellings share the seek prefix: seekBar is 0x7f080226,
     * seekBar_currentPosition_textView 0x7f080227, seekBar_duration_textView 0x7f080228 and
     * seek_bar 0x7f080229. seekBar and seek_bar are different numbers, so using one in place of
     * the other gives a different id.
     */
    public final static  int seekBar_currentPosition_textView= 0x7f080227;
    public final static  int seekBar_duration_textView= 0x7f080228;
    public final static  int scrollIndicatorUp= 0x7f080219;
    public final static  int scrollIndicatorDown= 0x7f080218;
    public final static  int titleDividerNoCustom= 0x7f080275;
    public final static  int item_function_textView= 0x7f080125;
    public final static  int item_function_imageView= 0x7f080124;
    /**
     * IP地址
     */
    public final static  int tvIP= 0x7f080289;





    public static final int tv_tip_click =0x7f08029d;

    public static final int lv_devices =0x7f080198;

    public static final int tv_device_tip =0x7f08028e;

    public static final int ll_scan =0x7f08018c;

    //网址显示
    public static final int tv_url =0x7f08029e;

    //按键布局
    public static final int layout_key_pad =0x7f08015d;

    //视频提示
    public static final int tv_video_tips =0x7f08029f;

    public static final int progress_circular =0x7f0801e9;

    /**
     * Another blank final; its value, 0x7f080188, is assigned in the static block.
     */
    public static final int ll_btn_container;

    public static final int img_ip_select =0x7f08010e;

    public final static int rl_func = 0x7f0801fc;
    public final static int title_video_textView = 0x7f08027e;
    public final static int title_audio_textView = 0x7f080276;
    public final static int list_photo_dir = 0x7f080184;
    public final static int list_item = 0x7f080183;

    public final static int title_textView = 0x7f08027d;

    public final static int back_imageView = 0x7f08004a;

    public final static int setting_imageView = 0x7f08022d;

    public final static int photo_title_textView = 0x7f0801e4;
    public final static int photo_back_imageView = 0x7f0801e0;
    public final static int photo_pattern_ImageView = 0x7f0801e3;

    public final static int pattern_ImageView = 0x7f0801dd;

    public final static int item_bg_imageView = 0x7f08011d;

    /**
     * image_server_screen and texture_server_screen, like surface_server_screen further down, are
     * blank finals set to 0x7f080105, 0x7f08026e and 0x7f080250 in the static block.
     */
    public final static int image_server_screen;
    public final static int texture_server_screen;

    public final static int textview_iknow = 0x7f08026f;
    public final static int textview_msg = 0x7f080270;

    /**
     * Declaration order does not set the value: view_v_2 is 0x7f0802c3, one above view_v_1 at
     * 0x7f0802c2.
     */
    public final static int view_v_2=0x7f0802c3;
    public final static int view_v_1=0x7f0802c2;


    public final static int number_progress_bar=0x7f0801d2;

    public final static int back_textView = 0x7f08004c;
    /**
     * Blank final set to 0x7f080052 in the static block, one above blocking (0x7f080051) and one
     * below bottom (0x7f080053).
     */
    public final static int body_bottom_divider;
    public final static int bottom_panel = 0x7f080054;
    public final static int bottom_right = 0x7f080055;
    public final static int btn_neutral = 0x7f080085;
    public final static int centerCrop = 0x7f0800a3;
    public final static int checkbox = 0x7f0800a8;
    public final static int checked = 0x7f0800aa;
    public final static int content = 0x7f0800b4;
    public final static int custom = 0x7f0800b7;
    public final static int default_activity_button = 0x7f0800bb;
    public final static int edit_query = 0x7f0800d6;
    public final static int end = 0x7f0800da;
    public final static int end_padder = 0x7f0800db;
    public final static int expand_activities_button = 0x7f0800e2;
    public final static int expanded_menu = 0x7f0800e3;
    public final static int fitCenter = 0x7f0800e9;
    public final static int fitXY = 0x7f0800ea;
    public final static int gone = 0x7f0800f4;
    public final static int home = 0x7f0800f9;
    public final static int horizontal = 0x7f0800fb;
    public final static int icon = 0x7f0800fc;
    public final static int icon_group = 0x7f0800fd;
    public final static int image = 0x7f080100;
    public final static int invisible = 0x7f08011a;
    public final static int item_touch_helper_previous_elevation = 0x7f08012b;
    /**
     * Belongs numerically with the keycode_dpad_ block above, at 0x7f080147 between custom1 and
     * down, even though it is declared here.
     */
    public final static int keycode_dpad_custom2 = 0x7f080147;
    public final static int layout_buttons = 0x7f080157;
    public final static int layout_device_list = 0x7f080158;
    public final static int line_1 = 0x7f080172;
    public final static int line_2 = 0x7f080173;
    public final static int line_divider = 0x7f080174;
    public final static int listMode = 0x7f080181;
    public final static int list_view = 0x7f080186;
    public final static int loading_content = 0x7f080195;
    public final static int loading_progress = 0x7f080197;
    public final static int media_actions = 0x7f08019c;
    public final static int message = 0x7f08019e;
    public final static int mode_title = 0x7f0801aa;
    public final static int mouse_sen_root_view = 0x7f0801ac;
    public final static int multiply = 0x7f0801af;
    public final static int none = 0x7f0801ca;
    public final static int packed = 0x7f0801d6;
    public final static int percent = 0x7f0801df;
    public final static int progress_horizontal = 0x7f0801ea;
    public final static int radio = 0x7f0801ec;
    public final static int right_panel = 0x7f0801f6;
    public final static int right_side = 0x7f0801f7;
    public final static int root_view = 0x7f080202;
    public final static int screen = 0x7f080216;
    public final static int search_badge = 0x7f08021c;
    public final static int search_bar = 0x7f08021d;
    public final static int search_button = 0x7f08021e;
    public final static int search_close_btn = 0x7f08021f;
    public final static int search_edit_frame = 0x7f080220;
    public final static int search_go_btn = 0x7f080221;
    public final static int search_mag_icon = 0x7f080222;
    public final static int search_plate = 0x7f080223;
    public final static int search_src_text = 0x7f080224;
    public final static int search_voice_btn = 0x7f080225;
    public final static int seekBar = 0x7f080226;
    public final static int select_dialog_listview = 0x7f08022a;
    public final static int split_action_bar = 0x7f08023b;
    public final static int spread = 0x7f08023d;
    public final static int spread_inside = 0x7f08023e;
    public final static int src_atop = 0x7f08023f;
    public final static int src_in = 0x7f080240;
    public final static int src_over = 0x7f080241;
    public final static int start = 0x7f080243;
    public final static int submenuarrow = 0x7f08024c;
    public final static int submit_area = 0x7f08024d;
    /**
     * Because this is a blank final and not a constant variable, reading it from another class
     * runs the static initializer first if this class has not yet been initialized.
     */
    public final static int surface_server_screen;
    public final static int tabMode = 0x7f080256;
    /**
     * The eight tag_ ids run without gaps from 0x7f080258 to 0x7f08025f.
     */
    public final static int tag_accessibility_actions = 0x7f080258;
    public final static int tag_accessibility_clickable_spans = 0x7f080259;
    public final static int tag_accessibility_heading = 0x7f08025a;
    public final static int tag_accessibility_pane_title = 0x7f08025b;
    public final static int tag_screen_reader_focusable = 0x7f08025c;
    public final static int tag_transition_group = 0x7f08025d;
    public final static int tag_unhandled_key_event_manager = 0x7f08025e;
    public final static int tag_unhandled_key_listeners = 0x7f08025f;
    public final static int text = 0x7f080260;
    public final static int text2 = 0x7f080261;
    public final static int textSpacerNoTitle = 0x7f080263;
    public final static int time = 0x7f080273;
    public final static int unchecked = 0x7f0802a7;
    public final static int uniform = 0x7f0802a8;
    public final static int up = 0x7f0802aa;
    public final static int vertical = 0x7f0802ac;
    public final static int visible = 0x7f0802c5;
    public final static int wrap = 0x7f0802ce;
    public final static int wrap_content = 0x7f0802cf;
    public final static int zxing_back_button = 0x7f0802d1;
    public final static int zxing_barcode_surface = 0x7f0802d3;
    public final static int zxing_camera_closed = 0x7f0802d4;
    public final static int zxing_camera_error = 0x7f0802d5;
    public final static int zxing_decode = 0x7f0802d6;
    public final static int zxing_decode_failed = 0x7f0802d7;
    public final static int zxing_decode_succeeded = 0x7f0802d8;
    public final static int zxing_possible_result_points = 0x7f0802d9;
    public final static int zxing_preview_failed = 0x7f0802da;
    public final static int zxing_status_view = 0x7f0802dc;
    public final static int zxing_viewfinder_view = 0x7f0802dd;

    // these ids are assigned at class initialization, not as compile-time constants
    static {
        // Each statement here assigns one of the blank finals declared above, each exactly once.
        // The statements run in textual order when the class is initialized, before code in other
        // classes can read these fields, and their order among themselves does not matter because
        // none of them reads another field.
        body_bottom_divider = 0x7f080052;
        dialog_cancel = 0x7f0800c5;
        dialog_message = 0x7f0800c7;
        dialog_ok = 0x7f0800c8;
        dialog_title = 0x7f0800cb;
        image_server_screen = 0x7f080105;
        ll_btn_container = 0x7f080188;
        my_paint_view = 0x7f0801c5;
        subview = 0x7f08024e;
        surface_server_screen = 0x7f080250;
        texture_server_screen = 0x7f08026e;
    }

}
