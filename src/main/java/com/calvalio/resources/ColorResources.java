/*
 * Holds public static final int fields named after colors, with no methods or instance state.
 * Every field except shadow_color is a compile-time constant. shadow_color is a blank final
 * assigned in the static initializer, so it is not a constant expression. No two fields share a
 * value.
 */
package com.calvalio.resources;

/**
 * Final and without declared constructors. It has only the default constructor, and its fields are
 * used statically.
 */
public final class ColorResources {
    /**
     * These values (…513 onward) are mixed with entries ending …400 to …403, so the values follow
     * neither declaration order nor name order; look a value up by its name.
     */
    public static final int abc_background_cache_hint_selector_material_dark = 2131558513;
    public static final int abc_background_cache_hint_selector_material_light = 2131558514;
    public static final int abc_color_highlight_material = 2131558515;
    /**
     * The smallest value in the class; the entries around it start at …513.
     */
    public static final int abc_input_method_navigation_guard = 2131558400;
    public static final int abc_primary_text_disable_only_material_dark = 2131558516;
    public static final int abc_primary_text_disable_only_material_light = 2131558517;
    public static final int abc_primary_text_material_dark = 2131558518;
    public static final int abc_primary_text_material_light = 2131558519;
    public static final int abc_search_url_text = 2131558520;
    public static final int abc_search_url_text_normal = 2131558401;
    public static final int abc_search_url_text_pressed = 2131558402;
    public static final int abc_search_url_text_selected = 2131558403;
    public static final int abc_secondary_text_material_dark = 2131558521;
    public static final int abc_secondary_text_material_light = 2131558522;
    /**
     * The values have gaps; for example, no field holds the value ending …406 between these two
     * entries.
     */
    public static final int accent_material_dark = 2131558404;
    public static final int accent_material_light = 2131558405;
    public static final int background_floating_material_dark = 2131558407;
    public static final int background_floating_material_light = 2131558408;
    public static final int background_material_dark = 2131558409;
    public static final int background_material_light = 2131558410;
    public static final int bright_foreground_disabled_material_dark = 2131558411;
    public static final int bright_foreground_disabled_material_light = 2131558412;
    public static final int bright_foreground_inverse_material_dark = 2131558413;
    public static final int bright_foreground_inverse_material_light = 2131558414;
    public static final int bright_foreground_material_dark = 2131558415;
    public static final int bright_foreground_material_light = 2131558416;
    public static final int button_material_dark = 2131558419;
    public static final int button_material_light = 2131558420;
    /**
     * The values jump from …420 to …434 here, another gap in the sequence.
     */
    public static final int common_action_bar_splitter = 2131558434;
    /**
     * The unsuffixed text entries hold high values (…523 to …526), apart from their _default,
     * _disabled, _focused and _pressed siblings in …435 to …450.
     */
    public static final int common_google_signin_btn_text_dark = 2131558523;
    public static final int common_google_signin_btn_text_dark_default = 2131558435;
    public static final int common_google_signin_btn_text_dark_disabled = 2131558436;
    public static final int common_google_signin_btn_text_dark_focused = 2131558437;
    public static final int common_google_signin_btn_text_dark_pressed = 2131558438;
    public static final int common_google_signin_btn_text_light = 2131558524;
    public static final int common_google_signin_btn_text_light_default = 2131558439;
    public static final int common_google_signin_btn_text_light_disabled = 2131558440;
    public static final int common_google_signin_btn_text_light_focused = 2131558441;
    public static final int common_google_signin_btn_text_light_pressed = 2131558442;
    public static final int common_plus_signin_btn_text_dark = 2131558525;
    public static final int common_plus_signin_btn_text_dark_default = 2131558443;
    public static final int common_plus_signin_btn_text_dark_disabled = 2131558444;
    public static final int common_plus_signin_btn_text_dark_focused = 2131558445;
    public static final int common_plus_signin_btn_text_dark_pressed = 2131558446;
    public static final int common_plus_signin_btn_text_light = 2131558526;
    public static final int common_plus_signin_btn_text_light_default = 2131558447;
    public static final int common_plus_signin_btn_text_light_disabled = 2131558448;
    public static final int common_plus_signin_btn_text_light_focused = 2131558449;
    public static final int common_plus_signin_btn_text_light_pressed = 2131558450;
    public static final int dim_foreground_disabled_material_dark = 2131558452;
    public static final int dim_foreground_disabled_material_light = 2131558453;
    public static final int dim_foreground_material_dark = 2131558454;
    public static final int dim_foreground_material_light = 2131558455;
    /**
     * end_pin and start_pin are not adjacent in value; start_pin holds the value ending …507.
     */
    public static final int end_pin = 2131558456;
    public static final int error = 2131558457;
    public static final int foreground_material_dark = 2131558459;
    public static final int foreground_material_light = 2131558460;
    public static final int highlighted_text_material_dark = 2131558463;
    public static final int highlighted_text_material_light = 2131558464;
    public static final int hint_foreground_material_dark = 2131558465;
    public static final int hint_foreground_material_light = 2131558466;
    public static final int material_blue_grey_800 = 2131558470;
    public static final int material_blue_grey_900 = 2131558471;
    public static final int material_blue_grey_950 = 2131558472;
    public static final int material_deep_teal_200 = 2131558473;
    public static final int material_deep_teal_500 = 2131558474;
    public static final int material_grey_100 = 2131558475;
    public static final int material_grey_300 = 2131558476;
    public static final int material_grey_50 = 2131558477;
    public static final int material_grey_600 = 2131558478;
    public static final int material_grey_800 = 2131558479;
    public static final int material_grey_850 = 2131558480;
    public static final int material_grey_900 = 2131558481;
    public static final int primary_dark_material_dark = 2131558485;
    public static final int primary_dark_material_light = 2131558486;
    public static final int primary_material_dark = 2131558487;
    public static final int primary_material_light = 2131558488;
    public static final int primary_text_default_material_dark = 2131558489;
    public static final int primary_text_default_material_light = 2131558490;
    public static final int primary_text_disabled_material_dark = 2131558491;
    public static final int primary_text_disabled_material_light = 2131558492;
    public static final int ripple_material_dark = 2131558494;
    public static final int ripple_material_light = 2131558495;
    public static final int routing_detail_path = 2131558496;
    public static final int routing_detail_path_text = 2131558497;
    public static final int secondary_text_color = 2131558498;
    public static final int secondary_text_default_material_dark = 2131558499;
    public static final int secondary_text_default_material_light = 2131558500;
    public static final int secondary_text_disabled_material_dark = 2131558501;
    public static final int secondary_text_disabled_material_light = 2131558502;
    /**
     * A blank final, so this is not a constant expression and cannot be a switch case label or an
     * annotation element value. Reading it from another class first runs this class's static
     * initializer.
     */
    public static final int shadow_color;
    public static final int start_pin = 2131558507;
    public static final int switch_thumb_disabled_material_dark = 2131558508;
    public static final int switch_thumb_disabled_material_light = 2131558509;
    /**
     * These two switch_thumb entries sit in the high group (…527, …528), while the other
     * switch_thumb entries hold …508 to …511.
     */
    public static final int switch_thumb_material_dark = 2131558527;
    public static final int switch_thumb_material_light = 2131558528;
    public static final int switch_thumb_normal_material_dark = 2131558510;
    public static final int switch_thumb_normal_material_light = 2131558511;

    static {
        // The only assignment to shadow_color. Java requires exactly one, so removing this line or
        // adding a second assignment fails to compile.
        shadow_color = 2131558505;
    }
}
