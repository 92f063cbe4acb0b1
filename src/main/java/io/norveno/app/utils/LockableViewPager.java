/*
 * ViewPager whose swiping can be turned off at runtime: one flag, set through setSwipeLocked,
 * makes all three touch and scroll overrides return false, while setCurrentItem is not overridden
 * so code can still change pages.
 */
package io.norveno.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class LockableViewPager extends ViewPager {
    private boolean swipeLocked;

    public LockableViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.swipeLocked = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !this.swipeLocked && super.onTouchEvent(ev);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Reporting no horizontal scroll while locked lets enclosing scrollable views claim the
        // gesture.
        return !this.swipeLocked && super.canScrollHorizontally(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !this.swipeLocked && super.onInterceptTouchEvent(ev);
    }

    public void setSwipeLocked(boolean swipeLocked) {
        this.swipeLocked = swipeLocked;
    }

    public boolean getSwipeLocked() {
        return this.swipeLocked;
    }
}
