/*
 * Maps drawable names to int identifiers, held as public static final fields of a final class with
 * no methods. Values rise strictly in the alphabetical order of the names, so no two fields share
 * a value, but the sequence has gaps between name groups. Most fields are compile-time constants
 * that the compiler inlines into the classes reading them. Seventeen io_norveno__ fields are blank
 * finals set in the static block, so reading one of them initializes this class and yields the
 * value assigned there.
 */
package app.resources2;

/**
 * No constructor is declared, so Java supplies a public no-argument one; every field is static, so
 * an instance carries nothing.
 */
public final class DrawableIds {
    /**
     * Starts a run of 88 consecutive values, 2131165192 through 2131165279 at avd_show_password. A
     * field placed inside this run with a new value would either repeat a neighbour's value or
     * break the ascending order.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165192;

    public static final int abc_action_bar_item_background_material = 2131165193;

    public static final int abc_btn_borderless_material = 2131165194;

    public static final int abc_btn_check_material = 2131165195;

    public static final int abc_btn_check_material_anim = 2131165196;

    public static final int abc_btn_check_to_on_mtrl_000 = 2131165197;

    public static final int abc_btn_check_to_on_mtrl_015 = 2131165198;

    public static final int abc_btn_colored_material = 2131165199;

    public static final int abc_btn_default_mtrl_shape = 2131165200;

    public static final int abc_btn_radio_material = 2131165201;

    public static final int abc_btn_radio_material_anim = 2131165202;

    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165203;

    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165204;

    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165205;

    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165206;

    public static final int abc_cab_background_internal_bg = 2131165207;

    public static final int abc_cab_background_top_material = 2131165208;

    public static final int abc_cab_background_top_mtrl_alpha = 2131165209;

    public static final int abc_control_background_material = 2131165210;

    public static final int abc_dialog_material_background = 2131165211;

    public static final int abc_edit_text_material = 2131165212;

    public static final int abc_ic_ab_back_material = 2131165213;

    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165214;

    public static final int abc_ic_clear_material = 2131165215;

    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165216;

    public static final int abc_ic_go_search_api_material = 2131165217;

    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165218;

    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165219;

    public static final int abc_ic_menu_overflow_material = 2131165220;

    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165221;

    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165222;

    public static final int abc_ic_menu_share_mtrl_alpha = 2131165223;

    public static final int abc_ic_search_api_material = 2131165224;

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

    public static final int abc_list_divider_mtrl_alpha = 2131165235;

    public static final int abc_list_focused_holo = 2131165236;

    public static final int abc_list_longpressed_holo = 2131165237;

    public static final int abc_list_pressed_holo_dark = 2131165238;

    public static final int abc_list_pressed_holo_light = 2131165239;

    public static final int abc_list_selector_background_transition_holo_dark = 2131165240;

    public static final int abc_list_selector_background_transition_holo_light = 2131165241;

    public static final int abc_list_selector_disabled_holo_dark = 2131165242;

    public static final int abc_list_selector_disabled_holo_light = 2131165243;

    public static final int abc_list_selector_holo_dark = 2131165244;

    public static final int abc_list_selector_holo_light = 2131165245;

    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165246;

    public static final int abc_popup_background_mtrl_mult = 2131165247;

    public static final int abc_ratingbar_indicator_material = 2131165248;

    public static final int abc_ratingbar_material = 2131165249;

    public static final int abc_ratingbar_small_material = 2131165250;

    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165251;

    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165252;

    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165253;

    public static final int abc_scrubber_primary_mtrl_alpha = 2131165254;

    public static final int abc_scrubber_track_mtrl_alpha = 2131165255;

    public static final int abc_seekbar_thumb_material = 2131165256;

    public static final int abc_seekbar_tick_mark_material = 2131165257;

    public static final int abc_seekbar_track_material = 2131165258;

    public static final int abc_spinner_mtrl_am_alpha = 2131165259;

    public static final int abc_spinner_textfield_background_material = 2131165260;

    public static final int abc_switch_thumb_material = 2131165261;

    public static final int abc_switch_track_mtrl_alpha = 2131165262;

    public static final int abc_tab_indicator_material = 2131165263;

    public static final int abc_tab_indicator_mtrl_alpha = 2131165264;

    public static final int abc_text_cursor_material = 2131165265;

    public static final int abc_text_select_handle_left_mtrl_dark = 2131165266;

    public static final int abc_text_select_handle_left_mtrl_light = 2131165267;

    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165268;

    public static final int abc_text_select_handle_middle_mtrl_light = 2131165269;

    public static final int abc_text_select_handle_right_mtrl_dark = 2131165270;

    public static final int abc_text_select_handle_right_mtrl_light = 2131165271;

    public static final int abc_textfield_activated_mtrl_alpha = 2131165272;

    public static final int abc_textfield_default_mtrl_alpha = 2131165273;

    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165274;

    public static final int abc_textfield_search_default_mtrl_alpha = 2131165275;

    public static final int abc_textfield_search_material = 2131165276;

    public static final int abc_vector_test = 2131165277;

    public static final int avd_hide_password = 2131165278;

    public static final int avd_show_password = 2131165279;

    /**
     * The value jumps from 2131165279 to 2131165298, leaving the 18 values 2131165280 to
     * 2131165297 unused here; the eight btn_ fields then take 2131165298 to 2131165305 without
     * gaps.
     */
    public static final int btn_checkbox_checked_mtrl = 2131165298;

    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131165299;

