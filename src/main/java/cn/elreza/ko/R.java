package cn.elreza.ko;

public final class R {
    public static final class color {
        public static final int android_black=0x7f040002;
        public static final int android_blue=0x7f040008;
        public static final int android_dark_blue=0x7f040005;
        public static final int android_gray=0x7f040003;
        public static final int android_green=0x7f040007;
        public static final int android_light_blue=0x7f040001;
        public static final int android_red=0x7f040006;
        public static final int android_transparent=0x7f040009;
        public static final int android_white=0x7f040004;
        public static final int black=0x7f04000c;
        public static final int blue=0x7f04000d;
        public static final int emu_back_color=0x7f040011;
        public static final int gray=0x7f040010;
        public static final int grey=0x7f04000e;
        public static final int grey_b=0x7f04000b;
        public static final int red=0x7f04000f;
        public static final int transparent=0x7f040000;
        public static final int white=0x7f04000a;
        public static final int yellow=0x7f040012;
    }

    public static final class drawable {
        public static final int black=0x7f020007;
    }

    public static final class string {
        public static final int common_storage_name_local=0x7f05000d;
        public static final int common_storage_name_sdcard=0x7f05000e;
        public static final int common_storage_name_usb=0x7f05000f;
        public static final int crash_info=0x7f050001;
        public static final int image_description=0x7f050000;
        public static final int network_default_2G_name=0x7f050004;
        public static final int network_default_3G_name=0x7f050005;
        public static final int network_default_4G_name=0x7f050006;
        public static final int network_default_ethernet_name=0x7f050003;
        public static final int network_default_pppoe=0x7f050007;
        public static final int network_default_wifi_name=0x7f050002;
        public static final int network_not_available=0x7f050008;
        public static final int network_req_failed=0x7f050010;
        public static final int network_req_time_out=0x7f050011;
        public static final int network_resp_error_region_country_unavailable=0x7f050012;
        public static final int zip_fail_exception_caught=0x7f050009;
        public static final int zip_fail_file_can_not_read=0x7f05000a;
        public static final int zip_fail_out_of_space=0x7f05000b;
        public static final int unsurport_file=0x7f05000c;
    }
}
