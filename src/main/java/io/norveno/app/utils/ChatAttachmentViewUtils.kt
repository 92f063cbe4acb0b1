/*
 * Binds chat data to views: round avatars for messages, users and accounts, a provider icon shown
 * as a TextView's left compound drawable, and rows of attachment links inside a ViewGroup. Image
 * fetching is handed to MediaLoaderUtils, which runs Glide requests at the size and placeholder
 * chosen here. showAttachments rebinds the parent's existing TextView children before inflating
 * new ones and removes the surplus, so calling it again with a new list updates the rows in place.
 * Each row's click goes through AttachmentClickListener, which opens pictures full screen and
 * passes every other file type to MediaLoaderUtils.downloadFile.
 */
package io.norveno.app.utils

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.MainThread
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import io.norveno.app.R
import io.norveno.app.activity.FullScreenImageActivity
import io.norveno.app.models.ChatMessage
import io.norveno.app.models.ChatMessage.Attachment
import io.norveno.app.models.ImageUrlProvider

@MainThread
internal object ChatAttachmentViewUtils {
    /**
     * The message itself is passed as the ImageUrlProvider, so its URL is asked for at the
     * chat_li_icon_size dimension in pixels, truncated by toInt; a null URL shows
     * ic_avatar_round_24dp with no Glide request.
     */
    internal fun loadMessageAvatar(iv: ImageView, message: ChatMessage) = MediaLoaderUtils
            .loadProviderImage(iv,
                               message,
                               iv.resources.getDimension(R.dimen.chat_li_icon_size).toInt(),
                               defaultPlaceholder = R.drawable.ic_avatar_round_24dp)

