package app.chat;

public final class ModeSwitchMap {
    /**
     * Indexed by Mode ordinal; modes not listed stay 0, matching no case.
     */
    public static final int[] $SwitchMap$app$core$ui$chat$ChatFormat$Mode = new int[TimeAgo.TimeAgoStyle.values().length];

    static {
        $SwitchMap$app$core$ui$chat$ChatFormat$Mode[TimeAgo.TimeAgoStyle.SHORT.ordinal()] = 1;
        $SwitchMap$app$core$ui$chat$ChatFormat$Mode[TimeAgo.TimeAgoStyle.EXTENDED.ordinal()] = 2;
    }
}
