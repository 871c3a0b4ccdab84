/*
 * Holds public static final int fields named after dimensions, with no methods or instance state.
 * All fields except me_pin_size and one_dp are compile-time constants. Those two are blank finals
 * set in the static initializer, so they are not constant expressions. No two fields share a
 * value.
 */
package com.calvalio.resources;

/**
 * Final with only the default constructor; all its members are static.
 */
public final class DimenResources {
    /**
     * The abc_ values run from …256 to …322 but are not in name order. For example, this entry
     * holds …269 while the next holds …257.
     */
    public static final int abc_action_bar_content_inset_material = 2131296269;
    public static final int abc_action_bar_default_height_material = 2131296257;
    public static final int abc_action_bar_default_padding_end_material = 2131296270;
    public static final int abc_action_bar_default_padding_start_material = 2131296271;
    public static final int abc_action_bar_icon_vertical_padding_material = 2131296273;
    public static final int abc_action_bar_overflow_padding_end_material = 2131296274;
    public static final int abc_action_bar_overflow_padding_start_material = 2131296275;
    public static final int abc_action_bar_progress_bar_size = 2131296258;
    public static final int abc_action_bar_stacked_max_height = 2131296276;
    public static final int abc_action_bar_stacked_tab_max_width = 2131296277;
    public static final int abc_action_bar_subtitle_bottom_margin_material = 2131296278;
    public static final int abc_action_bar_subtitle_top_margin_material = 2131296279;
    public static final int abc_action_button_min_height_material = 2131296280;
    public static final int abc_action_button_min_width_material = 2131296281;
    public static final int abc_action_button_min_width_overflow_material = 2131296282;
    /**
     * Holds the smallest value in the class, …256, even though it is declared in the middle of the
     * list.
     */
    public static final int abc_alert_dialog_button_bar_height = 2131296256;
    public static final int abc_button_inset_horizontal_material = 2131296283;
    public static final int abc_button_inset_vertical_material = 2131296284;
    public static final int abc_button_padding_horizontal_material = 2131296285;
    public static final int abc_button_padding_vertical_material = 2131296286;
    public static final int abc_config_prefDialogWidth = 2131296261;
    public static final int abc_control_corner_material = 2131296287;
    public static final int abc_control_inset_material = 2131296288;
    public static final int abc_control_padding_material = 2131296289;
    public static final int abc_dialog_fixed_height_major = 2131296262;
    public static final int abc_dialog_fixed_height_minor = 2131296263;
    public static final int abc_dialog_fixed_width_major = 2131296264;
    public static final int abc_dialog_fixed_width_minor = 2131296265;
    public static final int abc_dialog_list_padding_vertical_material = 2131296290;
    public static final int abc_dialog_min_width_major = 2131296266;
    public static final int abc_dialog_min_width_minor = 2131296267;
    public static final int abc_dialog_padding_material = 2131296291;
    public static final int abc_dialog_padding_top_material = 2131296292;
    public static final int abc_disabled_alpha_material_dark = 2131296293;
    public static final int abc_disabled_alpha_material_light = 2131296294;
    public static final int abc_dropdownitem_icon_width = 2131296295;
    public static final int abc_dropdownitem_text_padding_left = 2131296296;
    public static final int abc_dropdownitem_text_padding_right = 2131296297;
    public static final int abc_edit_text_inset_bottom_material = 2131296298;
    public static final int abc_edit_text_inset_horizontal_material = 2131296299;
    public static final int abc_edit_text_inset_top_material = 2131296300;
    public static final int abc_floating_window_z = 2131296301;
    public static final int abc_list_item_padding_horizontal_material = 2131296302;
    public static final int abc_panel_menu_list_width = 2131296303;
    public static final int abc_search_view_preferred_width = 2131296304;
    public static final int abc_search_view_text_min_width = 2131296268;
    public static final int abc_seekbar_track_background_height_material = 2131296305;
    public static final int abc_seekbar_track_progress_height_material = 2131296306;
    public static final int abc_select_dialog_padding_start_material = 2131296307;
    public static final int abc_switch_padding = 2131296272;
    public static final int abc_text_size_body_1_material = 2131296308;
    public static final int abc_text_size_body_2_material = 2131296309;
    public static final int abc_text_size_button_material = 2131296310;
    public static final int abc_text_size_caption_material = 2131296311;
    public static final int abc_text_size_display_1_material = 2131296312;
    public static final int abc_text_size_display_2_material = 2131296313;
    public static final int abc_text_size_display_3_material = 2131296314;
    public static final int abc_text_size_display_4_material = 2131296315;
    public static final int abc_text_size_headline_material = 2131296316;
    public static final int abc_text_size_large_material = 2131296317;
    public static final int abc_text_size_medium_material = 2131296318;
    public static final int abc_text_size_menu_material = 2131296319;
    public static final int abc_text_size_small_material = 2131296320;
    public static final int abc_text_size_subhead_material = 2131296321;
    /**
     * The two toolbar text sizes hold …259 and …260, apart from the other abc_text_size entries at
     * …308 to …322.
     */
    public static final int abc_text_size_subtitle_material_toolbar = 2131296259;
    public static final int abc_text_size_title_material = 2131296322;
    public static final int abc_text_size_title_material_toolbar = 2131296260;
    /**
     * The values jump from …322 to …353 here; the alpha entries hold …353 to …357.
     */
    public static final int disabled_alpha_material_dark = 2131296353;
    public static final int disabled_alpha_material_light = 2131296354;
    public static final int highlight_alpha_material_colored = 2131296355;
    public static final int highlight_alpha_material_dark = 2131296356;
    public static final int highlight_alpha_material_light = 2131296357;
    /**
     * A blank final, so it cannot be a switch case label or an annotation element value. Reading
     * it from another class first runs the static initializer.
     */
    public static final int me_pin_size;
    public static final int notification_large_icon_height = 2131296364;
    public static final int notification_large_icon_width = 2131296365;
    public static final int notification_subtext_size = 2131296366;
    /**
     * Also a blank final. Its value, set below, lies between notification_subtext_size and
     * progress_width.
     */
    public static final int one_dp;
    public static final int progress_width = 2131296369;
    /**
     * The two polyline sizes hold the largest values, …381 and …382.
     */
    public static final int walk_color_polyline_size = 2131296381;
    public static final int walk_white_polyline_size = 2131296382;

    static {
        // Each of the two blank finals must be assigned exactly once in this block. The order of
        // the two assignments does not matter, because neither reads the other.
        me_pin_size = 2131296361;
        one_dp = 2131296367;
    }
}
