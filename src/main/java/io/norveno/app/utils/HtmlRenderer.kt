/*
 * Turns an HTML string into styled text for a TextView, can fetch its images later, and can route
 * link taps to a callback. render parses in legacy mode. When a handler is given, it then swaps
 * each URLSpan for a ClickableSpan over the same range. Images go through ImageHolder, an empty
 * drawable returned at parse time and filled in when the caller's loader delivers the real one.
 */
package io.norveno.app.utils

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat

/** HTML to Spanned with images loaded into the TextView and links sent to a handler. */
internal object HtmlRenderer {
    /**
     * With a view, each <img> is loaded through imageLoader and the view's text is set again when
     * it arrives; without one, images are left out. With a linkHandler, a tap on a link calls it
     * with the activity of the tapped view and the link's URL.
     */
    fun render(source: String?, view: TextView?, linkHandler: ((Activity, String) -> Unit)?,
               imageLoader: (Context, String, (Drawable) -> Unit) -> Unit): Spanned {
        // The getter answers at once with an empty, zero-sized holder. When the loader calls back,
        // the holder gets a size and the text is assigned to itself, so the view lays out the
        // image span again.
        val imageGetter = view?.let { textView ->
            Html.ImageGetter { src -> ImageHolder().also { holder -> imageLoader(textView.context, src) { holder.set(it); textView.text = textView.text } } }
        }
        // The parsed text is copied into a builder because the link spans are replaced below; a
        // null source gives empty text.
        val spanned = SpannableStringBuilder(HtmlCompat.fromHtml(source ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY, imageGetter, null))
        if (linkHandler != null) {
            spanned.getSpans(0, spanned.length, URLSpan::class.java).forEach { span ->
                spanned.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) { widget.findActivity()?.let { linkHandler(it, span.url) } }
                }, spanned.getSpanStart(span), spanned.getSpanEnd(span), spanned.getSpanFlags(span))
                // The new span is added with the old span's start, end and flags before the old
                // one is removed, since those positions can't be read after removal.
                spanned.removeSpan(span)
            }
        }
        return spanned
    }

    /** Stands in the text for an image until it is loaded, then draws it at its own size. */
    private class ImageHolder : Drawable() {
        private var drawable: Drawable? = null
        fun set(loaded: Drawable) {
            drawable = loaded
            loaded.setBounds(0, 0, loaded.intrinsicWidth, loaded.intrinsicHeight)
            setBounds(0, 0, loaded.intrinsicWidth, loaded.intrinsicHeight)
        }
        override fun draw(canvas: Canvas) { drawable?.draw(canvas) }
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Suppress("OVERRIDE_DEPRECATION") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
