package com.torterex.wsdk;

public final class R {
    public static final class bool {
        public static final int is_landscape = 2131361795;
    }
    public static final class string {
        public static final int adjust_phone_settings_cancel = 2131296288;
        public static final int adjust_phone_settings_dialog_message = 2131296289;
        public static final int adjust_phone_settings_dialog_title_first_time = 2131296290;
        public static final int adjust_phone_settings_dialog_title_subsequent_times = 2131296291;
        public static final int adjust_phone_settings_go_to_settings = 2131296292;
        public static final int app_name = 2131296294;
        public static final int charging = 2131296310;
        public static final int delete_all_files_from_sd_card = 2131296327;
        public static final int delete_last_file = 2131296328;
        public static final int locate_camera = 2131296342;
        public static final int medium = 2131296345;
        public static final int mode_blank = 2131296346;
        public static final int mode_burst = 2131296347;
        public static final int mode_burst_dual = 2131296348;
        public static final int mode_continuous = 2131296349;
        public static final int mode_dual_mode = 2131296350;
        public static final int mode_group_multi = 2131296351;
        public static final int mode_group_photo = 2131296352;
        public static final int mode_group_video = 2131296353;
        public static final int mode_nightlapse = 2131296354;
        public static final int mode_photo = 2131296355;
        public static final int mode_photo_3d = 2131296356;
        public static final int mode_photo_night = 2131296357;
        public static final int mode_photo_video = 2131296358;
        public static final int mode_selftimer = 2131296359;
        public static final int mode_timelapse = 2131296360;
        public static final int mode_timelapse_3d = 2131296361;
        public static final int mode_video = 2131296362;
        public static final int mode_video_3d = 2131296363;
        public static final int mode_video_looping = 2131296364;
        public static final int mode_video_timelapse = 2131296365;
        public static final int narrow = 2131296366;
        public static final int no_sd_card = 2131296368;
        public static final int pairing_message_error_camera_not_in_pairing_mode = 2131296376;
        public static final int pairing_message_error_invalid_pin = 2131296377;
        public static final int pairing_message_error_pairing_failed = 2131296378;
        public static final int pairing_message_success = 2131296379;
        public static final int preview_busy = 2131296381;
        public static final int preview_camera_off = 2131296382;
        public static final int preview_not_supported = 2131296383;
        public static final int preview_not_supported_playback = 2131296384;
        public static final int preview_not_supported_settings = 2131296385;
        public static final int preview_starting = 2131296386;
        public static final int preview_wifi_not_attached = 2131296387;
        public static final int sd_card_error = 2131296407;
        public static final int sd_card_full = 2131296408;
        public static final int section_advanced_settings = 2131296409;
        public static final int section_camera_info = 2131296410;
        public static final int section_camera_settings = 2131296411;
        public static final int section_camera_status = 2131296412;
        public static final int section_capture_settings = 2131296413;
        public static final int section_delete = 2131296414;
        public static final int section_setup = 2131296415;
        public static final int section_wireless_controls = 2131296416;
        public static final int section_wireless_settings = 2131296417;
        public static final int setting_burst_rate = 2131296419;
        public static final int setting_color = 2131296420;
        public static final int setting_continuous_shot = 2131296421;
        public static final int setting_defaultpower = 2131296422;
        public static final int setting_exposure_compensation = 2131296423;
        public static final int setting_fov = 2131296424;
        public static final int setting_frame_rate = 2131296425;
        public static final int setting_gain = 2131296426;
        public static final int setting_led = 2131296427;
        public static final int setting_looping = 2131296428;
        public static final int setting_low_light = 2131296429;
        public static final int setting_ntsc = 2131296430;
        public static final int setting_photo_resolution = 2131296431;
        public static final int setting_preview = 2131296432;
        public static final int setting_protune = 2131296433;
        public static final int setting_protune_reset = 2131296434;
        public static final int setting_sharpness = 2131296435;
        public static final int setting_sound = 2131296436;
        public static final int setting_spotmeter = 2131296437;
        public static final int setting_time_lapse = 2131296438;
        public static final int setting_updown = 2131296439;
        public static final int setting_video_photo = 2131296440;
        public static final int setting_video_res = 2131296441;
        public static final int setting_white_balance = 2131296442;
        public static final int unknown = 2131296456;
        public static final int version = 2131296457;
        public static final int wide = 2131296458;
    }
    public static final class style {
        public static final int PreviewWindowMessage = 2131493050;
        public static final int PreviewWindowSpinner = 2131493051;
    }
    public static final class dimen {
        public static final int textsize_medium = 2131427442;
    }
    public static final class id {
        public static final int empty = 2131755012;
        public static final int grid = 2131755013;
        public static final int gridContainer = 2131755014;
        public static final int progressContainer = 2131755017;
        public static final int progress_bar = 2131755247;
        public static final int progress_starting_preview = 2131755245;
        public static final int surface_preview = 2131755244;
        public static final int txt_camera_busy = 2131755249;
        public static final int txt_camera_off = 2131755248;
        public static final int txt_preview_not_supported = 2131755250;
        public static final int txt_preview_not_supported_playback = 2131755253;
        public static final int txt_preview_not_supported_settings = 2131755252;
        public static final int txt_starting_preview = 2131755246;
        public static final int txt_wifi_not_attached = 2131755251;
    }
    public static final class layout {
        public static final int include_cam_preview_surface = 2130968628;
        public static final int include_preview_window = 2130968629;
        public static final int include_preview_window_text_view = 2130968630;
    }
    public static final class raw {
        public static final int ble_settings = 2131230720;
        public static final int filters_hd2 = 2131230721;
        public static final int filters_indo_bawa = 2131230722;
        public static final int filters_indo_bawa_phase2 = 2131230723;
        public static final int filters_indo_uluwatu = 2131230724;
        public static final int filters_mav_blacks = 2131230725;
        public static final int filters_mav_shores = 2131230726;
        public static final int filters_mav_todos = 2131230727;
        public static final int hd3_21_2_1_settings = 2131230728;
        public static final int hd3_22_2_2_settings = 2131230729;
        public static final int hd4_01_1_settings = 2131230730;
        public static final int hd4_02_1_settings = 2131230731;
        public static final int hero4keystore_146 = 2131230732;
        public static final int hero4keystore_150 = 2131230733;
        public static final int hx1_01_2_1_settings = 2131230734;
        public static final int model_hd2 = 2131230735;
        public static final int model_indo = 2131230736;
        public static final int model_indo_bawa_phase2 = 2131230737;
        public static final int model_mav = 2131230738;
    }
}
