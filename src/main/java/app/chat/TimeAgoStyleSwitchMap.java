/*
 * Maps each TimeAgoStyle ordinal to a switch case number. The array is sized from values(), so
 * every ordinal is a valid index.
 */
package app.chat;

public final class TimeAgoStyleSwitchMap {
    /**
     * Indexed by TimeAgoStyle ordinal; styles not listed stay 0, matching no case.
     */
    public static final int[] CASE_BY_ORDINAL = new int[TimeAgo.TimeAgoStyle.values().length];

    static {
        CASE_BY_ORDINAL[TimeAgo.TimeAgoStyle.SHORT.ordinal()] = 1;
        CASE_BY_ORDINAL[TimeAgo.TimeAgoStyle.EXTENDED.ordinal()] = 2;
    }
}
