/*
 * Gathers view helpers: dp-to-pixel conversion, HTML to Spanned rendering, reading a content URI
 * as Base64, opening URLs and the Play Store page, and tablet flags. The density is read from
 * system resources on first use and then cached. isTablet and phoneLayout keep their defaults
 * until initTabletFlag copies the R.bool.isTablet resource into them.
 */
package io.norveno.app.utils

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.util.DisplayMetrics
import android.widget.TextView
import io.norveno.app.BuildConfig
import io.norveno.app.R
import java.io.ByteArrayOutputStream

object ViewUtils {
    /**
     * A density above 100 is read as dpi, so 480 becomes 480 / 160 = 3.0, while 2.75 stays 2.75. A
     * result of 0 becomes 1, so that dpToPx does not turn every value into 0.
     */
    private val densityLazy = lazy {
        val density = Resources.getSystem().displayMetrics.density
        // values above 100 are treated as dpi and converted to a scale factor
        val scaled = if(density > 100) {
            density / DisplayMetrics.DENSITY_DEFAULT
        } else {
            density
        }
        if(scaled == 0f) 1f else scaled
    }
    private val density: Float get() = densityLazy.value

    /**
     * Renders through HtmlRenderer, with an image loader that fetches each source via
     * MediaLoaderUtils and hands the drawable back through handleDrawable.
     */
    fun toSpanned(s: String?, view: TextView? = null, linkHandler: ((Activity, String) -> Unit)? = null): Spanned =
        HtmlRenderer.render(s, view, linkHandler, { context, source, handleDrawable ->
            MediaLoaderUtils.loadDrawable(context, source, onDrawable = {
                handleDrawable(it)
            })
        })


    /**
     * Returns null when the resolver gives no stream. Otherwise it copies the whole stream into
     * memory in 4096-byte chunks, then encodes it with Base64.DEFAULT, which wraps the output in
     * lines.
     */
    fun readUriAsBase64(context: Context, uri:Uri) : String? =
        context.contentResolver.openInputStream(uri)?.use { inputStream ->
            ByteArrayOutputStream().let { byteArrayOutputStream ->
                val buffer = ByteArray(4096)

                var bytesRead = inputStream.read(buffer)
                while (bytesRead != -1) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead)
                    bytesRead = inputStream.read(buffer)
                }
                android.util.Base64.encodeToString(byteArrayOutputStream.toByteArray(), android.util.Base64.DEFAULT)
            }
        }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun openUrl(activity: Activity, url: String) {
        // Any exception from building or starting the intent, such as no app able to view the URL,
        // is caught and dropped.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse(ActivityUtils.selectString(!url.startsWith("https://") && !url.startsWith("http://"), "http://$url", url)))
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK))
        } catch (ignore: Exception) {
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    fun fromHtml(source:String):Spanned =
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(source)
        }

    var isTablet: Boolean = false
        private set
    /**
     * phoneLayout stays true until initTabletFlag runs; after that it is always the opposite of
     * isTablet.
     */
    var phoneLayout = true
        private set

    fun initTabletFlag(resources: Resources) {
        isTablet = resources.getBoolean(R.bool.isTablet)
        phoneLayout = !isTablet
    }

    /**
     * Truncates toward zero: at density 2.75, 5 dp gives 13.75 and returns 13.
     */
    fun dpToPx(dp: Int): Int {
        return (dp * density).toInt()
    }

    fun openPlayStore(activity: Activity) {
        var marketPrefix : String? = try {
                activity.packageManager
                        .getPackageInfo("com.android.vending", 0)
                "market://details?id="
            } catch (e: Exception) {
                null
            }

        if (marketPrefix == null) {
            marketPrefix = "http://play.google.com/store/apps/details?id="
        }
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(marketPrefix + BuildConfig.APPLICATION_ID))
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK))
    }
}
