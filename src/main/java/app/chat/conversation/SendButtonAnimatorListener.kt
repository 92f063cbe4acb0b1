/*
 * When the animation it listens to ends, sets the button icon to send or canned according to
 * showSend, then scales the button back to full size over 100 ms. A released button is ignored.
 */
package app.chat.conversation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.ImageButton
import io.norveno.app.R
import io.norveno.app.utils.ActivityUtils
import java.lang.ref.WeakReference

internal class SendButtonAnimatorListener(
        button: ImageButton,
        private val showSend: Boolean): AnimatorListenerAdapter() {
    private val buttonRef: WeakReference<ImageButton> = ActivityUtils.weakRef(button)
    override fun onAnimationEnd(animation: Animator) {
        buttonRef.get()?.let { button ->
            button.setImageResource(ActivityUtils.select(showSend, R.drawable.ic_send_malibu_24dp, R.drawable.ic_canned_grey_24dp))
            // Clearing the listener keeps this onAnimationEnd from running again when the
            // scale-back ends.
            button.animate().setDuration(100).scaleX(1f).scaleY(1f).setListener(null)
        }
    }
}
