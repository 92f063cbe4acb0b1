/*
 * Reverse-ordered no-predictive layout manager: the first adapter item is laid out at the end of
 * the list.
 */
package io.norveno.app.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Reverse variant of LinearLayoutManagerNoPredictive.
 */
public class ReverseLinearLayoutManagerNoPredictive extends LinearLayoutManagerNoPredictive {

    public ReverseLinearLayoutManagerNoPredictive(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Runs after super, overriding any reverseLayout value read from XML.
        this.setReverseLayout(true);
    }
}
