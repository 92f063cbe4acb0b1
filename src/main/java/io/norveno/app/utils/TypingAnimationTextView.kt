/*
 * Shows dots appearing one at a time, 500 ms apart, through posted callbacks. Each sequence starts
 * from init or a setVisibility call while the view is visible. The animating flag keeps a second
 * sequence from starting while one runs. When a step finds the view no longer visible, it clears
 * the flag, so a later visible setVisibility starts over from one dot.
 */
package io.norveno.app.utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class TypingAnimationTextView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs) {
    private var animating = false

    init {
        startTypingAnimation()
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        startTypingAnimation()
    }

    private fun startTypingAnimation() {
        if(!animating && visibility == android.view.View.VISIBLE) {
            animating = true
            // Each frame is padded with spaces to five characters.
            this.text = ".    "
            requestLayout()

            this.postDelayed({
                this.text = ". .  "

                if(this.visibility == android.view.View.VISIBLE) {
                    requestLayout()
                    this.postDelayed({
                        this.text = ". . ."

                        if (this.visibility == android.view.View.VISIBLE) {
                            requestLayout()
                            this.postDelayed({
                                startTypingAnimation()
                            }, 500)
                        } else {
                            animating = false
                        }
                    }, 500)
                } else {
                    animating = false
                }
            }, 500)
        }
    }
}
