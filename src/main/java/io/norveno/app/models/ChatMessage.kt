package io.norveno.app.models

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.os.Parcelable
import android.provider.OpenableColumns
import android.text.Spanned
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes
import app.conversation.json.dateFormat
import app.conversation.json.timeFormat
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.norveno.app.R
import io.norveno.app.activity.WebViewActivity
import io.norveno.app.http.MessagesService
import io.norveno.app.utils.ImageUrls
import io.norveno.app.utils.MediaLoaderUtils
import io.norveno.app.utils.ViewUtils
import kotlinx.android.parcel.IgnoredOnParcel
import kotlinx.android.parcel.Parcelize
import java.io.File
import java.util.Calendar
import java.util.Date

/**
 * One message of a conversation (messages/filter, messages/news). Dates are in seconds. A
 * conversationMessageId of -1 marks a message sent from here that the server has not confirmed.
 * Flags come as ints (1 = true), like Conversation's.
 */
@Keep
@Parcelize
class ChatMessage(
        @Expose @SerializedName("conversation_message_id") var conversationMessageId: Long = NO_ID,
        @Expose @SerializedName("conversation_id") var conversationId: Long = -1,
        @Expose @SerializedName("user_id") var userId: Long = NO_ID,
        @Expose @SerializedName("account_id") var accountId: Long = NO_ID,
        @Expose @SerializedName("account") var account: UserAccountAssigner? = null,
        @Expose @SerializedName("content") var content: String? = null,
        @Expose @SerializedName("abstract") var abstract: String? = null,
        @Expose @SerializedName("attachments") var attachments: Array<Attachment>? = null,
        @Expose @SerializedName("sent_date") var sentDate: Long = 0,
        @Expose @SerializedName("seen_date") var seenDate: Long = 0,
        @Expose @SerializedName("is_note") private var _isNote: Int = 0,
        @Expose @SerializedName("subject") var subject: String? = null,
        @Expose @SerializedName("rich_mail") private var richMail: Int = 0,
        @Expose @SerializedName("rich_mail_link") var richMailLink: String? = null,
        @Expose @SerializedName("discarded") private var discarded: Int = 0,
        /** Set on action rows only: "assign", "open" or "close". */
        @Expose @SerializedName("action") var action: String? = null,
        @Expose @SerializedName("assigner_id") var assignerId: Long = NO_ID,
        @Expose @SerializedName("assigner_type") private var _assignerType: Int = -1,
        @Expose @SerializedName("assigner") var assigner: UserAccountAssigner? = null,
        @Transient var conversationIsFacebook: Boolean = false,
        @Transient var expandedState: Boolean = false
) : Parcelable, ImageUrlProvider {

    /** Set while a failed send waits for a tap to retry it (not parcelled). */
    @IgnoredOnParcel @Transient internal var sendingErrorRequestRetry: MessagesService.MessagesAddRequest? = null

    val isNote: Boolean get() = this._isNote == 1
    val isDiscarded: Boolean get() = this.discarded == 1
    val isUnseen: Boolean get() = this.seenDate == 0L
    val assignerType: Inbox.AssignerType get() = Inbox.AssignerType.fromInt(this._assignerType)

    /** A message written by the visitor: no account wrote it and it is no action. */
    fun isUserMessage(): Boolean = this.accountId == NO_ID && this.action == null

    fun isAssignmentAction(): Boolean = this.action == ACTION_ASSIGN

    /** An account that assigned the conversation to itself. */
    fun isSelfAssignmentAction(): Boolean = isAssignmentAction() && this.assignerType.isAccount && this.assignerId == this.accountId

    val chatItemLayout: Int
        get() = when {
            this.action != null -> R.layout.li_chat_action
            isUserMessage() -> R.layout.li_chat_message_content_user
            this.richMail != 0 && this.richMailLink != null -> R.layout.li_chat_message_rich_account
            else -> R.layout.li_chat_message_content_account
        }

    val sentDateFormatted: String get() = dateFormat.format(Date(this.sentDate * 1000))
    val sentTimeFormatted: String get() = timeFormat.format(Date(this.sentDate * 1000))

    enum class DeliveringState(@StringRes val text: Int, @DrawableRes val icon: Int) {
        NONE(0, 0),
        SENDING(R.string.chat__sending, 0),
        FAILED(R.string.chat__not_sent_tap_to_retry, 0)
    }

    val deliveringState: DeliveringState
        get() = when {
            this.conversationMessageId != -1L -> DeliveringState.NONE
            this.sendingErrorRequestRetry != null -> DeliveringState.FAILED
            else -> DeliveringState.SENDING
        }

    /** True when both messages were sent on the same day. */
    fun equalsByDate(other: ChatMessage): Boolean {
        val mine = Calendar.getInstance().apply { timeInMillis = sentDate * 1000 }
        val theirs = Calendar.getInstance().apply { timeInMillis = other.sentDate * 1000 }
        return mine.get(Calendar.YEAR) == theirs.get(Calendar.YEAR) && mine.get(Calendar.DAY_OF_YEAR) == theirs.get(Calendar.DAY_OF_YEAR)
    }

    /** The avatar shows on the first message of a run by the same sender on the same day. */
    fun shouldDisplayChatAvatarName(previous: ChatMessage?): Boolean = previous == null
            || previous.action != null
            || previous.isUserMessage() != this.isUserMessage()
            || previous.accountId != this.accountId
            || !previous.equalsByDate(this)

    fun contentAsSpanned(tv: TextView): Spanned = ViewUtils.toSpanned(this.content ?: "", tv)

    fun getSenderName(context: Context): String = when {
        isUserMessage() -> context.getString(R.string.chat__visitor)
        else -> this.account?.name ?: context.getString(R.string.nobody)
    }

    fun getSenderNameForNotification(context: Context): String = getSenderName(context)

    fun getAbstractForNotification(context: Context): Spanned =
            ViewUtils.toSpanned(this.abstract ?: this.action?.let { getAction(context.resources) } ?: this.content ?: "")

    /** The text of an action row, between the sender and the assignee. */
    fun getAction(resources: Resources): String = when (this.action) {
        ACTION_ASSIGN -> resources.getString(R.string.chat_action__assigned_to)
        ACTION_OPEN -> resources.getString(R.string.chat_action__moved_to_inbox)
        ACTION_CLOSE -> resources.getString(R.string.chat_action__marked_as_done)
        else -> this.action ?: ""
    }

    fun openRichMail(context: Context) {
        val link = this.richMailLink ?: return
        (context as? Activity)?.let { WebViewActivity.start(it, this.subject ?: "", link) }
    }

    override fun getImageUrl(size: Int): String = if (isUserMessage()) {
        ImageUrls.User.getUrl(this.userId, size)
    } else {
        ImageUrls.Account.getUrl(this.accountId, size)
    }

    /**
     * A file of a message. Files received carry their server URL; a file picked here carries its
     * local uri until loadBase64 reads its content for messages/add.
     */
    @Keep
    @Parcelize
    class Attachment(
            @Expose @SerializedName("file_name") var fileName: String? = null,
            @Expose @SerializedName("url") var serverFilePath: String? = null,
            @Expose @SerializedName("mime_type") var mimeType: String? = null,
            @Expose @SerializedName("size") var localFileSize: Long = 0,
            @Expose @SerializedName("base64") var base64: String? = null,
            @Transient var localUri: Uri? = null
    ) : Parcelable {

        enum class TYPE { ARCHIVE, DOCUMENT, PDF, PICTURE, XLS, FILE }

        val serverFileName: String? get() = this.fileName
        val localFileName: String? get() = this.fileName

        val type: TYPE
            get() {
                val mime = this.mimeType ?: ""
                val ext = this.fileName?.substringAfterLast('.', "")?.lowercase() ?: ""
                return when {
                    mime.startsWith("image/") || ext in arrayOf("png", "jpg", "jpeg", "gif", "webp", "bmp") -> TYPE.PICTURE
                    mime == "application/pdf" || ext == "pdf" -> TYPE.PDF
                    mime.contains("excel") || mime.contains("spreadsheet") || ext in arrayOf("xls", "xlsx", "csv", "ods") -> TYPE.XLS
                    mime.contains("zip") || mime.contains("compressed") || mime.contains("tar") || ext in arrayOf("zip", "rar", "7z", "tar", "gz") -> TYPE.ARCHIVE
                    mime.startsWith("text/") || mime.contains("word") || mime.contains("document") || ext in arrayOf("doc", "docx", "odt", "txt", "rtf") -> TYPE.DOCUMENT
                    else -> TYPE.FILE
                }
            }

        /** Reads the picked file's content, to be sent with the message. */
        fun loadBase64(context: Context) {
            this.localUri?.let { uri -> this.base64 = ViewUtils.readUriAsBase64(context, uri) }
        }

        companion object {
            /** Name, size and type of a picked file; throws when the uri cannot be read. */
            fun fromUri(context: Context, uri: Uri): Attachment {
                var name: String? = null
                var size = -1L
                if (uri.scheme == ContentResolver.SCHEME_FILE) {
                    val file = File(uri.path!!)
                    if (!file.isFile) throw java.io.FileNotFoundException(uri.toString())
                    name = file.name
                    size = file.length()
                } else {
                    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            name = cursor.getString(0)
                            if (!cursor.isNull(1)) size = cursor.getLong(1)
                        }
                    }
                    if (size < 0) {
                        size = context.contentResolver.openInputStream(uri)?.use { stream -> stream.skip(Long.MAX_VALUE) }
                                ?: throw java.io.FileNotFoundException(uri.toString())
                    }
                }
                return Attachment(fileName = name ?: uri.lastPathSegment,
                        mimeType = MediaLoaderUtils.getMimeType(context, uri),
                        localFileSize = size,
                        localUri = uri)
            }
        }
    }

    companion object {
        const val ACTION_ASSIGN = "assign"
        const val ACTION_OPEN = "open"
        const val ACTION_CLOSE = "close"

        /** The message shown at once for a send, until messages/add answers (id -1). */
        internal fun getMessageTmp(account: MyAccount, text: String, isNote: Boolean, attachments: Array<Attachment>?, conversation: Conversation?): ChatMessage =
                ChatMessage(conversationMessageId = -1,
                        conversationId = conversation?.id ?: NO_ID,
                        userId = conversation?.userId ?: NO_ID,
                        accountId = account.id,
                        account = account,
                        content = text,
                        attachments = attachments,
                        sentDate = System.currentTimeMillis() / 1000,
                        _isNote = if (isNote) 1 else 0)
    }
}
