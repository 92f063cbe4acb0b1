/*
 * Layout manager identical to LinearLayoutManager apart from one override; its four-argument
 * constructor matches the one RecyclerView calls when the class is named in XML.
 */
package io.norveno.app.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * LinearLayoutManager with predictive item animations disabled.
 */
public class LinearLayoutManagerNoPredictive extends LinearLayoutManager {
    public LinearLayoutManagerNoPredictive(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
