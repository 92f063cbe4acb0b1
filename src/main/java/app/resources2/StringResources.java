/*
 * Declares named int constants, one per string entry, so other code can refer to an entry by name
 * instead of by a raw number. Most fields get their value from a literal where they are declared.
 * The io_norveno__ fields without an initializer are blank finals, and the static block at the end
 * assigns them. Across both kinds, values rise in the order the fields are declared and no two
 * fields share a value, so each id maps back to exactly one name. The class holds no mutable state
 * and only supplies values to readers.
 */
package app.resources2;

/**
 * Being final with only static members, the class cannot be subclassed. Each field is public,
 * static and final, so callers can read the values but cannot reassign them.
 */
public final class StringResources {
    /**
     * Fields with a literal initializer are constant variables in the Java sense. They may appear
     * as switch case labels or annotation values, and reading one does not trigger initialization
     * of this class. The blank finals further down have neither property.
     */
    public static final int abc_action_bar_home_description = 2131755009;
    public static final int abc_action_bar_up_description = 2131755010;
    public static final int abc_action_menu_overflow_description = 2131755011;
    public static final int abc_action_mode_done = 2131755012;
    public static final int abc_activity_chooser_view_see_all = 2131755013;
    public static final int abc_activitychooserview_choose_application = 2131755014;
    public static final int abc_capital_off = 2131755015;
    public static final int abc_capital_on = 2131755016;
    public static final int abc_menu_alt_shortcut_label = 2131755017;
    public static final int abc_menu_ctrl_shortcut_label = 2131755018;
    public static final int abc_menu_delete_shortcut_label = 2131755019;
    public static final int abc_menu_enter_shortcut_label = 2131755020;
    public static final int abc_menu_function_shortcut_label = 2131755021;
    public static final int abc_menu_meta_shortcut_label = 2131755022;
    public static final int abc_menu_shift_shortcut_label = 2131755023;
    public static final int abc_menu_space_shortcut_label = 2131755024;
    public static final int abc_menu_sym_shortcut_label = 2131755025;
    public static final int abc_prepend_shortcut_label = 2131755026;
    public static final int abc_search_hint = 2131755027;
    public static final int abc_searchview_description_clear = 2131755028;
    public static final int abc_searchview_description_query = 2131755029;
    public static final int abc_searchview_description_search = 2131755030;
    public static final int abc_searchview_description_submit = 2131755031;
    public static final int abc_searchview_description_voice = 2131755032;
    public static final int abc_shareactionprovider_share_with = 2131755033;
    public static final int abc_shareactionprovider_share_with_application = 2131755034;
    public static final int abc_toolbar_collapse_description = 2131755035;
    /**
     * Values jump from 2131755035 to 2131755051 here. Ids are not contiguous, so code must not
     * compute one id by adding an offset to another.
     */
    public static final int appbar_scrolling_view_behavior = 2131755051;
    public static final int bottom_sheet_behavior = 2131755081;
    public static final int character_counter_content_description = 2131755088;
    public static final int character_counter_overflowed_content_description = 2131755089;
    public static final int character_counter_pattern = 2131755090;
    public static final int chip_text = 2131755093;
    public static final int clear_text_end_icon_content_description = 2131755094;
    public static final int error_icon_content_description = 2131755168;
    public static final int exposed_dropdown_menu_content_description = 2131755170;
    public static final int fab_transformation_scrim_behavior = 2131755171;
    public static final int fab_transformation_sheet_behavior = 2131755172;
    public static final int hide_bottom_view_on_scroll_behavior = 2131755188;
    public static final int icon_content_description = 2131755190;

    /**
     * This is a blank final with no value until the static block at the end runs during class
     * initialization. Reading it from another class first triggers that initialization, so the
     * caller sees 2131755198 rather than the default zero.
     */
    public static final int io_norveno__XX_min_ago;

    public static final int io_norveno__XX_sec_ago;

    public static final int io_norveno__activity_title_chat;
    /**
     * Literal and blank fields are interleaved in name order. Together the io_norveno__ group
     * fills 2131755198 through 2131755268 with no gap and no repeat, 71 ids in all. This literal,
     * 2131755201, sits between the static-block values 2131755200 and 2131755202.
     */
    public static final int io_norveno__attach_file = 2131755201;

