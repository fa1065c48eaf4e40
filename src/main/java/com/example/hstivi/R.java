package com.example.hstivi;

public final class R {
    private R() {}
    
    public static final class color {
        public static int background_gradient_end = 2131099679;
        public static int background_gradient_start = 2131099680;
        public static int default_background = 2131099708;
        public static int fastlane_background = 2131099722;
        public static int ic_launcher_background = 2131099727;
        public static int search_opaque = 2131099805;
        public static int selected_background = 2131099810;
        public static int white = 2131099819;
        
        private color() {}
    }
    
    public static final class dimen {
        public static int lb_browse_headers_width = 2131165352;
        public static int lb_browse_padding_start = 2131165358;
        public static int lb_browse_rows_margin_start = 2131165364;
        
        private dimen() {}
    }
    
    public static final class drawable {
        public static int app_icon_your_company = 2131230806;
        public static int audio_glow_circle = 2131230807;
        public static int category_tab_bg = 2131230816;
        public static int channel_number_bg = 2131230817;
        public static int default_background = 2131230837;
        public static int epg_live_chip = 2131230838;
        public static int epg_progress_drawable = 2131230839;
        public static int epg_time_chip = 2131230840;
        public static int ic_add_box = 2131230924;
        public static int ic_app_icon_square = 2131230925;
        public static int ic_arrow_back = 2131230926;
        public static int ic_brightness = 2131230927;
        public static int ic_check = 2131230934;
        public static int ic_close_x = 2131230935;
        public static int ic_dns = 2131230936;
        public static int ic_epg_calendar = 2131230937;
        public static int ic_fast_forward = 2131230938;
        public static int ic_fast_rewind = 2131230939;
        public static int ic_favorite = 2131230940;
        public static int ic_folder = 2131230941;
        public static int ic_hd = 2131230942;
        public static int ic_image = 2131230943;
        public static int ic_info = 2131230944;
        public static int ic_launcher_foreground = 2131230945;
        public static int ic_lock_closed = 2131230946;
        public static int ic_lock_open = 2131230947;
        public static int ic_menu_channels = 2131230948;
        public static int ic_music = 2131230949;
        public static int ic_pause_circle = 2131230950;
        public static int ic_play_arrow = 2131230951;
        public static int ic_seekbar_thumb = 2131230952;
        public static int ic_settings_gear = 2131230953;
        public static int ic_settings_quality = 2131230954;
        public static int ic_settings_quality_framed = 2131230955;
        public static int ic_skip_next = 2131230956;
        public static int ic_skip_previous = 2131230957;
        public static int ic_smartphone = 2131230958;
        public static int ic_source = 2131230959;
        public static int ic_storage = 2131230960;
        public static int ic_sync = 2131230961;
        public static int ic_system_update = 2131230962;
        public static int ic_tv = 2131230963;
        public static int ic_update = 2131230964;
        public static int ic_video = 2131230965;
        public static int ic_voice_search = 2131230966;
        public static int ic_volume_up = 2131230967;
        public static int ic_zoom_in = 2131230968;
        public static int info_popup_bg = 2131230969;
        public static int mini_channel_number_bg = 2131231020;
        public static int movie = 2131231021;
        public static int playback_category_bg = 2131231034;
        public static int player_center_button_bg = 2131231035;
        public static int search_input_bg = 2131231036;
        public static int settings_card_bg = 2131231037;
        public static int title_gradient_bg = 2131231038;
        public static int tv_banner = 2131231041;
        public static int zoom_button_bg = 2131231042;
        
        private drawable() {}
    }
    
