package torsavex.android.yd.com.mylibrary;

public final class R {

    public static final class string {
        public static final int action_settings = 2131231130;
        public static final int adjust_app_token = 2131231131;
        public static final int admob_conversion_id = 2131231132;
        public static final int admob_conversion_label = 2131231133;
        public static final int admob_conversion_value = 2131231134;
        public static final int app_id = 2131231135;
        public static final int app_name = 2131231136;
        public static final int btn_advice = 2131231139;
        public static final int btn_bind = 2131231140;
        public static final int btn_forget_password = 2131231141;
        public static final int btn_login = 2131231142;
        public static final int btn_logout = 2131231143;
        public static final int btn_pay = 2131231144;
        public static final int btn_pay_infos = 2131231145;
        public static final int btn_pay_mopay = 2131231146;
        public static final int btn_register = 2131231147;
        public static final int btn_saomiao = 2131231148;
        public static final int btn_share = 2131231149;
        public static final int cancelled = 2131231150;
        public static final int chartboost_appid = 2131231154;
        public static final int chartboost_appsignature = 2131231155;
        public static final int default_status = 2131231164;
        public static final int default_web_client_id = 2131231165;
        public static final int error = 2131231166;
        public static final int exception = 2131231167;
        public static final int facebook_app_id = 2131231168;
        public static final int facebook_app_linkurl = 2131231169;
        public static final int firebase_database_url = 2131231170;
        public static final int ga_trackingId = 2131231171;
        public static final int gcm_defaultSenderId = 2131231172;
        public static final int gcm_senderid = 2131231173;
        public static final int google_api_key = 2131231174;
        public static final int google_app_id = 2131231175;
        public static final int google_crash_reporting_api_key = 2131231176;
        public static final int google_storage_bucket = 2131231177;
        public static final int googleplay_app_id = 2131231178;
        public static final int hello_user = 2131231179;
        public static final int inmobi_appid = 2131231180;
        public static final int kilobytes_per_second = 2131231084;
        public static final int loading_status = 2131231181;
        public static final int mdata_appid = 2131231182;
        public static final int no_friends_selected = 2131231183;
        public static final int no_place_selected = 2131231184;
        public static final int notification_download_complete = 2131231085;
        public static final int notification_download_failed = 2131231086;
        public static final int oasis_sdk_Environment = 2131231185;
        public static final int oasis_sdk_GameMode = 2131231186;
        public static final int oasis_sdk_gamecode = 2131231187;
        public static final int oasis_sdk_paykey = 2131231188;
        public static final int oasis_sdk_publickey = 2131231189;
        public static final int oasis_sdk_signkey = 2131231190;
        public static final int ok = 2131231191;
        public static final int permission_Denied = 2131231077;
        public static final int permission_btn_ok = 2131231078;
        public static final int permission_getgoogleaccount = 2131231079;
        public static final int permission_not_granted = 2131231197;
        public static final int permission_readexternalstorage = 2131231080;
        public static final int permission_readphonestate = 2131231081;
        public static final int permission_tip_start = 2131231082;
        public static final int permission_writeexternalstorage = 2131231083;
        public static final int photo_post = 2131231198;
        public static final int pick_seattle_place = 2131231199;
        public static final int plus_generic_error = 2131231200;
        public static final int revoke_access_button_name = 2131231201;
        public static final int revoke_access_error_status = 2131231202;
        public static final int revoke_access_status = 2131231203;
        public static final int sign_out_button_name = 2131231204;
        public static final int signed_in_status = 2131231205;
        public static final int signed_out_status = 2131231206;
        public static final int signing_in_status = 2131231207;
        public static final int state_completed = 2131231087;
        public static final int state_connecting = 2131231088;
        public static final int state_downloading = 2131231089;
        public static final int state_failed = 2131231090;
        public static final int state_failed_cancelled = 2131231091;
        public static final int state_failed_fetching_url = 2131231092;
        public static final int state_failed_sdcard_full = 2131231093;
        public static final int state_failed_unlicensed = 2131231094;
        public static final int state_fetching_url = 2131231095;
        public static final int state_idle = 2131231096;
        public static final int state_paused_by_request = 2131231097;
        public static final int state_paused_network_setup_failure = 2131231098;
        public static final int state_paused_network_unavailable = 2131231099;
        public static final int state_paused_roaming = 2131231100;
        public static final int state_paused_sdcard_unavailable = 2131231101;
        public static final int state_paused_wifi_disabled = 2131231102;
        public static final int state_paused_wifi_unavailable = 2131231103;
        public static final int state_unknown = 2131231104;
        public static final int status_update = 2131231208;
        public static final int success = 2131231209;
        public static final int successfully_posted_post = 2131231210;
        public static final int text_button_cancel = 2131231105;
        public static final int text_button_cancel_verify = 2131231106;
        public static final int text_button_pause = 2131231107;
        public static final int text_button_resume = 2131231108;
        public static final int text_button_resume_cellular = 2131231109;
        public static final int text_button_wifi_settings = 2131231110;
        public static final int text_paused_cellular = 2131231111;
        public static final int text_paused_cellular_2 = 2131231112;
        public static final int text_validation_complete = 2131231113;
        public static final int text_validation_failed = 2131231114;
        public static final int text_verifying_download = 2131231115;
        public static final int time_remaining = 2131231116;
        public static final int time_remaining_notification = 2131231117;
        public static final int unknown_person = 2131231214;
        public static final int you_picked = 2131231215;
    }