    public static final int btn_checkbox_unchecked_mtrl = 2131165300;

    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131165301;

    public static final int btn_radio_off_mtrl = 2131165302;

    public static final int btn_radio_off_to_on_mtrl_animation = 2131165303;

    public static final int btn_radio_on_mtrl = 2131165304;

    public static final int btn_radio_on_to_off_mtrl_animation = 2131165305;

    /**
     * Skips the 50 values 2131165306 to 2131165355; the six design_ fields take 2131165356 to
     * 2131165361.
     */
    public static final int design_bottom_navigation_item_background = 2131165356;

    public static final int design_fab_background = 2131165357;

    public static final int design_ic_visibility = 2131165358;

    public static final int design_ic_visibility_off = 2131165359;

    public static final int design_password_eye = 2131165360;

    public static final int design_snackbar_background = 2131165361;

    /**
     * Skips 74 values after design_snackbar_background; the four ic_mtrl_ fields take 2131165436
     * to 2131165439.
     */
    public static final int ic_mtrl_checked_circle = 2131165436;

    public static final int ic_mtrl_chip_checked_black = 2131165437;

    public static final int ic_mtrl_chip_checked_circle = 2131165438;

    public static final int ic_mtrl_chip_close_circle = 2131165439;

    /**
     * 2131165439 to 2131165457 skips 17 values. The io_norveno__ entries from here to
     * 2131165503 form an unbroken run once the static block values are counted.
     */
    public static final int io_norveno__5dp_shadow_from_bottom = 2131165457;

    public static final int io_norveno__alertmessage_bkg_w_shadow = 2131165458;

    public static final int io_norveno__arrow_right = 2131165459;

    /**
     * Blank final with no initializer here: Java requires exactly one assignment to it in the
     * static block, where it gets 2131165460, and a missing or repeated assignment is a compile
     * error. Unlike the constant fields around it, it cannot serve as a switch case label, and its
     * value is read at run time rather than inlined.
     */
    public static final int io_norveno__attachmentfile_border_account;

    /**
     * Gets 2131165461 in the static block, directly after the previous field.
     */
    public static final int io_norveno__attachmentfile_border_user;

    public static final int io_norveno__bkg_bubble_account_rounded = 2131165462;

    public static final int io_norveno__bkg_bubble_user_rounded = 2131165463;

    public static final int io_norveno__bkg_bubble_welcome = 2131165464;

    public static final int io_norveno__border_03dp = 2131165465;

    public static final int io_norveno__btn_facebook = 2131165466;

    public static final int io_norveno__btn_instagram = 2131165467;

    public static final int io_norveno__btn_linkedin = 2131165468;

    public static final int io_norveno__btn_twitter = 2131165469;

    /**
     * Blank final like the ones above, assigned 2131165470 in the static block, between
     * io_norveno__btn_twitter (2131165469) and io_norveno__button_viewaccent (2131165471).
     */
    public static final int io_norveno__button_blue_state;

    public static final int io_norveno__button_viewaccent = 2131165471;

    public static final int io_norveno__circle_malibu = 2131165472;

    public static final int io_norveno__colorgreen_enabledgreyeddisabled = 2131165473;

    public static final int io_norveno__colormalibu_enabledgreyeddisabled = 2131165474;

    public static final int io_norveno__conversation_icon_bkg = 2131165475;

    public static final int io_norveno__edit_text_viewaccent_bkg = 2131165476;

    public static final int io_norveno__form_button_bkg_false = 2131165477;

    public static final int io_norveno__form_button_bkg_true = 2131165478;

    /**
     * This field and the next get 2131165479 and 2131165480 in the static block, filling the space
     * between io_norveno__form_button_bkg_true (2131165478) and io_norveno__ic_attach_20dp
     * (2131165481).
     */
    public static final int io_norveno__ic_arrow_back_black_24dp;

    public static final int io_norveno__ic_arrow_back_white_24dp;

    public static final int io_norveno__ic_attach_20dp = 2131165481;

    /**
     * With the next two fields, assigned 2131165482 to 2131165484 in the static block, just below
     * io_norveno__ic_check_grey_24dp at 2131165485.
     */
    public static final int io_norveno__ic_attach_account_40dp;

    public static final int io_norveno__ic_attach_user;

    public static final int io_norveno__ic_bot_50dp;

    public static final int io_norveno__ic_check_grey_24dp = 2131165485;

    /**
     * This field and the next two take 2131165486 to 2131165488 from the static block; it is
     * distinct from material_ic_clear_black_24dp, which holds 2131165517.
     */
    public static final int io_norveno__ic_clear_black_24dp;

