/*
 * Linear layout that can add the first StateNoteHelper.StateNoteAware.stateNoteAttrs entry to its
 * drawable state, so state-list drawables can react to the flag.
 */
package io.norveno.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class StateNoteLinearLayout extends LinearLayout implements StateNoteHelper.StateNoteAware {
    private boolean stateNote;

    public StateNoteLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set before applyAttributes so any value that call applies is not reset afterwards.
        this.stateNote = false;
        StateNoteHelper.applyAttributes(this, context, attrs);
    }

    @Override
    public void setStateNote(boolean stateNote) {
        // Only stores the flag; the drawn state changes once the drawable state is next rebuilt,
        // for example by refreshDrawableState.
        this.stateNote = stateNote;
    }

    public boolean getStateNote() {
        return this.stateNote;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Extra room for every stateNoteAttrs entry, since mergeDrawableStates writes into the
        // array's spare slots and cannot grow it.
        int[] drawableState = super.onCreateDrawableState(extraSpace + StateNoteHelper.StateNoteAware.stateNoteAttrs.length);

        if (this.stateNote) {
            mergeDrawableStates(drawableState, StateNoteHelper.StateNoteAware.stateNoteAttrs[0]);
        }

        return drawableState;
    }
}
