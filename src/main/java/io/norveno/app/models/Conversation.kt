/*
 * Conversation model filled by Gson, passed as a Parcelable and shown as a list item. Flags arrive
 * as integers and are exposed as booleans or an AssignerType, and the inbox flag also yields a
 * ConversationStatus. The preview text is built once from either the note abstract or the message
 * abstract, depending on isLastMessageNote. The transient typing fields take part in equals and
 * hashCode but are not parcelled, so they reset to false and null after a round trip.
 */
package io.norveno.app.models

import android.content.res.Resources
import android.os.Parcel
import android.os.Parcelable
import android.text.Spanned
import androidx.annotation.Keep
import app.conversation.list.ListItem
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.norveno.app.R
import io.norveno.app.utils.ActivityUtils
import io.norveno.app.utils.ImageUrls
import io.norveno.app.utils.ViewUtils

@Keep
internal class Conversation(
        @Expose @SerializedName("conversation_id") override val id: Long = NO_ID,
        @Expose @SerializedName("user_id") var userId: Long = NO_ID,
        @Expose @SerializedName("assigner_id") var assignerId: Long = NO_ID,
        @Expose @SerializedName("assigner_type") private var _assignerType: Int = 0,
        @Expose @SerializedName("user") var user: UserAccountAssigner? = null,
        @Expose @SerializedName("is_open") private var _isInInbox: Int = 0,
        @Expose @SerializedName("is_facebook") private var _isFacebook: Int = 0,
        @Expose @SerializedName("last_message_is_note") private var last_message_is_note: Int = 0,
        @Expose @SerializedName("last_note_abstract") private val lastNoteAbstract: String? = null,
        @Expose @SerializedName("last_message_abstract") private val lastMessageAbstract: String? = null,
        @Expose @SerializedName("last_date") var lastDate: Long = NO_ID,
        @Expose @SerializedName("conversation_url") var conversationUrl: String? = null,
        @Expose @SerializedName("opened_from_page") var openedFromPage: String? = null
) : Parcelable, ListItem, ImageUrlProvider {

    /**
     * Raw JSON int converted through Inbox.AssignerType's fromInt and toInt.
     */
    var assignerType : Inbox.AssignerType
        get() = Inbox.AssignerType.fromInt(this._assignerType)
        set(value) { this._assignerType = value.toInt }

    /**
     * The getter treats only 1 as true. The setter stores a 1 or 0 chosen by ActivityUtils.select.
     */
    var isInInbox : Boolean
        get() = this._isInInbox == 1
        set(value) { this._isInInbox = ActivityUtils.select(value, 1, 0) }

    /**
     * Derived from isInInbox by choosing between INBOX and DONE.
     */
    val status : ConversationStatus get() = ActivityUtils.select(this.isInInbox, ConversationStatus.INBOX, ConversationStatus.DONE)

    fun isFacebook() : Boolean = this._isFacebook == 1

    var isLastMessageNote : Boolean
        get() = this.last_message_is_note == 1
        set(value) { this.last_message_is_note = ActivityUtils.select(value, 1, 0) }

    @Transient private var spannedText: Spanned? = null
    val text : Spanned
        get() {
            // The text is chosen and cached on first read. Changing isLastMessageNote afterwards
            // does not rebuild it.
            var spanned = this.spannedText
            if(spanned == null) {
                spanned = ViewUtils.toSpanned(if(this.isLastMessageNote) this.lastNoteAbstract else this.lastMessageAbstract)
                this.spannedText = spanned
            }
            return spanned
        }

    /**
     * Live typing state is not written to the parcel, but equals and hashCode still include it.
     */
    @Transient var userTyping = false
    @Transient var accountTyping: String? = null

    // openedFromPage is not part of the comparison
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Compares exact classes, so an instance of a subclass never equals a plain Conversation.
        if (javaClass != other?.javaClass) return false

        other as Conversation

        if (id != other.id) return false
        if (userId != other.userId) return false
        if (assignerId != other.assignerId) return false
        if (_assignerType != other._assignerType) return false
        if (user != other.user) return false
        if (_isInInbox != other._isInInbox) return false
        if (_isFacebook != other._isFacebook) return false
        if (last_message_is_note != other.last_message_is_note) return false
        if (lastNoteAbstract != other.lastNoteAbstract) return false
        if (lastMessageAbstract != other.lastMessageAbstract) return false
        if (lastDate != other.lastDate) return false
        if (conversationUrl != other.conversationUrl) return false
        // Because typing state is compared, the same conversation counts as unequal while a user
        // or account is typing. For example, userTyping true versus false returns false here.
        if (accountTyping != other.accountTyping) return false
        return userTyping == other.userTyping
    }

    override fun hashCode(): Int {
        // Uses the same fields as equals, which keeps the contract that equal objects have equal
        // hashes. The raw int flags are added directly.
        var result = id.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + assignerId.hashCode()
        result = 31 * result + _assignerType
        result = 31 * result + (user?.hashCode() ?: 0)
        result = 31 * result + _isInInbox
        result = 31 * result + _isFacebook
        result = 31 * result + last_message_is_note
        result = 31 * result + (lastNoteAbstract?.hashCode() ?: 0)
        result = 31 * result + (lastMessageAbstract?.hashCode() ?: 0)
        result = 31 * result + lastDate.hashCode()
        result = 31 * result + (conversationUrl?.hashCode() ?: 0)
        result = 31 * result + (accountTyping?.hashCode() ?: 0)
        result = 31 * result + userTyping.hashCode()
        return result
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(this.id)
        dest.writeLong(this.userId)
        dest.writeLong(this.assignerId)
        dest.writeInt(this._assignerType)
        // Null user is allowed; createFromParcel reads it back with the class loader of
        // Conversation.
        dest.writeParcelable(this.user, flags)
        dest.writeInt(this._isInInbox)
        dest.writeInt(this._isFacebook)
        dest.writeInt(this.last_message_is_note)
        dest.writeString(this.lastNoteAbstract)
        dest.writeString(this.lastMessageAbstract)
        dest.writeLong(this.lastDate)
        dest.writeString(this.conversationUrl)
        // openedFromPage is parcelled even though equals ignores it. Any new field must be added
        // here and in createFromParcel at the same position.
        dest.writeString(this.openedFromPage)
    }

    /**
     * Falls back to a URL built from userId when no user object is present.
     */
    override fun getImageUrl(size: Int): String = this.user?.getImageUrl(size) ?: ImageUrls.User.getUrl(this.userId, size)

    /**
     * Uses the placeholder string when the user, or the user's name, is null.
     */
    fun getUserName(resources: Resources): String = this.user?.name ?: resources.getString(R.string.user_name_placeholder_user)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Conversation> = object : Parcelable.Creator<Conversation> {
            // Reads follow the writeToParcel order: three longs, an int, the user, three ints, two
            // strings, a long, then two strings.
            override fun createFromParcel(source: Parcel): Conversation = Conversation(
                    source.readLong(),
                    source.readLong(),
                    source.readLong(),
                    source.readInt(),
                    source.readParcelable(Conversation::class.java.classLoader),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readString(),
                    source.readString(),
                    source.readLong(),
                    source.readString(),
                    source.readString())

            override fun newArray(size: Int): Array<Conversation?> = arrayOfNulls(size)
        }
    }

    /**
     * UNDEFINED has no request parameter and a tab position of -1.
     */
    enum class ConversationStatus(val requestParam: String?, val tabPosition: Int) {
        INBOX("opened", 0),
        DONE("closed", 1),
        UNDEFINED(null, -1);

        // UNDEFINED contains every status
        operator fun contains(other: ConversationStatus): Boolean = when(this) {
            INBOX, DONE  -> this == other
            UNDEFINED -> true
        }
    }
}
