package com.fennorio;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050044;
    }

    public static final class drawable {
        private drawable() {}
        public static int app_logo = 0x7f07004f;
        public static int ic_doctoreports_icon = 0x7f070073;
        public static int ic_launcher_background = 0x7f070074;
        public static int ic_launcher_foreground = 0x7f070075;
        public static int phonepe_qr = 0x7f070086;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}
        public static int action_add = 0x7f0e001b;
        public static int action_back = 0x7f0e001c;
        public static int action_logout = 0x7f0e001d;
        public static int action_share = 0x7f0e001e;
        public static int action_upload_dp = 0x7f0e001f;
        public static int app_name = 0x7f0e0023;
        public static int btn_add_new_medicine = 0x7f0e0028;
        public static int btn_ai_voice_assistant = 0x7f0e0029;
        public static int btn_edit_profile = 0x7f0e002a;
        public static int btn_generate_ai = 0x7f0e002b;
        public static int btn_open_gallery = 0x7f0e002c;
        public static int btn_scan_new_report = 0x7f0e002d;
        public static int btn_take_photo = 0x7f0e002e;
        public static int btn_upgrade_unlimited = 0x7f0e002f;
        public static int default_web_client_id = 0x7f0e006e;
        public static int gcm_defaultSenderId = 0x7f0e0075;
        public static int google_api_key = 0x7f0e0076;
        public static int google_app_id = 0x7f0e0077;
        public static int google_crash_reporting_api_key = 0x7f0e0078;
        public static int google_storage_bucket = 0x7f0e0079;
        public static int hint_gemini_api = 0x7f0e007a;
        public static int hint_paste_api = 0x7f0e007b;
        public static int listen_to_advice = 0x7f0e007e;
        public static int login_google = 0x7f0e007f;
        public static int login_mobile = 0x7f0e0080;
        public static int nav_home = 0x7f0e0082;
        public static int nav_profile = 0x7f0e0083;
        public static int nav_reminders = 0x7f0e0084;
        public static int nav_scan = 0x7f0e0085;
        public static int plan_15_days = 0x7f0e008a;
        public static int plan_1_day = 0x7f0e008b;
        public static int plan_1_month = 0x7f0e008c;
        public static int plan_1_week = 0x7f0e008d;
        public static int project_id = 0x7f0e008e;
        public static int tagline = 0x7f0e0099;
        public static int text_add_member = 0x7f0e009b;
        public static int text_afternoon = 0x7f0e009c;
        public static int text_ai_reading = 0x7f0e009d;
        public static int text_ai_summary = 0x7f0e009e;
        public static int text_amount = 0x7f0e009f;
        public static int text_auto_added_ai = 0x7f0e00a0;
        public static int text_blood_test = 0x7f0e00a1;
        public static int text_camera_preview = 0x7f0e00a2;
        public static int text_dad = 0x7f0e00a3;
        public static int text_for_unlimited_scans = 0x7f0e00a4;
        public static int text_good_morning = 0x7f0e00a5;
        public static int text_health_trends = 0x7f0e00a6;
        public static int text_last_3_months = 0x7f0e00a7;
        public static int text_medicines_added = 0x7f0e00a8;
        public static int text_mom = 0x7f0e00a9;
        public static int text_morning = 0x7f0e00aa;
        public static int text_night = 0x7f0e00ab;
        public static int text_no_document = 0x7f0e00ac;
        public static int text_no_result_scan_first = 0x7f0e00ad;
        public static int text_normal = 0x7f0e00ae;
        public static int text_premium_access = 0x7f0e00af;
        public static int text_prescription = 0x7f0e00b0;
        public static int text_recent_history = 0x7f0e00b1;
        public static int text_scan_any_upi = 0x7f0e00b2;
        public static int text_secure_upi = 0x7f0e00b3;
        public static int text_select_plan = 0x7f0e00b4;
        public static int text_selected_report = 0x7f0e00b5;
        public static int text_self = 0x7f0e00b6;
        public static int text_unlimited_access = 0x7f0e00b7;
        public static int text_upi_apps = 0x7f0e00b8;
        public static int text_valid_until = 0x7f0e00b9;
        public static int title_app_language = 0x7f0e00c6;
        public static int title_backend_settings = 0x7f0e00c7;
        public static int title_family_profiles = 0x7f0e00c8;
        public static int title_medicine_reminders = 0x7f0e00c9;
        public static int title_my_profile = 0x7f0e00ca;
        public static int title_report_analysis = 0x7f0e00cb;
        public static int title_scan_document = 0x7f0e00cc;
        public static int title_upgrade_premium = 0x7f0e00cd;
        public static int welcome_msg = 0x7f0e00d0;
    }

    public static final class style {
        private style() {}
        public static int Theme_FennoRio = 0x7f0f010e;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int file_paths = 0x7f110002;
    }
}
