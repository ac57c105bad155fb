package com.huawei.hwshare;

public final class R {
    public static final class attr {
    };
    public static final class id {

        public static final int domain_check = 0x7f070004;

        public static final int username = 0x7f070000;

        public static final int password_edit = 0x7f070003;

        public static final int domain_edit = 0x7f070005;

        public static final int password = 0x7f070002;

        public static final int linearLayout_viewpager = 0x7f07000a;

        public static final int username_edit = 0x7f070001;

        public static final int guide_pages = 0x7f07000b;

        public static final int linearLayout_cycle_points = 0x7f07000c;

        public static final int cycle_points_group = 0x7f07000d;

        public static final int guide1_content_layout = 0x7f07000e;

        public static final int guide1_content_up_layout = 0x7f07000f;

        public static final int guide1_content_mid_layout = 0x7f070010;

        public static final int guide1_content_left_layout = 0x7f070011;

        public static final int guide1_content_text_layout = 0x7f070012;

        public static final int guide1_content_right_layout = 0x7f070013;

        public static final int guide1_content_down_layout = 0x7f070014;

        public static final int guide1_picture_layout = 0x7f070015;

        public static final int guide1_pic_down_layout = 0x7f070016;

        public static final int picture_guide1 = 0x7f070017;

        public static final int guide2_content_layout = 0x7f070018;

        public static final int guide2_content_up_layout = 0x7f070019;

        public static final int guide2_content_mid_layout = 0x7f07001a;

        public static final int guide2_content_left_layout = 0x7f07001b;

        public static final int guide2_content_text_layout = 0x7f07001c;

        public static final int guide2_content_right_layout = 0x7f07001d;

        public static final int guide2_content_down_layout = 0x7f07001e;

        public static final int guide2_picture_layout = 0x7f07001f;

        public static final int guide2_pic_down_layout = 0x7f070020;

        public static final int picture_guide2 = 0x7f070021;

        public static final int guide3_content_layout = 0x7f070022;

        public static final int guide3_content_up_layout = 0x7f070023;

        public static final int guide3_content_mid_layout = 0x7f070024;

        public static final int guide3_content_left_layout = 0x7f070025;

        public static final int guide3_content_text_layout = 0x7f070026;

        public static final int guide3_content_right_layout = 0x7f070027;

        public static final int guide3_content_down_layout = 0x7f070028;

        public static final int guide3_picture_layout = 0x7f070029;

        public static final int guide3_pic_down_layout = 0x7f07002a;

        public static final int picture_guide3 = 0x7f07002b;

        public static final int btn_start_app = 0x7f07002c;

        public static final int img = 0x7f07002d;

        public static final int title = 0x7f07002e;

        public static final int info = 0x7f07002f;

        public static final int share_host_rename_edit = 0x7f070030;

        public static final int empty = 0x7f070006;

        public static final int share_item_img = 0x7f070007;

        public static final int share_item_title = 0x7f070008;

        public static final int share_item_info = 0x7f070009;


    };
    public static final class xml {

        public static final int animation_in_to_left = 0x7f040000;

        public static final int animation_out_to_left = 0x7f040002;

        public static final int animation_in_to_right = 0x7f040001;

        public static final int animation_out_to_right = 0x7f040003;

        public static final int button_drawables = 0x7f040004;

        public static final int share_preference = 0x7f040005;

    };
    public static final class layout {

        public static final int connect_config_dialog = 0x7f030000;

        public static final int share_dir_fragment = 0x7f030001;

        public static final int share_dir_item = 0x7f030002;

        public static final int share_guide_activity = 0x7f030003;

        public static final int share_guide_page1 = 0x7f030004;

        public static final int share_guide_page2 = 0x7f030005;

        public static final int share_guide_page3 = 0x7f030006;

        public static final int share_host_fragment = 0x7f030007;

        public static final int share_host_item = 0x7f030008;

        public static final int share_host_rename = 0x7f030009;

    };
    public static final class string {

        public static final int app_name = 0x7f050000;
        public static final int open_movie_fail = 0x7f05002c;
        public static final int connect_config = 0x7f050010;
        public static final int discover_shares = 0x7f05000d;
        public static final int start_application = 0x7f050029;
        public static final int notification_tip = 0x7f05000e;
        public static final int sharehost_options = 0x7f05000f;
        public static final int rename_title = 0x7f050011;
        public static final int rename = 0x7f050012;
        public static final int domain = 0x7f050013;
        public static final int username = 0x7f050014;
        public static final int password = 0x7f050015;
        public static final int button_ok = 0x7f050016;
        public static final int button_cancel = 0x7f050017;
        public static final int connect = 0x7f050018;
        public static final int host_name_no_empty=0x7f050019;
        public static final int host_name_conflict=0x7f05001a;

        public static final int menu_setting = 0x7f05001b;
        public static final int menu_help = 0x7f05001c;

        public static final int pref_title_auto_scan = 0x7f05001d;
        public static final int pref_summary_auto_scan = 0x7f05001e;
        public static final int preferences_title = 0x7f05001f;

        public static final int no_share_host_tip = 0x7f050020;
        public static final int no_share_host_found = 0x7f050021;
        public static final int never_access = 0x7f050022;
        public static final int refresh_success = 0x7f050023;
        public static final int anonymous_access_fail = 0x7f050024;
        public static final int connect_host_fail = 0x7f050025;
        public static final int guide_text_1 = 0x7f050026;
        public static final int guide_text_2 = 0x7f050027;
        public static final int guide_text_3 = 0x7f050028;
        public static final int error_username_password=0x7f05002a;
        public static final int connect_share_dir_fail=0x7f05002b;
        public static final int mount_service_error=0x7f05002d;
        public static final int fetch_share_dirs_timeout=0x7f05002e;
        public static final int username_hint=0x7f05002f;
        public static final int default_usename=0x7f050030;
        public static final int unspport_password=0x7f050031;
        public static final int sharehost_offline=0x7f050032;
        public static final int empty=0x7f050001;
        public static final int unknown_host=0x7f050002;
        public static final int refresh=0x7f050003;
        public static final int waiting=0x7f050005;

        public static final int invalid_dir=0x7f050004;
        public static final int host_delete=0x7f050006;
        public static final int unsupport_file_type=0x7f050007;
        public static final int low_memory=0x7f050008;
        public static final int wifi_disconnect=0x7f050009;
        public static final int scan_later_wifi_disconnect=0x7f05000a;
        public static final int scan_later_busy=0x7f05000b;

        public static final int scan_later_general=0x7f05000c;

    };
    public static final class drawable {

        public static final int bg_guide_text = 0x7f020000;

        public static final int ic_launcher = 0x7f020003;

        public static final int btn_start_normal = 0x7f020001;

        public static final int btn_start_press = 0x7f020002;

        public static final int icon_folder = 0x7f020005;

        public static final int icon_navi_current_1 = 0x7f020006;

        public static final int icon_navi_current_2 = 0x7f020007;

        public static final int icon_navi_current_3 = 0x7f020008;

        public static final int icon_navi_normal = 0x7f020009;

        public static final int icon_share_dir = 0x7f02000a;

        public static final int icon_unknown = 0x7f02000b;

        public static final int icon_video = 0x7f02000c;

        public static final int pic_guide_1 = 0x7f02000d;

        public static final int pic_guide_2 = 0x7f02000e;

        public static final int pic_guide_3 = 0x7f02000f;

        public static final int ic_share_host = 0x7f020004;

    };

}
