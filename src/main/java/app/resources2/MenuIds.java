/*
 * Holds two menu ids, 2131492873 and 2131492874, assigned once in the static block.
 */
package app.resources2;

public final class MenuIds {
    public static final int io_norveno__menu_download_image;

    public static final int io_norveno__menu_webview;

    static {
        io_norveno__menu_download_image = 2131492873;
        io_norveno__menu_webview = 2131492874;
    }
}
