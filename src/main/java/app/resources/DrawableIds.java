/*
 * Holds named int values for drawable entries as static final fields, with no methods and no state
 * that changes after class initialization. Fields given a value in their declaration are constant
 * variables, which Java builds into any class that reads them at compile time. The others are
 * blank finals that the static block at the end assigns when this class is initialized, so readers
 * fetch them from here at run time. Within each name group the values rise by one in declaration
 * order, and the abc_, btn_, notification and tooltip groups are separated by unused ranges.
 */
package app.resources;

/**
 * Being final and holding only static fields, it works as a namespace. After an inline value
 * changes, every class that reads it must be recompiled to see the new number, while a change
 * inside the static block reaches all readers at run time.
 */
public final class DrawableIds {
/**
 * Blank final with no initializer: the static block gives it 2131165192, the lowest value here,
 * and Java rejects the class unless that block assigns it exactly once.
 */
public static final int abc_ab_share_pack_mtrl_alpha;
/**
 * Initialized inline, so it is a constant expression that switch case labels accept, unlike its
 * blank-final neighbours; 2131165193 lies between their block values 2131165192 and 2131165194.
 */
public static final int abc_action_bar_item_background_material = 2131165193;
public static final int abc_btn_borderless_material;
public static final int abc_btn_check_material;
public static final int abc_btn_check_material_anim;
/**
 * The animation frame pairs take adjacent values, 2131165197 and 2131165198 here, just after the
 * 2131165196 that the static block gives abc_btn_check_material_anim; the radio and switch pairs
 * follow at 2131165203 to 2131165206.
 */
public static final int abc_btn_check_to_on_mtrl_000 = 2131165197;
public static final int abc_btn_check_to_on_mtrl_015 = 2131165198;
public static final int abc_btn_colored_material;
public static final int abc_btn_default_mtrl_shape;
public static final int abc_btn_radio_material;
public static final int abc_btn_radio_material_anim;
public static final int abc_btn_radio_to_on_mtrl_000 = 2131165203;
public static final int abc_btn_radio_to_on_mtrl_015 = 2131165204;
public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165205;
public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165206;
/**
 * These three blank finals receive 2131165207, 2131165208 and 2131165209 in the static block,
 * which leaves 2131165210 for the inline abc_control_background_material.
 */
public static final int abc_cab_background_internal_bg;
public static final int abc_cab_background_top_material;
public static final int abc_cab_background_top_mtrl_alpha;
public static final int abc_control_background_material = 2131165210;
public static final int abc_dialog_material_background;
public static final int abc_edit_text_material;
public static final int abc_ic_ab_back_material;
public static final int abc_ic_arrow_drop_right_black_24dp = 2131165214;
public static final int abc_ic_clear_material = 2131165215;
public static final int abc_ic_commit_search_api_mtrl_alpha;
public static final int abc_ic_go_search_api_material = 2131165217;
public static final int abc_ic_menu_copy_mtrl_am_alpha;
public static final int abc_ic_menu_cut_mtrl_alpha;
public static final int abc_ic_menu_overflow_material = 2131165220;
public static final int abc_ic_menu_paste_mtrl_am_alpha;
public static final int abc_ic_menu_selectall_mtrl_alpha;
public static final int abc_ic_menu_share_mtrl_alpha;
public static final int abc_ic_search_api_material = 2131165224;
/**
 * The star icons run without gaps from 2131165225 to 2131165230 in the order of their names here.
 */
public static final int abc_ic_star_black_16dp = 2131165225;
public static final int abc_ic_star_black_36dp = 2131165226;
public static final int abc_ic_star_black_48dp = 2131165227;
public static final int abc_ic_star_half_black_16dp = 2131165228;
public static final int abc_ic_star_half_black_36dp = 2131165229;
public static final int abc_ic_star_half_black_48dp = 2131165230;
public static final int abc_ic_voice_search_api_material = 2131165231;
public static final int abc_item_background_holo_dark = 2131165232;
public static final int abc_item_background_holo_light = 2131165233;
public static final int abc_list_divider_material = 2131165234;
public static final int abc_list_divider_mtrl_alpha;
public static final int abc_list_focused_holo = 2131165236;
public static final int abc_list_longpressed_holo = 2131165237;
public static final int abc_list_pressed_holo_dark = 2131165238;
public static final int abc_list_pressed_holo_light = 2131165239;
/**
 * In this run the dark variant is listed first, so its value is one less than the light one, for
 * example 2131165240 and 2131165241; the text selection handles below follow the same pairing.
 */
public static final int abc_list_selector_background_transition_holo_dark = 2131165240;
public static final int abc_list_selector_background_transition_holo_light = 2131165241;
public static final int abc_list_selector_disabled_holo_dark = 2131165242;
public static final int abc_list_selector_disabled_holo_light = 2131165243;
public static final int abc_list_selector_holo_dark = 2131165244;
public static final int abc_list_selector_holo_light = 2131165245;
/**
 * The static block fills 2131165246 to 2131165250 for these five names, and the inline scrubber
 * values resume at 2131165251.
 */
public static final int abc_menu_hardkey_panel_mtrl_mult;
public static final int abc_popup_background_mtrl_mult;
public static final int abc_ratingbar_indicator_material;
public static final int abc_ratingbar_material;
public static final int abc_ratingbar_small_material;
public static final int abc_scrubber_control_off_mtrl_alpha = 2131165251;
public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165252;
public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165253;
public static final int abc_scrubber_primary_mtrl_alpha = 2131165254;
public static final int abc_scrubber_track_mtrl_alpha = 2131165255;
/**
 * From here to abc_textfield_search_material only abc_tab_indicator_mtrl_alpha, at 2131165264, is
 * set inline; the static block supplies 2131165256 to 2131165263 before it and 2131165265 to
 * 2131165276 after it.
 */
public static final int abc_seekbar_thumb_material;
public static final int abc_seekbar_tick_mark_material;
public static final int abc_seekbar_track_material;
public static final int abc_spinner_mtrl_am_alpha;
public static final int abc_spinner_textfield_background_material;
public static final int abc_switch_thumb_material;
public static final int abc_switch_track_mtrl_alpha;
public static final int abc_tab_indicator_material;
public static final int abc_tab_indicator_mtrl_alpha = 2131165264;
public static final int abc_text_cursor_material;
public static final int abc_text_select_handle_left_mtrl_dark;
public static final int abc_text_select_handle_left_mtrl_light;
public static final int abc_text_select_handle_middle_mtrl_dark;
public static final int abc_text_select_handle_middle_mtrl_light;
public static final int abc_text_select_handle_right_mtrl_dark;
public static final int abc_text_select_handle_right_mtrl_light;
public static final int abc_textfield_activated_mtrl_alpha;
public static final int abc_textfield_default_mtrl_alpha;
public static final int abc_textfield_search_activated_mtrl_alpha;
public static final int abc_textfield_search_default_mtrl_alpha;
public static final int abc_textfield_search_material;
/**
 * 2131165277 is the last abc_ value; the btn_ group starts at 2131165298, leaving the 20 values in
 * between unused by this class.
 */
public static final int abc_vector_test = 2131165277;
public static final int btn_checkbox_checked_mtrl = 2131165298;
public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165299;
public static final int btn_checkbox_unchecked_mtrl = 2131165300;
public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165301;
public static final int btn_radio_off_mtrl = 2131165302;
public static final int btn_radio_off_to_on_mtrl_animation = 2131165303;
public static final int btn_radio_on_mtrl = 2131165304;
public static final int btn_radio_on_to_off_mtrl_animation = 2131165305;
/**
 * The notification group runs from 2131165543 through 2131165554, ending with
 * notify_panel_notification_icon_bg, and all of it is set inline.
 */
public static final int notification_action_background = 2131165543;
public static final int notification_bg = 2131165544;
public static final int notification_bg_low = 2131165545;
public static final int notification_bg_low_normal = 2131165546;
public static final int notification_bg_low_pressed = 2131165547;
public static final int notification_bg_normal = 2131165548;
public static final int notification_bg_normal_pressed = 2131165549;
public static final int notification_icon_background = 2131165550;
public static final int notification_template_icon_bg = 2131165551;
public static final int notification_template_icon_low_bg = 2131165552;
public static final int notification_tile_bg = 2131165553;
public static final int notify_panel_notification_icon_bg = 2131165554;
/**
 * The two tooltip frames hold the highest values here, 2131165575 and 2131165576.
 */
public static final int tooltip_frame_dark = 2131165575;
public static final int tooltip_frame_light = 2131165576;

static {
// Runs once, when the class is first initialized and before any outside read of the blank finals
// sees a value. It assigns every one of them in declaration order, each filling a gap between
// inline values, such as 2131165194 between 2131165193 and 2131165197.
abc_ab_share_pack_mtrl_alpha = 2131165192;
abc_btn_borderless_material = 2131165194;
abc_btn_check_material = 2131165195;
abc_btn_check_material_anim = 2131165196;
abc_btn_colored_material = 2131165199;
abc_btn_default_mtrl_shape = 2131165200;
abc_btn_radio_material = 2131165201;
abc_btn_radio_material_anim = 2131165202;
abc_cab_background_internal_bg = 2131165207;
abc_cab_background_top_material = 2131165208;
abc_cab_background_top_mtrl_alpha = 2131165209;
abc_dialog_material_background = 2131165211;
abc_edit_text_material = 2131165212;
abc_ic_ab_back_material = 2131165213;
abc_ic_commit_search_api_mtrl_alpha = 2131165216;
abc_ic_menu_copy_mtrl_am_alpha = 2131165218;
abc_ic_menu_cut_mtrl_alpha = 2131165219;
abc_ic_menu_paste_mtrl_am_alpha = 2131165221;
abc_ic_menu_selectall_mtrl_alpha = 2131165222;
abc_ic_menu_share_mtrl_alpha = 2131165223;
abc_list_divider_mtrl_alpha = 2131165235;
abc_menu_hardkey_panel_mtrl_mult = 2131165246;
abc_popup_background_mtrl_mult = 2131165247;
abc_ratingbar_indicator_material = 2131165248;
abc_ratingbar_material = 2131165249;
abc_ratingbar_small_material = 2131165250;
abc_seekbar_thumb_material = 2131165256;
abc_seekbar_tick_mark_material = 2131165257;
abc_seekbar_track_material = 2131165258;
abc_spinner_mtrl_am_alpha = 2131165259;
abc_spinner_textfield_background_material = 2131165260;
abc_switch_thumb_material = 2131165261;
abc_switch_track_mtrl_alpha = 2131165262;
abc_tab_indicator_material = 2131165263;
abc_text_cursor_material = 2131165265;
abc_text_select_handle_left_mtrl_dark = 2131165266;
abc_text_select_handle_left_mtrl_light = 2131165267;
abc_text_select_handle_middle_mtrl_dark = 2131165268;
abc_text_select_handle_middle_mtrl_light = 2131165269;
abc_text_select_handle_right_mtrl_dark = 2131165270;
abc_text_select_handle_right_mtrl_light = 2131165271;
abc_textfield_activated_mtrl_alpha = 2131165272;
abc_textfield_default_mtrl_alpha = 2131165273;
abc_textfield_search_activated_mtrl_alpha = 2131165274;
abc_textfield_search_default_mtrl_alpha = 2131165275;
abc_textfield_search_material = 2131165276;
}
}
