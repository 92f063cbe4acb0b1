/*
 * Shows a URL passed in intent extras in a WebView with JavaScript and DOM storage on, under a
 * toolbar with an up button and an optional title. start() packs the title, target URL and
 * optional finish URL into the intent. onCreate reads them and finishes at once when no target URL
 * was given. The nested WebViewPageClient hides the progress bar when a page finishes. On each
 * navigation it either closes the activity when the URL equals the finish URL, or records the URL
 * as targetUrl, which the open-in-browser menu item later hands to ViewUtils.openUrl.
 */
package io.norveno.app.activity

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import io.norveno.app.R.id as ViewIds
import io.norveno.app.R
import io.norveno.app.utils.ActivityUtils
import io.norveno.app.utils.ViewUtils
import java.lang.ref.WeakReference

internal class WebViewActivity : AppCompatActivity() {

    /**
     * Starts as the intent's URL and is overwritten by the page client with each URL it lets load,
     * so the browser menu item opens the current page rather than the first one.
     */
    private var targetUrl : String? = null
    /**
     * May be null; the page client compares it with a non-null URL, so with null no navigation
     * closes the screen.
     */
    private var finishUrl : String? = null

    /**
     * Reaches the activity only through a weak reference; once that is cleared, every callback
     * does nothing and returns false, so the WebView loads the URL itself.
     */
    class WebViewPageClient(private val reference: WeakReference<WebViewActivity>) : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            reference.get()?.let {
                // Looked up null-safely, and hidden only while still visible.
                it.findViewById<ProgressBar>(ViewIds.progress_view)?.let { progressView ->
                    if(progressView.visibility == View.VISIBLE) {
                        progressView.visibility = View.GONE
                    }
                }
            }
        }

        // Reaching the finish URL closes the screen; any other URL becomes the current target
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                reference.get()?.let {
                    if (url == it.finishUrl) {
                        it.finish()
                        true
                    } else {
                        it.targetUrl = url
                        false
                    }
                } ?: false

        /**
         * Same decision as the String overload, for the request-based callback on API 21+;
         * returning true cancels the load and returning false lets the WebView load it.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            reference.get()?.let {
                if (request.url.toString() == it.finishUrl) {
                    it.finish()
                    true
                } else {
                    it.targetUrl = request.url.toString()
                    false
                }
            } ?: false
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.targetUrl = this.intent?.getStringExtra(EXTRA_TARGET_URL)
        // With no target URL there is nothing to show, so the activity closes before inflating any
        // layout.
        if (this.targetUrl == null) {
            this.finish()
            return
        }
        this.finishUrl = this.intent.getStringExtra(EXTRA_FINISH_URL)

        this.setContentView(R.layout.activity_webview)

        this.setSupportActionBar(this.findViewById<Toolbar>(ViewIds.toolbar))
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val title = this.intent.getStringExtra(EXTRA_TITLE)
        if(!title.isNullOrEmpty()) {
            // Through the action bar: a title set on the Toolbar itself is replaced by the activity label in onPostCreate.
            this.supportActionBar?.title = title
        }
        val reference = ActivityUtils.weakReference(this)

        // Settings and client are applied before loadUrl so the first page already runs with them
        // and its navigations go through the page client.
        this.findViewById<WebView>(ViewIds.webview).settings.javaScriptEnabled = true
        this.findViewById<WebView>(ViewIds.webview).settings.domStorageEnabled = true
        this.findViewById<WebView>(ViewIds.webview).webViewClient = WebViewPageClient(reference)
        this.findViewById<WebView>(ViewIds.webview).loadUrl(this.targetUrl)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.menu_webview, menu)
        return true
    }

    /**
     * Back first walks the WebView history: after pages A then B, Back returns to A, and only the
     * next Back reaches the default handler that leaves.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent) =
        if(keyCode == KeyEvent.KEYCODE_BACK && this.findViewById<WebView>(ViewIds.webview).canGoBack()) {
            this.findViewById<WebView>(ViewIds.webview).goBack()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when(item.itemId) {
        android.R.id.home -> {
            this.finish()
            true
        }
        // Opens the last recorded URL outside the app; the item counts as handled even when no URL
        // is set.
        R.id.menu__open_in_browser -> {
            targetUrl?.let { ViewUtils.openUrl(this, it) }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    companion object {
        private const val EXTRA_TITLE = "EXTRA_TITLE"
        private const val EXTRA_TARGET_URL = "EXTRA_TARGET_URL"
        private const val EXTRA_FINISH_URL = "EXTRA_FINISH_URL"

        /**
         * With finishUrl left null, the extra is stored as null and the activity never closes
         * itself on a URL.
         */
        fun start(activity: Activity, title: String, targetUrl: String, finishUrl: String? = null) {
            activity.startActivity(Intent(activity, WebViewActivity::class.java)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_TARGET_URL, targetUrl)
                    .putExtra(EXTRA_FINISH_URL, finishUrl)
            )
        }
    }
}
