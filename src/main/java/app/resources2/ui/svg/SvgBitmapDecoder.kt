/*
 * A Glide decoder that turns an SVG stream into a bitmap from Glide's bitmap pool. handles looks
 * for an svg tag near the start of the stream. decode parses the document, picks a pixel size from
 * the request or the document, renders onto a pooled bitmap and wraps it so the pool can reclaim
 * it.
 */
package app.resources2.ui.svg

import android.graphics.Bitmap
import android.graphics.Canvas
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.SVGParseException
import java.io.IOException
import java.io.InputStream

internal class SvgBitmapDecoder(glide: Glide) : ResourceDecoder<InputStream, Bitmap> {

    private val bitmapPool = glide.bitmapPool

    // An SVG stream shows its <svg tag in the first bytes; Glide rewinds the stream before decode.
    override fun handles(source: InputStream, options: Options): Boolean = ByteArray(1024).let { String(it, 0, source.read(it).coerceAtLeast(0)).contains("<svg") }

    @Throws(IOException::class)
    override fun decode(source: InputStream, width: Int, height: Int, options: Options): Resource<Bitmap>? {
        try {
            val svg = SVG.getFromInputStream(source)
            var w = width
            var h = height
            // Integer.MIN_VALUE is Glide's original-size marker. When both sides carry it, the
            // document's own width and height are used, with a fallback to the viewBox if either
            // is not positive.
            if (width == Integer.MIN_VALUE && height == Integer.MIN_VALUE) {
                w = svg.documentWidth.toInt()
                h = svg.documentHeight.toInt()
                if (w <= 0 || h <= 0) {
                    val viewBox = svg.documentViewBox
                    w = viewBox.width().toInt()
                    h = viewBox.height().toInt()
                }
            } else {
                if (width == Integer.MIN_VALUE) {
                    // An open side is scaled from the other by svg.documentAspectRatio: h 200 with ratio 1.5 gives w
                    // 300.
                    w = (h * svg.documentAspectRatio).toInt()
                }
                // With a requested width of 300, an open height and a ratio of 1.5, h becomes 200.
                if (height == Integer.MIN_VALUE) {
                    h = (w / svg.documentAspectRatio).toInt()
                }
            }
            // Any side still zero or negative ends the decode here, for example an open size on a
            // document whose width, height and viewBox are all zero.
            if (w <= 0 || h <= 0) {
                throw IllegalArgumentException("Either the Target or the SVG document must declare a size.")
            } else {
                val bm = this.bitmapPool.get(w, h, Bitmap.Config.ARGB_8888)
                svg.renderToCanvas(Canvas(bm))
                return BitmapResource.obtain(bm, this.bitmapPool)
            }
        } catch (e: SVGParseException) {
            // Parse errors are rethrown as IOException, the one checked type decode declares.
            throw IOException("Cannot load SVG from stream and no jps/png neither", e)
        }
    }
}