    public static final int io_norveno__attachments_already_attached_error;

    public static final int io_norveno__attachments_max_count_error;

    public static final int io_norveno__attachments_max_size_error;
    /**
     * 2131755205 to 2131755207 are literals, so the static block skips them and resumes at
     * 2131755208 with io_norveno__botaskemail_title.
     */
    public static final int io_norveno__background = 2131755205;
    public static final int io_norveno__botaskemail_content = 2131755206;
    public static final int io_norveno__botaskemail_pending_send = 2131755207;

    public static final int io_norveno__botaskemail_title;

    public static final int io_norveno__botaskemail_title_nopending;

    public static final int io_norveno__cancel;

    public static final int io_norveno__cancel_attachment;

    public static final int io_norveno__cant_access_external_memory;

    public static final int io_norveno__choose_a_file_to_attach;

    public static final int io_norveno__choose_an_answer;

    public static final int io_norveno__confirm;

    public static final int io_norveno__confirm_x;

    public static final int io_norveno__connection_error;

    public static final int io_norveno__download;

    public static final int io_norveno__download_complete;
    /**
     * 2131755220 is the only literal between the static-block values 2131755219 and 2131755221.
     * Setting either neighbour to 2131755220 would give two names the same id, and the Java
     * language does not reject that on its own.
     */
    public static final int io_norveno__download_ongoing = 2131755220;

    public static final int io_norveno__download_the_file_;

    public static final int io_norveno__give_us_a_way_to_reach_you;

    public static final int io_norveno__hint_insert_a_number;

    public static final int io_norveno__hint_insert_a_text;

    public static final int io_norveno__i_accept_the_;
    public static final int io_norveno__icon = 2131755226;

    /**
     * This one receives 2131755227 in the static block, between the literals 2131755226 above and
     * 2131755228 below.
     */
    public static final int io_norveno__image;
    public static final int io_norveno__insert_your_email = 2131755228;

    public static final int io_norveno__install_a_file_manager;

    public static final int io_norveno__last_activity_now;
    public static final int io_norveno__new_conversation = 2131755231;
    public static final int io_norveno__open_conversation = 2131755232;
    public static final int io_norveno__open_in_browser = 2131755233;

    /**
     * Ids follow the field names alphabetically, not weekday order. For example, friday is
     * 2131755234 and monday is 2131755235, while today and tomorrow fall between thursday and
     * tuesday. A day's id cannot be derived from another day's id by arithmetic.
     */
    public static final int io_norveno__outofoffice_friday_atx;

    public static final int io_norveno__outofoffice_monday_atx;

    public static final int io_norveno__outofoffice_saturday_atx;

    public static final int io_norveno__outofoffice_sunday_atx;

    public static final int io_norveno__outofoffice_thursday_atx;

    public static final int io_norveno__outofoffice_today_atx;

    public static final int io_norveno__outofoffice_tomorrow_atx;

    public static final int io_norveno__outofoffice_tuesday_atx;

    public static final int io_norveno__outofoffice_wednesday_atx;

    public static final int io_norveno__outofoffice_weekdays_fromx_toy;

    public static final int io_norveno__outofoffice_weekends_fromx_toy;

    public static final int io_norveno__permission_denied_read;

    public static final int io_norveno__permission_denied_write;
    /**
     * Like its neighbours, this field has no initializer even though no blank line separates it.
     * It receives 2131755247 in the static block.
     */
    public static final int io_norveno__permission_request;

    public static final int io_norveno__permission_request_explanation_read;

    public static final int io_norveno__permission_request_explanation_write;
    /**
     * This literal holds 2131755250, which is why the static block goes straight from 2131755249
     * to 2131755251.
     */
    public static final int io_norveno__powered_by_norveno = 2131755250;

    public static final int io_norveno__privacy_policy;

    public static final int io_norveno__remove;

    public static final int io_norveno__replytime_day;

    public static final int io_norveno__replytime_hour;

    public static final int io_norveno__replytime_minutes;