    public static final class id {
        public static int audio_bg = 2131427419;
        public static int audio_bg_image = 2131427420;
        public static int audio_channel_category = 2131427421;
        public static int audio_channel_name = 2131427422;
        public static int audio_glow = 2131427423;
        public static int audio_logo = 2131427424;
        public static int audio_overlay = 2131427425;
        public static int btn_back = 2131427458;
        public static int btn_channels = 2131427459;
        public static int btn_clear_search = 2131427460;
        public static int btn_epg = 2131427461;
        public static int btn_lock = 2131427462;
        public static int btn_next_center = 2131427463;
        public static int btn_play_pause_center = 2131427464;
        public static int btn_prev_center = 2131427465;
        public static int btn_quality = 2131427466;
        public static int btn_rotate = 2131427467;
        public static int btn_settings = 2131427468;
        public static int btn_source = 2131427469;
        public static int btn_unlock = 2131427470;
        public static int btn_voice_search = 2131427471;
        public static int btn_zoom_all = 2131427472;
        public static int btn_zoom_close = 2131427473;
        public static int btn_zoom_reset = 2131427474;
        public static int btn_zoom_x = 2131427475;
        public static int btn_zoom_y = 2131427476;
        public static int card_view = 2131427483;
        public static int category_items_recycler = 2131427485;
        public static int category_list = 2131427486;
        public static int category_name = 2131427487;
        public static int category_recycler = 2131427488;
        public static int category_title = 2131427489;
        public static int center_controls_layout = 2131427491;
        public static int channel_category = 2131427496;
        public static int channel_epg = 2131427497;
        public static int channel_info_popup = 2131427498;
        public static int channel_item_root = 2131427499;
        public static int channel_list = 2131427500;
        public static int channel_logo = 2131427501;
        public static int channel_name = 2131427502;
        public static int channel_number_overlay = 2131427503;
        public static int channel_number_text = 2131427504;
        public static int channel_overlay = 2131427505;
        public static int channel_playing = 2131427506;
        public static int current_program_title = 2131427530;
        public static int custom_title_badge = 2131427534;
        public static int custom_title_orb = 2131427535;
        public static int custom_title_text = 2131427536;
        public static int details_fragment = 2131427547;
        public static int epg_info_layout = 2131427581;
        public static int epg_item_duration = 2131427582;
        public static int epg_item_end = 2131427583;
        public static int epg_item_progress = 2131427584;
        public static int epg_item_root = 2131427585;
        public static int epg_item_start = 2131427586;
        public static int epg_item_title = 2131427587;
        public static int epg_list = 2131427588;
        public static int epg_live_badge = 2131427589;
        public static int epg_overlay = 2131427590;
        public static int epg_progress = 2131427591;
        public static int epg_progress_container = 2131427592;
        public static int eq_bar_1 = 2131427593;
        public static int eq_bar_2 = 2131427594;
        public static int eq_bar_3 = 2131427595;
        public static int eq_bar_4 = 2131427596;
        public static int eq_bar_5 = 2131427597;
        public static int eq_bar_6 = 2131427598;
        public static int eq_bar_7 = 2131427599;
        public static int eq_bar_8 = 2131427600;
        public static int equalizer_container = 2131427601;
        public static int error_text = 2131427603;
        public static int gesture_feedback_layout = 2131427668;
        public static int gesture_overlay = 2131427669;
        public static int hud_left = 2131427708;
        public static int hud_right = 2131427709;
        public static int info_channel_category = 2131427723;
        public static int info_channel_logo = 2131427724;
        public static int info_channel_name = 2131427725;
        public static int info_channel_number = 2131427726;
        public static int loading_spinner = 2131427777;
        public static int local_image_view = 2131427778;
        public static int lock_overlay = 2131427779;
        public static int main_browse_fragment = 2131427783;
        public static int mini_channel_logo = 2131427802;
        public static int mini_channel_number = 2131427803;
        public static int mini_channel_popup = 2131427804;
        public static int mobile_controls = 2131427805;
        public static int mobile_controls_left = 2131427806;
        public static int movie_image = 2131427809;
        public static int movie_title = 2131427810;
        public static int option_check = 2131427828;
        public static int option_icon = 2131427829;
        public static int option_label = 2131427830;
        public static int overlay_title = 2131427831;
        public static int pb_brightness = 2131427842;
        public static int pb_volume = 2131427843;
        public static int playback_root = 2131427850;
        public static int player_view = 2131427851;
        public static int program_start_time = 2131427856;
        public static int program_stop_time = 2131427857;
        public static int recycler_view = 2131427863;
        public static int search_fragment = 2131427883;
        public static int search_fragment_container = 2131427884;
        public static int search_input = 2131427886;
        public static int seek_center_icon = 2131427893;
        public static int seek_center_layout = 2131427894;
        public static int seek_center_text = 2131427895;
        public static int seek_left_icon = 2131427896;
        public static int seek_left_layout = 2131427897;
        public static int seek_left_text = 2131427898;
        public static int seek_right_icon = 2131427899;
        public static int seek_right_layout = 2131427900;
        public static int seek_right_text = 2131427901;
        public static int tab_name = 2131427940;
        public static int timeline_layout = 2131427961;
        public static int title_left_container = 2131427965;
        public static int video_fragment_container = 2131427984;
        public static int vod_seek_progress = 2131427994;
        public static int zoom_percent_text = 2131428005;
        public static int zoom_seekbar = 2131428006;
        
        private id() {}
    }
    
    public static final class layout {
        public static int activity_details = 2131623964;
        public static int activity_main = 2131623965;
        public static int activity_playback = 2131623966;
        public static int activity_search = 2131623967;
        public static int custom_title_view = 2131623969;
        public static int dialog_zoom = 2131623970;
        public static int fragment_mobile_main = 2131623981;
        public static int fragment_playback_video = 2131623982;
        public static int item_channel = 2131623983;
        public static int item_dialog_option = 2131623984;
        public static int item_epg = 2131623985;
        public static int item_mobile_category = 2131623986;
        public static int item_mobile_category_tab = 2131623987;
        public static int item_mobile_movie = 2131623988;
        public static int item_playback_category = 2131623989;
        
        private layout() {}
    }
    
    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_round = 2131689473;
        
        private mipmap() {}
    }
    
    public static final class string {
        public static int app_name = 2131886108;
        public static int browse_title = 2131886109;
        public static int buy_1 = 2131886110;
        public static int buy_2 = 2131886111;
        public static int dismiss_error = 2131886137;
        public static int error_fragment = 2131886138;
        public static int error_fragment_message = 2131886139;
        public static int grid_view = 2131886192;
        public static int movie = 2131886231;
        public static int personal_settings = 2131886233;
        public static int related_movies = 2131886234;
        public static int rent_1 = 2131886235;
        public static int rent_2 = 2131886236;
        public static int watch_trailer_1 = 2131886239;
        public static int watch_trailer_2 = 2131886240;
        
        private string() {}
    }
    
    public static final class style {
        public static int CustomBrowseTitleViewStyle = 2131951781;
        public static int CustomRowHeaderStyle = 2131951782;
        public static int Theme_hstivi = 2131951971;
        
        private style() {}
    }
    
    public static final class xml {
        public static int provider_paths = 2132148224;
        public static int searchable = 2132148225;
        
        private xml() {}
    }
}