    /**
     * A null provider does nothing. The URL is asked for at 24dp in pixels and loaded as a round
     * bitmap of that size. Failures and clears are ignored, so the TextView keeps whatever
     * drawables it already had.
     */
    internal fun setProviderIcon(tv : TextView, provider: ImageUrlProvider?) {
        provider?.let { iuProvider ->
            ViewUtils.dpToPx(24).let { px ->
                MediaLoaderUtils.loadBitmap(
                        context = tv.context,
                        url = iuProvider.getImageUrl(px),
                        targetBitmap = object : CustomViewTarget<View, Bitmap>(tv) {
                            override fun onLoadFailed(errorDrawable: Drawable?) {}
                            override fun onResourceCleared(placeholder: Drawable?) {}
                            // The bitmap is scaled again to exactly px by px without filtering, so
                            // the drawable's intrinsic bounds are px square whatever size Glide
                            // delivers; e.g. if dpToPx(24) gives 48, the icon is 48 by 48 pixels.
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                val target = view
                                // view is typed as View in the target, so the check is needed
                                // before compound drawables can be read or set.
                                if(target is TextView) {
                                    // compoundDrawables is ordered left, top, right, bottom, so
                                    // indices 1 to 3 carry over the existing top, right and bottom
                                    // drawables and only the left one is replaced.
                                    target.compoundDrawables.let { compound ->
                                       target.setCompoundDrawablesWithIntrinsicBounds(
                                               BitmapDrawable(target.resources,
                                                              Bitmap.createScaledBitmap(resource, px, px, false)),
                                               compound[1],
                                               compound[2],
                                               compound[3])
                                    }
                                }
                            }
                        },
                        placeHolder = R.drawable.ic_avatar_round_24dp,
                        size = px,
                        isRound = true)
            }
        }
    }

    /**
     * The default size is chat_li_icon_size in pixels. A non-zero id builds the URL from id, size
     * and name and hands it to loadImageOrPlaceholder, which circle-crops it at that size with
     * ic_avatar_round_24dp as placeholder.
     */
    internal fun loadUserAvatar(iv: ImageView, userID: Long, userName:String?, size: Int = iv.resources.getDimension(R.dimen.chat_li_icon_size).toInt()) {
        if(userID == 0L) {
            // No user id: show the generic avatar
            iv.setImageResource(R.drawable.ic_drawer_avatar_round)
        } else {
            MediaLoaderUtils.loadImageOrPlaceholder(iv,
                                                    ImageUrls.User.getUrl(userID, size, userName),
                                                    size,
                                                    defaultPlaceholder = R.drawable.ic_avatar_round_24dp)
        }
    }

    /**
     * Same rule as loadUserAvatar, but for accounts, with a URL built from the id and size only;
     * an id of 0 never reaches the network.
     */
    internal fun setAccountAvatar(avatar: ImageView, id: Long, defaultSizePx: Int = avatar.resources.getDimension(R.dimen.chat_li_icon_size).toInt()) {
        if(id == 0L) {
            // No account id: show the generic avatar
            avatar.setImageResource(R.drawable.ic_drawer_avatar_round)
        } else {
            MediaLoaderUtils.loadImageOrPlaceholder(
                    avatar,
                    ImageUrls.Account.getUrl(id, defaultSizePx),
                    defaultSizePx,
                    defaultPlaceholder = R.drawable.ic_avatar_round_24dp)
        }
    }

    /**
     * Does nothing when the attachment has no serverFilePath or no Activity is found from the
     * clicked view. Only PICTURE opens FullScreenImageActivity. Every other type is downloaded
     * under serverFileName, or, when that is null, under a name that downloadFile takes from the
     * path.
     */
    private class AttachmentClickListener(private val attachment : Attachment) : View.OnClickListener {
        override fun onClick(view: View) {
            attachment.serverFilePath?.let { downloadUrl ->
                view.findActivity()?.let { activity ->
                    if(attachment.type == Attachment.TYPE.PICTURE) {
                        activity.startActivity(Intent(activity, FullScreenImageActivity::class.java)
                                .putExtra("EXTRA_IMAGE_SOURCE", downloadUrl))
                    } else {
                        MediaLoaderUtils.downloadFile(activity, downloadUrl, attachment.serverFileName)
                    }
                }
            }
        }
    }

    /**
     * A layout resource of 0 leaves the parent untouched. Every child of parent is cast to
     * TextView, so the parent must hold only such rows. E.g. with 3 children and 5 attachments,
     * rows 0 to 2 are rebound and 2 are inflated; with 5 children and 2 attachments, 2 are rebound
     * and 3 removed.
     */
    @SuppressLint("ClickableViewAccessibility")
    internal fun showAttachments(parent: ViewGroup,
                                 attachments: Array<Attachment>,
                                 @LayoutRes attachmentResource: Int,
                                 readOnly: Boolean = false) {
        if(attachmentResource != 0) {
            var child: TextView
            val layoutInflater = LayoutInflater.from(parent.context)
            var index = 0

            // Reuse the existing child views first, inflate new ones when they run out
            while(index < attachments.size) {
                child = when {
                    // Inflating with attachToRoot false returns the row itself as a TextView; it
                    // is then added at the end, so its index matches the attachment index.
                    index < parent.childCount -> parent.getChildAt(index) as TextView
                    else -> (layoutInflater.inflate(attachmentResource, parent, false) as TextView).apply { parent.addView(this) }
                }

                // The file name is wrapped in <u> and passed through fromHtml so the row shows
                // underlined, like a link.
                attachments[index].let { attachment ->
                    child.text = ViewUtils.fromHtml("<u>" + attachment.fileName + "</u>")
                    // Setting all four drawables also clears any top, right or bottom drawable a
                    // reused row may carry; only the left one depends on the type, and unmatched
                    // types get ic_attach__file.
                    child.setCompoundDrawablesWithIntrinsicBounds(
                            when(attachment.type) {
                                Attachment.TYPE.ARCHIVE -> R.drawable.ic_attach__archive
                                Attachment.TYPE.DOCUMENT -> R.drawable.ic_attach__document
                                Attachment.TYPE.PDF -> R.drawable.ic_attach__pdf
                                Attachment.TYPE.PICTURE -> R.drawable.ic_attach__picture
                                Attachment.TYPE.XLS -> R.drawable.ic_attach__xls
                                else -> R.drawable.ic_attach__file
                            },
                            0, 0, 0)
                    if(!readOnly) {
                        child.setOnClickListener(AttachmentClickListener(attachment))
                    }
                }
                index++
            }

            // Drop the child views left over from a previous, longer list
            if(index < parent.childCount) {
                parent.removeViews(index, parent.childCount - index)
            }
        }
    }
}
