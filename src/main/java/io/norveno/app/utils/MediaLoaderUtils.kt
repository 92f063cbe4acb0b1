/*
 * Gathers media helpers used across the app: Glide loading into views and custom targets,
 * notification sound playback, MIME type lookup, crash reporting, JSON conversion, and the
 * storage-permission flow behind downloads and the file picker. Each Glide call uses the
 * application context, so loads are not tied to an Activity's lifecycle, and builds its
 * RequestOptions through a chain of lets that add a placeholder, a size override or a circle crop
 * only when asked. downloadFile and openFilePicker share one pattern: act when the permission is
 * held, show an explanation dialog whose OK button requests it, or request it at once. Results
 * come back to the Activity, where onReadPermissionResult or onWritePermissionResult tells whether
 * the permission was granted.
 */
package io.norveno.app.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.target.Target.SIZE_ORIGINAL
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.norveno.app.R
import io.norveno.app.activity.SettingsActivity
import io.norveno.app.filedownload.DownloadBroadcastReceiver
import io.norveno.app.models.ImageUrlProvider
import java.lang.ref.WeakReference
import java.util.Locale
import org.json.JSONObject

internal object MediaLoaderUtils {

    val gson : Gson
         get() = GsonBuilder().apply { excludeFieldsWithoutExposeAnnotation() }.create()

    internal inline fun logDebug(message : String, vararg args : Any?) {
        // Logging is a no-op
    }

