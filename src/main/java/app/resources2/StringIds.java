package app.resources2;

public final class StringIds {
    /**
     * The seven io_norveno__ fields are blank finals filled by the static block with
     * consecutive values 2131623936 to 2131623942. mtrl_badge_content_description continues that
     * run at 2131623943.
     */
    public static final int io_norveno__XX_days_ago;

    public static final int io_norveno__XX_hours_ago;

    public static final int io_norveno__XX_months_ago;

    public static final int io_norveno__XX_weeks_ago;

    public static final int io_norveno__last_activity_XXd_ago;

    public static final int io_norveno__last_activity_XXh_ago;

    public static final int io_norveno__last_activity_XXm_ago;

    public static final int mtrl_badge_content_description = 2131623943;

    static {
        io_norveno__XX_days_ago = 2131623936;
        io_norveno__XX_hours_ago = 2131623937;
        io_norveno__XX_months_ago = 2131623938;
        io_norveno__XX_weeks_ago = 2131623939;
        io_norveno__last_activity_XXd_ago = 2131623940;
        io_norveno__last_activity_XXh_ago = 2131623941;
        io_norveno__last_activity_XXm_ago = 2131623942;
    }
}
