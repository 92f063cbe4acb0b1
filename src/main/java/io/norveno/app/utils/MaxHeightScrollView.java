/*
 * Scroll view whose height is capped by android:maxHeight from XML, 200 pixels if the attribute is
 * missing.
 */
package io.norveno.app.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import io.norveno.app.R;

public class MaxHeightScrollView extends ScrollView {
    private int maxHeight;

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.readMaxHeight(context, attrs);
    }

    private void readMaxHeight(Context context, AttributeSet attrs) {
        // In the layout editor or with no attributes maxHeight stays 0, collapsing the view.
        if (!this.isInEditMode() && attrs != null) {
            TypedArray ta =  context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
            this.maxHeight = ta.getDimensionPixelSize(R.styleable.MaxHeightScrollView_android_maxHeight, 200);
            ta.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces the parent's height spec; with a cap of 200, content of 120 measures 120 and
        // content of 500 measures 200.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(this.maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