    public static final class drawable {
        public static final int app_icon = 2130837587;
        public static final int ic_launcher = 2130837742;
        public static final int notify_panel_notification_icon_bg = 2130837890;
    }


    public static final class id {
        public static final int action_settings = 2131690032;
        public static final int appIcon = 2131690027;
        public static final int approveCellular = 2131689756;
        public static final int buttonRow = 2131689759;
        public static final int cancelButton = 2131689755;
        public static final int description = 2131690029;
        public static final int downloaderDashboard = 2131689749;
        public static final int friend_list_item_checkbox = 2131689746;
        public static final int friend_list_item_name = 2131689745;
        public static final int notificationLayout = 2131690026;
        public static final int pauseButton = 2131689754;
        public static final int progressAsFraction = 2131689750;
        public static final int progressAsPercentage = 2131689751;
        public static final int progressAverageSpeed = 2131689752;
        public static final int progressBar = 2131689710;
        public static final int progressTimeRemaining = 2131689753;
        public static final int progress_bar = 2131689719;
        public static final int resumeOverCellular = 2131689760;
        public static final int revoke_access_button = 2131690024;
        public static final int scope_selection_toggle = 2131690021;
        public static final int sign_in_button = 2131690022;
        public static final int sign_in_status = 2131690025;
        public static final int sign_out_button = 2131690023;
        public static final int splashImage = 2131689747;
        public static final int statusText = 2131689748;
        public static final int textPausedParagraph1 = 2131689757;
        public static final int textPausedParagraph2 = 2131689758;
        public static final int time_remaining = 2131690028;
        public static final int title = 2131689641;
        public static final int wifiSettingsButton = 2131689761;
    }


    public static final class menu {
        public static final int main = 2131755008;
    }


    public static final class style {
        public static final int AppBaseTheme = 2131361804;
        public static final int AppTheme = 2131361971;
        public static final int NotificationText = 2131361963;
        public static final int NotificationTextSecondary = 2131361824;
        public static final int NotificationTitle = 2131361964;
        public static final int oasisgames_sdk_activity_MyDialogStyle = 2131362263;
    }


    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296302;
        public static final int activity_vertical_margin = 2131296365;
    }


    public static final class layout {
        public static final int list = 2130903092;
        public static final int listrow = 2130903093;
        public static final int main = 2130903094;
        public static final int sign_in_activity = 2130903190;
        public static final int status_bar_ongoing_event_progress_bar = 2130903191;
    }


    public static final class color {
        public static final int background = 2131558411;
        public static final int black = 2131558416;
        public static final int payment_accountinfo_name = 2131558543;
        public static final int payment_accountinfo_value = 2131558544;
        public static final int payment_instruction = 2131558545;
        public static final int payment_tip = 2131558546;
        public static final int pm_item_bg = 2131558556;
        public static final int pm_line = 2131558557;
        public static final int title_background = 2131558581;
        public static final int transparent = 2131558582;
        public static final int white = 2131558597;
    }


    public static final class bool {
        public static final int ga_autoActivityTracking = 2131427333;
        public static final int ga_reportUncaughtExceptions = 2131427334;
    }

}
