package io.norveno.app.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import io.norveno.app.R;

/**
 * Applies the state note attribute from XML to a view.
 */
abstract class StateNoteHelper {

    /**
     * Implemented by views that expose the state note attribute as a drawable state.
     */
    interface StateNoteAware {
	    /**
	     * Drawable state holding the state note attribute.
	     */
	    int[][] stateNoteAttrs = {
			    {R.attr.state_note}
	    };

	    /**
	     * Sets the state note property.
	     *
	     * @param stateNote whether the state note is set
	     */
	    void setStateNote(boolean stateNote);
    }

	static void applyAttributes(StateNoteAware stateNoteAware, Context context, AttributeSet attrs)
    {
	    final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StateNoteLinearLayout, 0, 0);

        try
        {
	        // A missing attribute gives false.
	        stateNoteAware.setStateNote(typedArray.getBoolean(R.styleable.StateNoteLinearLayout_state_note, false));
        }
        finally
        {
            // Recycled in finally, so the TypedArray is released even if setStateNote throws.
            typedArray.recycle();
        }
    }
}
