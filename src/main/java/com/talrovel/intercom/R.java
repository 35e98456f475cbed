package com.talrovel.intercom;

public final class R {
    private R() {
    }

    public static final class color {
        public static int bg_card = 0x7f050021;
        public static int bg_code = 0x7f050022;
        public static int bg_dark = 0x7f050023;
        public static int bg_gradient_end = 0x7f050024;
        public static int bg_gradient_mid = 0x7f050025;
        public static int bg_gradient_start = 0x7f050026;
        public static int bg_input = 0x7f050027;
        public static int black = 0x7f050028;
        public static int card_bg = 0x7f050033;
        public static int card_glass = 0x7f050034;
        public static int card_glass_border = 0x7f050035;
        public static int divider = 0x7f05006f;
        public static int gray_text = 0x7f050074;
        public static int green_success = 0x7f050075;
        public static int header_bg = 0x7f050076;
        public static int input_border = 0x7f050079;
        public static int primary = 0x7f050307;
        public static int primary_dark = 0x7f050308;
        public static int primary_variant = 0x7f050311;
        public static int red_danger = 0x7f050312;
        public static int secondary = 0x7f050315;
        public static int secondary_light = 0x7f050316;
        public static int sky_horizon = 0x7f05031b;
        public static int sky_mid = 0x7f05031c;
        public static int sky_top = 0x7f05031d;
        public static int text_muted = 0x7f050324;
        public static int text_primary = 0x7f050325;
        public static int text_secondary = 0x7f050326;
        public static int white = 0x7f050329;

        private color() {
        }
    }

    public static final class drawable {
        public static int circle_green = 0x7f070081;
        public static int circle_red = 0x7f070082;
        public static int code_bg = 0x7f070083;
        public static int talrovel_icon = 0x7f07009c;
        public static int talrovel_icon_header = 0x7f07009d;
        public static int edit_text_bg = 0x7f07009e;
        public static int header_gradient = 0x7f0700a1;
        public static int ic_launcher_background = 0x7f0700ac;
        public static int ic_launcher_foreground = 0x7f0700ad;
        public static int input_bg = 0x7f0700b6;
        public static int qr_border = 0x7f0700ff;

        private drawable() {
        }
    }

    public static final class id {
        public static int auth_container = 0x7f080055;
        public static int btn_accept = 0x7f080065;
        public static int btn_clear_activity = 0x7f080066;
        public static int btn_copy_code = 0x7f080067;
        public static int btn_decline = 0x7f080068;
        public static int btn_email_login = 0x7f080069;
        public static int btn_end_call = 0x7f08006a;
        public static int btn_google_signin = 0x7f08006b;
        public static int btn_language = 0x7f08006c;
        public static int btn_logout = 0x7f08006d;
        public static int btn_mute = 0x7f08006e;
        public static int btn_record_call = 0x7f08006f;
        public static int btn_watch_tutorial = 0x7f080070;
        public static int cb_terms = 0x7f080076;
        public static int et_email = 0x7f0800c4;
        public static int et_password = 0x7f0800c5;
        public static int homeowner_container = 0x7f0800e7;
        public static int iv_qr_code = 0x7f0800f9;
        public static int ll_recent_activity = 0x7f080107;
        public static int loading_qr = 0x7f080108;
        public static int progress_bar = 0x7f08017a;
        public static int qr_container = 0x7f08017d;
        public static int status_indicator = 0x7f0801c1;
        public static int tv_call_status = 0x7f0801f5;
        public static int tv_call_status_top = 0x7f0801f6;
        public static int tv_countdown = 0x7f0801f7;
        public static int tv_email_display = 0x7f0801f8;
        public static int tv_error = 0x7f0801f9;
        public static int tv_no_activity = 0x7f0801fa;
        public static int tv_permanent_code = 0x7f0801fb;
        public static int tv_record_label = 0x7f0801fc;
        public static int tv_timer = 0x7f0801fd;
        public static int tv_video_placeholder = 0x7f0801fe;
        public static int tv_welcome = 0x7f0801ff;
        public static int video_placeholder_container = 0x7f080206;
        public static int video_view = 0x7f080207;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_call = 0x7f0b001c;
        public static int activity_incoming_call = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accept = 0x7f10001b;
        public static int app_name = 0x7f10001d;
        public static int call_active = 0x7f100026;
        public static int connecting = 0x7f100044;
        public static int continue_google = 0x7f100045;
        public static int copy_code = 0x7f100046;
        public static int customize = 0x7f100047;
        public static int customize_desc = 0x7f100048;
        public static int decline = 0x7f100049;
        public static int default_web_client_id = 0x7f10004a;
        public static int end_call = 0x7f10004c;
        public static int gcm_defaultSenderId = 0x7f100053;
        public static int google_api_key = 0x7f100054;
        public static int google_app_id = 0x7f100055;
        public static int google_crash_reporting_api_key = 0x7f100056;
        public static int google_storage_bucket = 0x7f100057;
        public static int how_it_works = 0x7f100059;
        public static int incoming_call = 0x7f10005b;
        public static int instructions = 0x7f10005c;
        public static int login_title = 0x7f100067;
        public static int logout = 0x7f100068;
        public static int mute = 0x7f1000cd;
        public static int no_activity = 0x7f1000ce;
        public static int no_scanner = 0x7f1000cf;
        public static int project_id = 0x7f1000d5;
        public static int qr_desc = 0x7f1000d6;
        public static int randomize = 0x7f1000d7;
        public static int recent_activity = 0x7f1000d8;
        public static int sign_in_desc = 0x7f1000df;
        public static int signup_title = 0x7f1000e0;
        public static int welcome = 0x7f1000e2;
        public static int welcome_back = 0x7f1000e3;
        public static int your_qr = 0x7f1000e4;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_TalroVel = 0x7f110227;

        private style() {
        }
    }
}