    public static final int io_norveno__rich_message_text__condensed_for_alert_no_email;

    public static final int io_norveno__rich_message_text__condensed_for_alert_via_email;

    public static final int io_norveno__rich_message_text_no_email;

    public static final int io_norveno__rich_message_text_via_email;
    /**
     * From here through io_norveno__write_your_question, every io_norveno__ field uses a literal,
     * running 2131755260 to 2131755267 in a row.
     */
    public static final int io_norveno__sending_message = 2131755260;
    public static final int io_norveno__start_a_new_conversation = 2131755261;
    public static final int io_norveno__start_the_conversation = 2131755262;
    public static final int io_norveno__support = 2131755263;

    public static final int io_norveno__survey = 2131755264;
    public static final int io_norveno__surveys_by_norveno = 2131755265;
    public static final int io_norveno__webview_act_label = 2131755266;

    public static final int io_norveno__write_your_question = 2131755267;

    /**
     * This is the last and highest id of the io_norveno__ group. It is a blank final even though
     * the eight fields before it are all literals.
     */
    public static final int io_norveno__you;
    /**
     * The mtrl_ ids start at 2131755307. That is above the highest io_norveno__ id, 2131755268,
     * so the two groups do not overlap numerically.
     */
    public static final int mtrl_badge_numberless_content_description = 2131755307;
    public static final int mtrl_chip_close_icon_content_description = 2131755308;
    /**
     * No field in this class holds 2131755309, so this id is two above
     * mtrl_chip_close_icon_content_description.
     */
    public static final int mtrl_exceed_max_badge_number_suffix = 2131755310;
    public static final int mtrl_picker_a11y_next_month = 2131755311;
    public static final int mtrl_picker_a11y_prev_month = 2131755312;
    public static final int mtrl_picker_announce_current_selection = 2131755313;
    public static final int mtrl_picker_cancel = 2131755314;
    public static final int mtrl_picker_confirm = 2131755315;
    public static final int mtrl_picker_date_header_selected = 2131755316;
    public static final int mtrl_picker_date_header_title = 2131755317;
    public static final int mtrl_picker_date_header_unselected = 2131755318;
    public static final int mtrl_picker_day_of_week_column_header = 2131755319;
    public static final int mtrl_picker_invalid_format = 2131755320;
    public static final int mtrl_picker_invalid_format_example = 2131755321;
    public static final int mtrl_picker_invalid_format_use = 2131755322;
    public static final int mtrl_picker_invalid_range = 2131755323;
    public static final int mtrl_picker_navigate_to_year_description = 2131755324;
    public static final int mtrl_picker_out_of_range = 2131755325;
    public static final int mtrl_picker_range_header_only_end_selected = 2131755326;
    public static final int mtrl_picker_range_header_only_start_selected = 2131755327;
    public static final int mtrl_picker_range_header_selected = 2131755328;
    public static final int mtrl_picker_range_header_title = 2131755329;
    public static final int mtrl_picker_range_header_unselected = 2131755330;
    public static final int mtrl_picker_save = 2131755331;
    public static final int mtrl_picker_text_input_date_hint = 2131755332;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131755333;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131755334;
    public static final int mtrl_picker_text_input_day_abbr = 2131755335;
    public static final int mtrl_picker_text_input_month_abbr = 2131755336;
    public static final int mtrl_picker_text_input_year_abbr = 2131755337;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131755338;
    public static final int mtrl_picker_toggle_to_day_selection = 2131755339;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131755340;
    public static final int mtrl_picker_toggle_to_year_selection = 2131755341;
    /**
     * Values jump from 2131755341 to 2131755369 at this point.
     */
    public static final int password_toggle_content_description = 2131755369;
    public static final int path_password_eye = 2131755370;
    public static final int path_password_eye_mask_strike_through = 2131755371;
    public static final int path_password_eye_mask_visible = 2131755372;
    public static final int path_password_strike_through = 2131755373;
    public static final int search_menu_title = 2131755406;

    /**
     * This is the largest value in the class, 15728227 below Integer.MAX_VALUE (2147483647), so
     * every id here is a positive int.
     */
    public static final int status_bar_notification_info_overflow = 2131755420;

