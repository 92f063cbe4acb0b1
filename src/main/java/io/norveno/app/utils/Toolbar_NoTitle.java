/*
 * Toolbar that keeps its title empty: each setTitle(CharSequence) call passes null to the
 * superclass, dropping the given text.
 */
package io.norveno.app.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

public class Toolbar_NoTitle extends Toolbar {
    public Toolbar_NoTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(null);
    }
}
