/*
 * Text view that makes link spans in its text react to touches by installing the shared
 * LinkMovementMethod instance when built from XML.
 */
package io.norveno.app.utils;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class LinkMovementTextView extends AppCompatTextView {
    public LinkMovementTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
