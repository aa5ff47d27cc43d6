package cn.elreza.ko.gp;

public final class R {

    public static final class array {
        public static final int platform = 2131099648;
        public static final int sfc_extentions = 2131099649;
        public static final int fc_extentions = 2131099650;
        public static final int gba_extentions = 2131099651;
        public static final int psp_extentions = 2131099652;
    }

    public static final class color {
        public static final int transparent = 2130968576;
        public static final int android_light_blue = 2130968577;
        public static final int android_black = 2130968578;
        public static final int android_gray = 2130968579;
        public static final int android_white = 2130968580;
        public static final int android_dark_blue = 2130968581;
        public static final int android_red = 2130968582;
        public static final int android_green = 2130968583;
        public static final int android_blue = 2130968584;
        public static final int android_transparent = 2130968585;
        public static final int white = 2130968586;
        public static final int grey_b = 2130968587;
        public static final int black = 2130968588;
        public static final int blue = 2130968589;
        public static final int grey = 2130968590;
        public static final int red = 2130968591;
        public static final int gray = 2130968592;
        public static final int emu_back_color = 2130968593;
        public static final int yellow = 2130968594;
    }

    public static final class drawable {
        public static final int black = 2130837511;
    }

    public static final class string {
        public static final int image_description = 2131034112;
        public static final int crash_info = 2131034113;
        public static final int network_default_wifi_name = 2131034114;
        public static final int network_default_ethernet_name = 2131034115;
        public static final int network_default_2G_name = 2131034116;
        public static final int network_default_3G_name = 2131034117;
        public static final int network_default_4G_name = 2131034118;
        public static final int network_default_pppoe = 2131034119;
        public static final int network_not_available = 2131034120;
        public static final int zip_fail_exception_caught = 2131034121;
        public static final int zip_fail_file_can_not_read = 2131034122;
        public static final int zip_fail_out_of_space = 2131034123;
        public static final int unsurport_file = 2131034124;
        public static final int common_storage_name_local = 2131034125;
        public static final int common_storage_name_sdcard = 2131034126;
        public static final int common_storage_name_usb = 2131034127;
        public static final int network_req_failed = 2131034128;
        public static final int network_req_time_out = 2131034129;
        public static final int network_resp_error_region_country_unavailable = 2131034130;
        public static final int task_status_waiting = 2131034131;
        public static final int task_status_running = 2131034132;
        public static final int task_status_paused = 2131034133;
        public static final int task_status_success = 2131034134;
        public static final int task_status_failed = 2131034135;
        public static final int task_status_deleted = 2131034136;
        public static final int task_status_ready = 2131034137;
        public static final int downloadengine_error_default = 2131034138;
        public static final int downloadengine_error_invalid_task = 2131034139;
        public static final int downloadengine_error_etm_out_of_memory = 2131034140;
        public static final int downloadengine_error_task_already_exist = 2131034141;
        public static final int downloadengine_error_file_already_exist = 2131034142;
        public static final int downloadengine_error_game_already_exist = 2131034143;
        public static final int http_downloadengine_error_default = 2131034144;
        public static final int http_downloadengine_error_insufficient_disk_space = 2131034145;
        public static final int http_downloadengine_error_cid_check_fail = 2131034146;
        public static final int http_downloadengine_error_io_exception = 2131034147;
        public static final int http_downloadengine_error_http_url_noresponse = 2131034148;
    }
}
