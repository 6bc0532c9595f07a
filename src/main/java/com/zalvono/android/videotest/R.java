package com.zalvono.android.videotest;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int countdown_fade_out_animation=0x7f040004;
        public static final int player_controls_in_animation=0x7f04000b;
        public static final int player_controls_out_animation=0x7f04000c;
        public static final int player_fade_in_animation=0x7f04000d;
        public static final int player_fade_out_animation=0x7f04000e;
        public static final int player_layout_in_animation=0x7f04000f;
        public static final int player_layout_out_animation=0x7f040010;
        public static final int player_progress_fade_in_animation=0x7f040011;
        public static final int player_progress_fade_out_animation=0x7f040012;
        public static final int player_seekbar_fade_in_animation=0x7f040013;
        public static final int player_seekbar_fade_out_animation=0x7f040014;
        public static final int recorder_layout_in_animation=0x7f040018;
        public static final int recorder_layout_out_animation=0x7f040019;
        public static final int use_btn_deflate_animation=0x7f04001a;
        public static final int use_btn_inflate_animation=0x7f04001b;
    }
    public static final class color {
        public static final int button_state_normal=0x7f070004;
        public static final int button_state_pressed=0x7f070005;
        public static final int corner_stroke=0x7f070006;
        public static final int corner_stroke_red_end=0x7f070009;
        public static final int corner_stroke_red_start=0x7f070008;
        public static final int dot=0x7f07000a;
        public static final int gap=0x7f070007;
        public static final int seek_bar_end_text=0x7f07000c;
        public static final int seek_bar_inner_text=0x7f07000b;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080002;
        public static final int activity_vertical_margin=0x7f080003;
        public static final int button_icon_size=0x7f080007;
        public static final int camera_control_btns_side=0x7f080006;
        public static final int camera_recorder_btn_side=0x7f080005;
        public static final int controls_margin=0x7f080004;
        public static final int corner_stroke_padding=0x7f08000f;
        public static final int corner_stroke_spacing=0x7f08000e;
        public static final int corner_stroke_width=0x7f08000d;
        public static final int dot_radius=0x7f080011;
        public static final int dot_right_margin=0x7f080012;
        public static final int dot_top_margin=0x7f080013;
        public static final int gap_width=0x7f080010;
        public static final int oval_button_margin=0x7f080008;
        public static final int player_text_size=0x7f08000c;
        public static final int recording_text_right_padding=0x7f080014;
        public static final int seekBar_arc_thickness=0x7f08000a;
        public static final int seekBar_progress_time_text=0x7f080009;
        public static final int seekBar_upper_margin=0x7f08000b;
        public static final int seekbar_inner_text=0x7f080015;
        public static final int seekbar_max_text_padding_bottom=0x7f080017;
        public static final int seekbar_max_text_padding_right=0x7f080016;
        public static final int seekbar_progresstime_topmargin=0x7f080018;
    }
    public static final class drawable {
        public static final int btn_camera_options_bg=0x7f020013;
        public static final int btn_check_off_disabled=0x7f020014;
        public static final int btn_check_off_disabled_focused=0x7f020015;
        public static final int btn_check_off_focused=0x7f020016;
        public static final int btn_check_off_normal=0x7f020017;
        public static final int btn_check_off_pressed=0x7f020018;
        public static final int btn_check_on_disabled=0x7f020019;
        public static final int btn_check_on_disabled_focused=0x7f02001a;
        public static final int btn_check_on_focused=0x7f02001b;
        public static final int btn_check_on_normal=0x7f02001c;
        public static final int btn_check_on_pressed=0x7f02001d;
        public static final int btn_check_selector=0x7f02001e;
        public static final int btn_generic_disabled=0x7f02001f;
        public static final int btn_generic_focused=0x7f020020;
        public static final int btn_generic_normal=0x7f020021;
        public static final int btn_generic_pressed=0x7f020022;
        public static final int btn_generic_selector=0x7f020023;
        public static final int btn_menu_focused=0x7f020024;
        public static final int btn_menu_normal=0x7f020025;
        public static final int btn_menu_pressed=0x7f020026;
        public static final int btn_primary_disabled=0x7f020027;
        public static final int btn_primary_focused=0x7f020028;
        public static final int btn_primary_normal=0x7f020029;
        public static final int btn_primary_pressed=0x7f02002a;
        public static final int btn_primary_selector=0x7f02002b;
        public static final int dialog_body=0x7f020049;
        public static final int dialog_footer=0x7f02004a;
        public static final int dialog_title=0x7f02004b;
        public static final int grey_buttons_bg=0x7f020426;
        public static final int ic_launcher=0x7f02042b;
        public static final int player_newvideo_btn_bg=0x7f020484;
        public static final int player_play_btn=0x7f020485;
        public static final int player_play_btn_bg=0x7f020486;
        public static final int player_seekbar=0x7f020487;
        public static final int player_use_btn=0x7f020488;
        public static final int player_use_btn_bg=0x7f020489;
        public static final int recorder_record_btn_disabled=0x7f020496;
        public static final int recorder_record_btn_enabled=0x7f020497;
        public static final int recorder_record_btn_levels=0x7f020498;
        public static final int recorder_record_btn_selector=0x7f020499;
        public static final int recorder_stop_btn=0x7f02049a;
        public static final int vf_quick_share_btn_camera_rotate=0x7f0206ba;
        public static final int vf_quick_share_btn_cancel=0x7f0206bb;
        public static final int vf_quick_share_btn_new=0x7f0206bc;
        public static final int vf_quick_share_btn_pause=0x7f0206bd;
        public static final int vf_quick_share_btn_play=0x7f0206be;
        public static final int vf_quick_share_btn_send=0x7f0206bf;
        public static final int vf_quick_share_btn_stopp=0x7f0206c0;
        public static final int vf_video_camera_rotate=0x7f020702;
        public static final int vf_video_flash_off=0x7f020703;
        public static final int vf_video_flash_off_btn=0x7f020704;
        public static final int vf_video_flash_on=0x7f020705;
        public static final int vf_video_flash_on_btn=0x7f020706;
        public static final int vf_video_playbar_bottom=0x7f020709;
        public static final int vf_video_playbar_progress=0x7f02070a;
        public static final int vf_video_playbar_secondary_progress=0x7f02070b;
        public static final int vf_video_playbar_thumb=0x7f02070c;
        public static final int vf_video_playbar_top=0x7f02070d;
    }
    public static final class id {
        public static final int action_settings=0x7f0e0314;
        public static final int camera_close_btn=0x7f0e0123;
        public static final int camera_flash_btn=0x7f0e0124;
        public static final int camera_newvideo_btn=0x7f0e021e;
        public static final int camera_newvideo_btn_text=0x7f0e021d;
        public static final int camera_newvideo_control=0x7f0e021c;
        public static final int camera_play_btn=0x7f0e0217;
        public static final int camera_record_btn=0x7f0e0269;
        public static final int camera_record_btn_text=0x7f0e0268;
        public static final int camera_surface=0x7f0e0235;
        public static final int camera_switch_btn=0x7f0e0125;
        public static final int camera_use_btn=0x7f0e021b;
        public static final int camera_use_btn_text=0x7f0e021a;
        public static final int camera_use_control=0x7f0e0219;
        public static final int controls_container=0x7f0e0122;
        public static final int controls_fragment=0x7f0e026c;
        public static final int fragments_container=0x7f0e026a;
        public static final int player_buttons=0x7f0e0218;
        public static final int player_control=0x7f0e0215;
        public static final int preview_button=0x7f0e023e;
        public static final int preview_fragment=0x7f0e026b;
        public static final int preview_fragment_framelayout=0x7f0e0234;
        public static final int record_control=0x7f0e0267;
        public static final int record_countdown=0x7f0e026d;
        public static final int record_countdown_timer=0x7f0e026e;
        public static final int recording_dotted_textview=0x7f0e0236;
        public static final int seekBar=0x7f0e0216;
        public static final int seekBar_progress_time_text=0x7f0e0121;
        public static final int send_button=0x7f0e023f;
    }
    public static final class integer {
        public static final int animation_duration=0x7f0b0000;
        public static final int coutntdown_animation_duration=0x7f0b0001;
    }
    public static final class layout {
        public static final int controls_fragment=0x7f030034;
        public static final int player_control=0x7f030089;
        public static final int preview_fragment=0x7f03008e;
        public static final int quick_confirm_activity=0x7f030090;
        public static final int record_control=0x7f03009c;
        public static final int recording_activity=0x7f03009d;
    }
    public static final class menu {
        public static final int main=0x7f100000;
    }
    public static final class string {
        public static final int action_settings=0x7f090008;
        public static final int app_name=0x7f090000;
        public static final int camera_newvideo_btn_text=0x7f090009;
        public static final int camera_play_btn_text_pause=0x7f09000b;
        public static final int camera_play_btn_text_play=0x7f09000a;
        public static final int camera_record_btn_text=0x7f09000d;
        public static final int camera_stop_btn_text=0x7f090016;
        public static final int camera_use_btn_text=0x7f09000c;
        public static final int dialog_dont_show_button_text=0x7f090015;
        public static final int dialog_dont_show_text=0x7f090014;
        public static final int dialog_preview_title=0x7f090013;
        public static final int preview_button=0x7f090011;
        public static final int send_button=0x7f090012;
        public static final int starting_record=0x7f090010;
        public static final int toast_insert_sdcard=0x7f09000e;
        public static final int toast_space_finishing=0x7f09000f;
        public static final int version_name=0x7f090007;
    }
    public static final class style {
        public static final int AntiGhostBackgroundTheme=0x7f0a000c;
        public static final int BaseLightText=0x7f0a0007;
        public static final int BaseText=0x7f0a0006;
        public static final int DialogButtonInvText=0x7f0a0011;
        public static final int DialogButtonText=0x7f0a0010;
        public static final int DialogCheckBox=0x7f0a000f;
        public static final int DialogText=0x7f0a000e;
        public static final int DialogTheme=0x7f0a0012;
        public static final int DialogTitle=0x7f0a000d;
        public static final int PlayerText=0x7f0a0008;
        public static final int QuickCounterAboveText=0x7f0a0013;
        public static final int QuickCounterText=0x7f0a0014;
        public static final int RecorderText=0x7f0a0009;
        public static final int RecordingInnerText=0x7f0a000a;
        public static final int SeekbarMaxTimeText=0x7f0a0003;
        public static final int SeekbarProgressTimeText=0x7f0a000b;
        public static final int VideoRecorderBaseTheme=0x7f0a0004;
        public static final int VideoRecorderTheme=0x7f0a0005;
    }
}