    public static final int io_norveno__ic_clear_white_24dp;

    public static final int io_norveno__ic_default_admin;

    public static final int io_norveno__ic_email_grey_32dp = 2131165489;

    /**
     * Set to 2131165490 in the static block; a separate field and value from mtrl_ic_error
     * (2131165538) despite the similar name.
     */
    public static final int io_norveno__ic_error;

    public static final int io_norveno__ic_expand_more_blue1_24dp = 2131165491;

    public static final int io_norveno__ic_expand_more_blue2_24dp = 2131165492;

    /**
     * Gets 2131165493 in the static block, between the two expand_more fields and
     * io_norveno__ic_send.
     */
    public static final int io_norveno__ic_file_download;

    public static final int io_norveno__ic_send = 2131165494;

    /**
     * Gets 2131165495 in the static block, between io_norveno__ic_send and
     * io_norveno__ld_location.
     */
    public static final int io_norveno__ld_chat_attachment;

    public static final int io_norveno__ld_location = 2131165496;

    public static final int io_norveno__li_conversation_bkg = 2131165497;

    /**
     * This field and the next get 2131165498 and 2131165499 from the static block.
     */
    public static final int io_norveno__pic_placeholder;

    public static final int io_norveno__pic_placeholder_fullscreen;

    public static final int io_norveno__poweredby_bkg = 2131165500;

    public static final int io_norveno__progress_image_blue_malibu = 2131165501;

    /**
     * Last of the 17 blank finals in declaration order, assigned 2131165502, one below
     * io_norveno__whitebkg_leftcorners.
     */
    public static final int io_norveno__spinner_bkg;

    public static final int io_norveno__whitebkg_leftcorners = 2131165503;

    /**
     * Skips the 12 values 2131165504 to 2131165515 after the io_norveno__ run; the seven material_
     * fields take 2131165516 to 2131165522.
     */
    public static final int material_ic_calendar_black_24dp = 2131165516;

    public static final int material_ic_clear_black_24dp = 2131165517;

    public static final int material_ic_edit_black_24dp = 2131165518;

    public static final int material_ic_keyboard_arrow_left_black_24dp = 2131165519;

    public static final int material_ic_keyboard_arrow_right_black_24dp = 2131165520;

    public static final int material_ic_menu_arrow_down_black_24dp = 2131165521;

    public static final int material_ic_menu_arrow_up_black_24dp = 2131165522;

    /**
     * Skips 10 values; from here through notify_panel_notification_icon_bg the 22 fields take
     * consecutive values 2131165533 to 2131165554.
     */
    public static final int mtrl_dialog_background = 2131165533;

    public static final int mtrl_dropdown_arrow = 2131165534;

    public static final int mtrl_ic_arrow_drop_down = 2131165535;

    public static final int mtrl_ic_arrow_drop_up = 2131165536;

    public static final int mtrl_ic_cancel = 2131165537;

    public static final int mtrl_ic_error = 2131165538;

    public static final int mtrl_popupmenu_background = 2131165539;

    public static final int mtrl_popupmenu_background_dark = 2131165540;

    public static final int mtrl_tabs_default_indicator = 2131165541;

    public static final int navigation_empty_icon = 2131165542;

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
     * Skips the 18 values 2131165555 to 2131165572.
     */
    public static final int test_custom_background = 2131165573;

    /**
     * Skips the single value 2131165574; the two tooltip_ fields then take 2131165575 and
     * 2131165576, the largest value in this class.
     */
    public static final int tooltip_frame_dark = 2131165575;

    public static final int tooltip_frame_light = 2131165576;

    static {
        // Runs once, when the class is initialized; reading a constant field does not trigger
        // that, reading any of these blank finals does. The order of the assignments does not
        // matter to Java, but each value has to fill its field's own slot so the values stay
        // unique and ascending by name.
        io_norveno__attachmentfile_border_account = 2131165460;
        io_norveno__attachmentfile_border_user = 2131165461;
        io_norveno__button_blue_state = 2131165470;
        io_norveno__ic_arrow_back_black_24dp = 2131165479;
        io_norveno__ic_arrow_back_white_24dp = 2131165480;
        io_norveno__ic_attach_account_40dp = 2131165482;
        io_norveno__ic_attach_user = 2131165483;
        io_norveno__ic_bot_50dp = 2131165484;
        io_norveno__ic_clear_black_24dp = 2131165486;
        io_norveno__ic_clear_white_24dp = 2131165487;
        io_norveno__ic_default_admin = 2131165488;
        io_norveno__ic_error = 2131165490;
        io_norveno__ic_file_download = 2131165493;
        io_norveno__ld_chat_attachment = 2131165495;
        io_norveno__pic_placeholder = 2131165498;
        io_norveno__pic_placeholder_fullscreen = 2131165499;
        // Ends the block; a new blank final added above needs its own assignment here, or the
        // class will not compile.
        io_norveno__spinner_bkg = 2131165502;
    }
}
