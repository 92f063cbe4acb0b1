/*
 * Holds one identifier, 2131689474, assigned once in the static block.
 */
package app.resources2;

public final class NotificationIds {
    public static final int io_norveno__notif_2;

    static {
        io_norveno__notif_2 = 2131689474;
    }

}