    /**
     * Forwards a ready drawable to onDrawable and ignores every other callback, including
     * failures. getSize never calls back, so a request into this target must carry an explicit
     * override before it starts; loadDrawable always sets one, either size by size or
     * SIZE_ORIGINAL. getRequest returns null, so Glide finds no earlier request on it to clear.
     */
    class DrawableLoadTarget(val onDrawable : (Drawable)->Unit) : Target<Drawable> {
        override fun onLoadStarted(placeholder: Drawable?) {}
        override fun getSize(cb: SizeReadyCallback) {}
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) { onDrawable.invoke(resource) }
        override fun getRequest(): Request? = null
        override fun onStart() {}
        override fun setRequest(request: Request?) {}
        override fun onStop() {}
        override fun removeCallback(cb: SizeReadyCallback) {}
        override fun onLoadFailed(errorDrawable: Drawable?) {}
        override fun onDestroy() {}
        override fun onLoadCleared(placeholder: Drawable?) {}
    }

    /**
     * One listener is shared by every player that playNotificationSound creates; when playback
     * ends it resets and releases that player, so each player plays once and is not reused.
     */
    internal object SoundCompletionListener : MediaPlayer.OnCompletionListener {
        override fun onCompletion(player: MediaPlayer) {
            player.reset()
            player.release()
        }
    }

    /**
     * Plays only when the sound setting is on. Each call creates its own MediaPlayer: from
     * Lollipop with notification stream attributes and a newly generated audio session, before
     * that by setting the stream type after creation. Overlapping calls play at the same time, and
     * each player is freed by SoundCompletionListener.
     */
    fun playNotificationSound(context: Context) {
        if (SettingsActivity.isSoundEnabled(context)) {
            val soundMediaPlayer : MediaPlayer
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                soundMediaPlayer = MediaPlayer.create(context, R.raw.cly_sound,
                        AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_NOTIFICATION).build(),
                        (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).generateAudioSessionId()
                )
            } else {
                soundMediaPlayer = MediaPlayer.create(context, R.raw.cly_sound)
                soundMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION)
            }

            soundMediaPlayer.setOnCompletionListener(SoundCompletionListener)
            soundMediaPlayer.start()
        }
    }

    /**
     * Builds an android.resource URI from the written-out package name and the raw resource id,
     * pointing at the same sound that playNotificationSound plays.
     */
    @Suppress("SpellCheckingInspection")
    internal fun getSoundUri() : Uri = Uri.parse("android.resource://io.norveno.app/"+ R.raw.cly_sound)

    fun getMimeType(context: Context, uri: Uri): String? = if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
        context.applicationContext.contentResolver.getType(uri)
    } else {
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                        .lowercase(Locale.getDefault()))
    }

    /**
     * Loads into DrawableLoadTarget, so the result reaches onDrawable rather than a view.
     * fitCenter is the base; with size > 0 it becomes a size-by-size load cropped by CenterCrop,
     * otherwise the original size is kept.
     */
    @SuppressLint("CheckResult")
    internal fun loadDrawable(context: Context,
                              url: String,
                              onDrawable: (Drawable) -> Unit,
                              @DrawableRes placeHolder: Int = 0,
                              size: Int = 0,
                              isRound: Boolean = false) {
        Glide.with(context.applicationContext)
                .load(url)
                .apply(RequestOptions().fitCenter().let {
                    if (placeHolder != 0) {
                        it.placeholder(placeHolder)
                    } else {
                        it
                    }
                }.let {
                    if (size > 0) {
                        it.override(size, size).transform(CenterCrop())
                    } else {
                        // SIZE_ORIGINAL also gives DrawableLoadTarget the size it never reports
                        // itself.
                        it.override(SIZE_ORIGINAL, SIZE_ORIGINAL)
                    }
                }
                .let {
                    // transform replaces the earlier transformation, so a round load is
                    // circle-cropped only, not center-cropped first.
                    if (isRound) {
                        it.transform(CircleCrop())
                    } else {
                        it
                    }
                })
                .into(DrawableLoadTarget(onDrawable))
    }

    /**
     * asGif requests a GifDrawable, so the data must be a GIF to be shown. With size > 0 the load
     * is bounded to size by size under fitCenter; otherwise Glide sizes it to iv.
     */
    @SuppressLint("CheckResult")
    internal fun loadImage(context: Context, url: String, iv: ImageView, @DrawableRes placeHolder: Int, size: Int) {
        Glide.with(context.applicationContext)
                .asGif()
                .load(url)
                .apply(RequestOptions().fitCenter().let {
                    if (placeHolder != 0) {
                        it.placeholder(placeHolder)
                    } else {
                        it
                    }
                }.let {
                    if (size > 0) {
                        it.override(size, size)
                    } else {
                        it
                    }
                })
                .into(iv)
    }

    /**
     * resError is set as the placeholder, shown while the load runs. With circle true, CircleCrop
     * replaces fitCenter as the transformation; size > 0 fixes the decoded size, otherwise the
     * ImageView's size is used.
     */
    @SuppressLint("CheckResult")
    internal fun loadCircularImage(context: Context,
                                   url: String,
                                   iv: ImageView,
                                   @DrawableRes resError: Int = 0,
                                   size: Int = 0,
                                   circle: Boolean = false) {
        Glide.with(context.applicationContext)
                .load(url)
                .apply(RequestOptions().fitCenter().let {
                    if (resError != 0) {
                        it.placeholder(resError)
                    } else {
                        it
                    }
                }.let {
                    if (size > 0) {
                        it.override(size, size)
                    } else {
                        it
                    }
                }.let {
                    if (circle) {
                        it.transform(CircleCrop())
                    } else {
                        it
                    }
                })
                .into(iv)
    }

    /**
     * A null url sets defaultPlaceholder at once with no Glide request; otherwise the image is
     * always loaded as a circle at size, with defaultPlaceholder shown while it loads.
     */
    @SuppressLint("CheckResult")
    internal fun loadImageOrPlaceholder(iv: ImageView, url: String?, size : Int, defaultPlaceholder : Int) {
        if(url == null) {
            iv.setImageResource(defaultPlaceholder)
        } else {
            loadCircularImage(iv.context, url, iv, defaultPlaceholder, size, true)
        }
    }

    /**
     * The provider chooses the URL for the requested size; a null provider and a null URL both end
     * at the placeholder.
     */
    internal fun loadProviderImage(iv: ImageView, provider: ImageUrlProvider?, size : Int, defaultPlaceholder : Int) {
        loadImageOrPlaceholder(iv, provider?.getImageUrl(size), size, defaultPlaceholder)
    }

    /**
     * Same option chain as loadDrawable but without CenterCrop, decoding to a Bitmap that is
     * handed to targetBitmap, which alone decides how it is shown.
     */
    @SuppressLint("CheckResult")
    internal fun <VIEW : View> loadBitmap(context: Context,
                                          url: String,
                                          targetBitmap: CustomViewTarget<VIEW, Bitmap>,
                                          @DrawableRes placeHolder: Int,
                                          size: Int,
                                          isRound: Boolean) {
        Glide.with(context.applicationContext)
                .asBitmap()
                .load(url)
                .apply(RequestOptions().fitCenter().let { if (placeHolder != 0) it.placeholder(placeHolder) else it }
                        .let { if (size > 0) it.override(size, size) else it }
                        .let { if (isRound) it.transform(CircleCrop()) else it })
                .into(targetBitmap)
    }

    /**
     * Sends the throwable to Crashlytics as a non-fatal report; nothing is rethrown.
     */
    internal fun logException(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    /**
     * Returns true only when requestCode matches and some entry grants READ_EXTERNAL_STORAGE. A
     * matching code without that grant shows a toast and returns false; any other code returns
     * false without a toast.
     */
    internal fun onReadPermissionResult(expectedRequestCode: Int,
                                        activity: Activity,
                                        requestCode: Int,
                                        permissions: Array<out String>,
                                        grantResults: IntArray): Boolean {
        if (requestCode == expectedRequestCode) {
            // Only the shorter of the two arrays is scanned, so a cancelled request with empty
            // arrays counts as denied and shows the toast.
            for (next in 0 until Math.min(grantResults.size, permissions.size)) {
                if (Manifest.permission.READ_EXTERNAL_STORAGE == permissions[next]
                        && grantResults[next] == PackageManager.PERMISSION_GRANTED) {
                    return true
                }
            }
            Toast.makeText(activity, R.string.attachments__permission_denied_read, Toast.LENGTH_LONG)
                    .show()
        }
        return false
    }

    /**
     * Same check as onReadPermissionResult, for WRITE_EXTERNAL_STORAGE and with the write-denied
     * toast.
     */
    internal fun onWritePermissionResult(expectedRequestCode: Int,
                                         activity: Activity,
                                         requestCode: Int,
                                         permissions: Array<out String>,
                                         grantResults: IntArray): Boolean {
        if (requestCode == expectedRequestCode) {
            for (next in 0 until Math.min(grantResults.size, permissions.size)) {
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE == permissions[next]
                        && grantResults[next] == PackageManager.PERMISSION_GRANTED) {
                    return true
                }
            }
            Toast.makeText(activity,
                    R.string.attachments__permission_denied_write,
                    Toast.LENGTH_LONG)
                    .show()
        }
        return false
    }

    /**
     * Only the granted branch downloads. The other two branches only lead to a permission request,
     * and nothing in this call keeps the URL, so the download must be started again after the
     * permission is granted.
     */
    internal fun downloadFile(activity: Activity, urlToDownload: String, fileName: String?) {
        when {
            ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED -> {
                // Without a fileName the name is the text after the last '/', else after the
                // last '\'. No separator, or one in last position, falls back to the
                // R.string.image text; e.g. "https://host/a/b.png" gives "b.png".
                DownloadBroadcastReceiver.enqueueDownload(
                        activity,
                        urlToDownload,
                        fileName ?: urlToDownload.lastIndexOf('/').let { slash ->
                            if(slash == -1 || slash >= urlToDownload.length - 1) {
                                urlToDownload.lastIndexOf('\\').let { backslash ->
                                    if(backslash == -1 || backslash >= urlToDownload.length - 1) {
                                        activity.getString(R.string.image)
                                    } else {
                                        urlToDownload.substring(backslash + 1)
                                    }
                                }
                            } else {
                                urlToDownload.substring(slash + 1)
                            }
                        })
            }
            // The dialog's listener holds the activity only through a weak reference, so pressing
            // OK after the activity is gone requests nothing.
            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) -> {
                activity.weakReference().let { weakActivity ->
                    AlertDialog.Builder(activity).let {
                        it.setTitle(R.string.attachments__permission_request)
                        it.setMessage(R.string.attachments__permission_request_explanation_write)
                        it.setPositiveButton(android.R.string.ok, WritePermissionDialogListener(weakActivity))
                        it.show()
                    }
                }
            }
            else -> {
                // Uses the same request code 2001 as WritePermissionDialogListener, so both paths
                // report to the result handler with one code.
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        2001)
            }
        }
    }

    /**
     * When the referenced activity has been collected, the click does nothing; otherwise the held
     * object is cast to Activity.
     */
    private class WritePermissionDialogListener(private val reference: WeakReference<*>) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            (reference.get() as Activity?)?.let { activity ->
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        2001)
            }
        }
    }

    /**
     * Nothing happens when from.activity is null. The chooser result goes to the fragment, but
     * permission results arrive at the activity, because the permissions are requested on it.
     */
    internal fun openFilePicker(from : Fragment, requestCode : Int) {
        from.activity?.let { activity ->
            when {
                // The chooser wraps ACTION_GET_CONTENT for any MIME type, limited to openable
                // content, and its result goes to the fragment's onActivityResult with
                // requestCode. Any exception from starting it becomes false and shows the
                // install-a-file-manager toast.
                ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED -> {
                    if(try {
                                from.startActivityForResult(
                                        Intent.createChooser(
                                                Intent(Intent.ACTION_GET_CONTENT)
                                                        .setType("*/*")
                                                        .addCategory(Intent.CATEGORY_OPENABLE),
                                                activity.getString(R.string.attachments__choose_a_file_to_attach)
                                        ),
                                        requestCode);true
                            } catch (exc: Exception) { false }) {
                        MediaLoaderUtils.logDebug("Opened file picker to attach with 3rd party")
                    } else {
                        Toast.makeText(
                                activity.applicationContext,
                                activity.getString(R.string.attachments__install_a_file_manager),
                                Toast.LENGTH_SHORT)
                                .show()
                        MediaLoaderUtils.logDebug("It was not possible to find an app to open file picker")
                    }
                }
                // The dialog's listener holds the activity only through a weak reference, so
                // pressing OK after the activity is gone requests nothing.
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE) -> {
                    activity.weakReference().let { weakActivity ->
                        AlertDialog.Builder(activity).let {
                            it.setTitle(R.string.attachments__permission_request)
                            it.setMessage(R.string.attachments__permission_request_explanation_read)
                            it.setPositiveButton(android.R.string.ok, ReadPermissionDialogListener(weakActivity))
                            it.show()
                        }
                    }
                }
                else -> {
                    // Uses the same request code 2000 as ReadPermissionDialogListener, so both
                    // paths report to the result handler with one code.
                    ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                            2000)
                }
            }
        }


    }

    /**
     * The held object is cast to FragmentActivity; openFilePicker passes the fragment's activity,
     * which has that type. A collected reference makes the click do nothing.
     */
    private class ReadPermissionDialogListener(private val reference: WeakReference<*>) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            (reference.get() as FragmentActivity?)?.let { activity ->
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        2000)
            }
        }
    }

    internal fun toJsonObject(obj: Any): JSONObject = try { JSONObject(gson.toJson(obj)) } catch (exc : Exception) { null } ?: JSONObject()
}
