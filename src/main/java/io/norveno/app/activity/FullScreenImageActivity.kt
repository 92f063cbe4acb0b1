/*
 * Shows one image, given by a string source in an intent extra, with an app bar and a download
 * action. onCreate stores the source, inflates the layout, loads the image and sets up the
 * toolbar; a missing source or any exception during that setup closes the activity. The stored
 * source is reused later by the download menu item and by the write-permission callback, which
 * runs the download again.
 */
package io.norveno.app.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import io.norveno.app.R
import io.norveno.app.utils.MediaLoaderUtils

/**
 * [Activity] that shows an image full screen
 */
class FullScreenImageActivity : AppCompatActivity() {
    companion object FullScreenImageLauncher {
        private const val EXTRA_IMAGE_SOURCE = "EXTRA_IMAGE_SOURCE"
        fun start(activity: Activity, imageUrl: String) {
            activity.startActivity(
                    Intent(activity, FullScreenImageActivity::class.java)
                            .putExtra(EXTRA_IMAGE_SOURCE,imageUrl)
            )
        }
    }

    /**
     * Stays null when onCreate ends in finish(), so the download paths then do nothing.
     */
    private var imageSource : String? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = intent?.getStringExtra(EXTRA_IMAGE_SOURCE)
        if(source != null) {
            imageSource = source
            super.setContentView(R.layout.activity_fullscreenimage)
            // Any exception from view lookup, image loading or toolbar setup is swallowed, and
            // control falls through to finish().
            try {
                (findViewById<ImageView>(R.id.touchimageview)
                        .apply {
                            // A source ending in ".gif" goes through loadImage; every other
                            // source, such as ".png", goes through loadCircularImage.
                            if (source.endsWith(".gif")) {
                                MediaLoaderUtils.loadImage(context, source, this, R.drawable.pic_placeholder_fullscreen, 0)
                            } else {
                                MediaLoaderUtils.loadCircularImage(context, source, this, R.drawable.pic_placeholder_fullscreen, 0, false)
                            }
                        }
                )
                setSupportActionBar(findViewById<AppBarLayout>(R.id.appbarlayout).findViewById<Toolbar>(R.id.toolbar))
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                // This return is the only path that skips the finish() call below.
                return
            } catch (exception: Exception) {
                // Setup failed: the activity is closed below
            }
        }
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_fullscreenimage, menu)
        return true
    }

    /**
     * A null item returns false without reaching the superclass handler.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.run {
            when (itemId) {
                R.id.activity_fullscreenimage__download -> {
                    // Returns true even when imageSource is null and nothing is downloaded.
                    imageSource?.let { MediaLoaderUtils.downloadFile(this@FullScreenImageActivity, it, null) }
                    return true
                }

                android.R.id.home -> {
                    finish()
                    return true
                }

                else -> return super.onOptionsItemSelected(item)
            }
        } ?: return false
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when {
            // When the write handler reports true, the download is started again from the stored
            // source; any other result goes to the default handler.
            MediaLoaderUtils.onWritePermissionResult(2001, this, requestCode, permissions, grantResults) ->
                imageSource?.let { MediaLoaderUtils.downloadFile(this, it, null) }

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