    static {
        // The block runs once, at class initialization, after the literal initializers above in
        // textual order. Each blank final must be assigned here exactly once. Dropping a line, or
        // assigning the same field twice, is a compile-time error under the definite assignment
        // rules, so no blank final can be left at its default zero.
        io_norveno__XX_min_ago = 2131755198;
        io_norveno__XX_sec_ago = 2131755199;
        io_norveno__activity_title_chat = 2131755200;
        // 2131755201 is skipped because io_norveno__attach_file holds it as a literal.
        io_norveno__attachments_already_attached_error = 2131755202;
        io_norveno__attachments_max_count_error = 2131755203;
        io_norveno__attachments_max_size_error = 2131755204;
        io_norveno__botaskemail_title = 2131755208;
        io_norveno__botaskemail_title_nopending = 2131755209;
        io_norveno__cancel = 2131755210;
        io_norveno__cancel_attachment = 2131755211;
        io_norveno__cant_access_external_memory = 2131755212;
        io_norveno__choose_a_file_to_attach = 2131755213;
        io_norveno__choose_an_answer = 2131755214;
        io_norveno__confirm = 2131755215;
        io_norveno__confirm_x = 2131755216;
        io_norveno__connection_error = 2131755217;
        io_norveno__download = 2131755218;
        io_norveno__download_complete = 2131755219;
        // 2131755220 belongs to the literal io_norveno__download_ongoing, so this line resumes at
        // 2131755221.
        io_norveno__download_the_file_ = 2131755221;
        io_norveno__give_us_a_way_to_reach_you = 2131755222;
        io_norveno__hint_insert_a_number = 2131755223;
        io_norveno__hint_insert_a_text = 2131755224;
        io_norveno__i_accept_the_ = 2131755225;
        io_norveno__image = 2131755227;
        io_norveno__install_a_file_manager = 2131755229;
        io_norveno__last_activity_now = 2131755230;
        // The out-of-office run from 2131755234 to 2131755244 contains no literal, so these eleven
        // assignments are consecutive.
        io_norveno__outofoffice_friday_atx = 2131755234;
        io_norveno__outofoffice_monday_atx = 2131755235;
        io_norveno__outofoffice_saturday_atx = 2131755236;
        io_norveno__outofoffice_sunday_atx = 2131755237;
        io_norveno__outofoffice_thursday_atx = 2131755238;
        io_norveno__outofoffice_today_atx = 2131755239;
        io_norveno__outofoffice_tomorrow_atx = 2131755240;
        io_norveno__outofoffice_tuesday_atx = 2131755241;
        io_norveno__outofoffice_wednesday_atx = 2131755242;
        io_norveno__outofoffice_weekdays_fromx_toy = 2131755243;
        io_norveno__outofoffice_weekends_fromx_toy = 2131755244;
        io_norveno__permission_denied_read = 2131755245;
        io_norveno__permission_denied_write = 2131755246;
        // io_norveno__permission_request gets its value here even though its declaration sits
        // directly under a blank-final neighbour with no blank line between them.
        io_norveno__permission_request = 2131755247;
        io_norveno__permission_request_explanation_read = 2131755248;
        io_norveno__permission_request_explanation_write = 2131755249;
        io_norveno__privacy_policy = 2131755251;
        io_norveno__remove = 2131755252;
        io_norveno__replytime_day = 2131755253;
        io_norveno__replytime_hour = 2131755254;
        io_norveno__replytime_minutes = 2131755255;
        io_norveno__rich_message_text__condensed_for_alert_no_email = 2131755256;
        io_norveno__rich_message_text__condensed_for_alert_via_email = 2131755257;
        io_norveno__rich_message_text_no_email = 2131755258;
        // After 2131755259 the block jumps straight to io_norveno__you, because 2131755260 to
        // 2131755267 are all held by literal fields.
        io_norveno__rich_message_text_via_email = 2131755259;
        // 2131755268 directly follows the literal 2131755267 on
        // io_norveno__write_your_question. This is another place where the two lists meet.
        io_norveno__you = 2131755268;
    }
}
