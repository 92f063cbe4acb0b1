/*
 * Models an inbox that is either a single account or a team, working out which from the serialized
 * type int, the members list and the inherited user type. That kind picks the placeholder, the
 * image URL, equality and the menu item encoding, which the MenuItem constructor reads back.
 * Unassigned is one shared instance with id 0 and fixed label, icon and URL. Parceling writes the
 * superclass fields, then type int, count and members, in that order.
 */
package io.norveno.app.models

import android.annotation.SuppressLint
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.view.MenuItem
import android.view.SubMenu
import androidx.annotation.IntDef
import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.norveno.app.R
import io.norveno.app.utils.ImageUrls
import io.norveno.app.utils.MediaLoaderUtils
import io.norveno.app.utils.ViewUtils

@Keep
open class Inbox : UserAccountAssigner, Parcelable {

    @IntDef(-1, 0, 1)
    annotation class AssignerTypeInt
    enum class AssignerType constructor(@AssignerTypeInt val toInt:Int) {
        UNKNOWN(-1),
        ACCOUNT(0),
        TEAM(1);

        val isAccount:Boolean get() = this == ACCOUNT
        val isTeam:Boolean get() = this == TEAM

        companion object {
            fun fromInt(v:Int) = when (v) {
                0 -> ACCOUNT
                1 -> TEAM
                else -> UNKNOWN
            }
        }
    }
    /**
     * Excluded from Gson and from the parcel, so after deserialization it starts as UNKNOWN and
     * the getter derives it; a derived UNKNOWN is not stored, so it is worked out again on every
     * read.
     */
    @Transient
    open var assignerType:AssignerType = AssignerType.UNKNOWN
        get() {
            if(field == AssignerType.UNKNOWN) {
                field = when(this.userType) {
                    UaaType.ACCOUNT -> AssignerType.UNKNOWN
                    UaaType.ASSIGNER -> {
                        // Any non-null members array, even an empty one, makes a team; an assigner
                        // with members null and assigner_type 0 resolves to ACCOUNT.
                        if (this.members != null || this._assignerType == AssignerType.TEAM.toInt) {
                            AssignerType.TEAM
                        } else {
                            AssignerType.ACCOUNT
                        }
                    }
                    UaaType.USER -> AssignerType.UNKNOWN
                    UaaType.UNDEFINED -> AssignerType.UNKNOWN
                }
            }
            return field
        }

    open fun isOrContainsAccount(accountId: Long): Boolean {
        return (this.assignerType.isAccount && this.id == accountId) || this.members?.any { it.assignerType.isAccount && it.id == accountId } == true
    }

    /**
     * Sets the raw int as well as the cached kind so a parcel round trip, which derives the kind
     * again, gets the same answer; members are dropped for other kinds because a non-null array
     * would make that derivation pick TEAM.
     */
    fun override(assignerType: AssignerType, id: Long, name: String?) {
        this._assignerType = assignerType.toInt
        if(assignerType != AssignerType.TEAM) {
            this.members = null
        }
        this.assignerType = assignerType
        this.userType = UaaType.ASSIGNER
        this.id = id
        this.name = name
    }

    @Expose @SerializedName("assigner_type") private var _assignerType:Int = 0
    @Expose @SerializedName("members") private var members:Array<Inbox>? = null
    @Expose @SerializedName("count") var count:Int = 0

    open val imagePlaceholder:Int
        get() = when(assignerType) {
            AssignerType.ACCOUNT -> R.drawable.ic_avatar_round_24dp
            AssignerType.TEAM -> R.drawable.ic_inbox_team_placeholder
            AssignerType.UNKNOWN -> 0
        }
    override fun getImageUrl(size:Int): String {
        return when (assignerType) {
            Inbox.AssignerType.ACCOUNT -> super.getImageUrl(size)
            Inbox.AssignerType.TEAM -> ImageUrls.buildImageUrl(ImageUrls.Team, this.id)
            Inbox.AssignerType.UNKNOWN -> super.getImageUrl(size)
        }
    }

    open val inboxLabel:String
        get() = this.name ?: "Unassigned"

    fun addToMenu(context: Context, menu: SubMenu, onClick: (MenuItem) -> Boolean):MenuItem {
        // The group id carries the kind and the item id carries the id, which the MenuItem
        // constructor reads back; toInt keeps only the low 32 bits, so ids outside the Int range
        // do not come back the same.
        val item = menu.add(this.assignerType.toInt, this.id.toInt(), 0, this.inboxLabel)
        item.setOnMenuItemClickListener(onClick)
        // Goes through equals, so any ACCOUNT inbox with id 0 also takes this branch; other
        // inboxes show the placeholder until the loaded image sets the icon.
        if(this == Inbox.Unassigned) {
            item.setIcon(this.imagePlaceholder)
        } else {
            val dpSize = ViewUtils.dpToPx(24)
            MediaLoaderUtils.loadDrawable(context, this.getImageUrl(dpSize), { item.setIcon(it) }, this.imagePlaceholder, dpSize, this.assignerType.isAccount)
        }
        return item
    }

    /**
     * Equal when id and resolved kind match; name, count and members are ignored.
     */
    override fun equals(other: Any?): Boolean {
        return (other is Inbox) && (other.id == this.id) && (other.assignerType == this.assignerType)
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + assignerType.hashCode()
        return result
    }

    /**
     * A single shared instance, so withCount changes the count every holder sees; its id ignores
     * assignments, so override leaves the id at 0.
     */
    @Keep
    object Unassigned : Inbox() {
        const val ID = 0L

        @Transient
        override var userType: UaaType = UaaType.ASSIGNER
            get() = UaaType.ASSIGNER
            set

        @Transient
        override var assignerType:AssignerType = AssignerType.ACCOUNT
        override var id: Long
            get() = ID
            set(value) {}

        fun withCount(count:Int):Unassigned { this.count = count; return this }

        override fun isOrContainsAccount(accountId: Long): Boolean = false
        override val inboxLabel:String = "Unassigned"
        override fun getImageUrl(size:Int): String = ""
        override val imagePlaceholder: Int = R.drawable.ic_inbox_unassigned_icon
    }

    constructor() : super()

    constructor(fromAccount: MyAccount): this() {
        this.override(AssignerType.ACCOUNT, fromAccount.id, fromAccount.name)
    }

    constructor(item: MenuItem): this() {
        this.override(AssignerType.fromInt(item.groupId), item.itemId.toLong(), item.title.toString())
    }

    /**
     * Must read in the same order writeToParcel writes; members are rebuilt through CREATOR as
     * plain Inbox objects.
     */
    constructor(parcel: Parcel) : super(parcel) {
        this._assignerType = parcel.readInt()
        this.count = parcel.readInt()
        this.members = parcel.createTypedArray(CREATOR)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeInt(_assignerType)
        parcel.writeInt(count)
        parcel.writeTypedArray(members, 0)
    }

    @SuppressLint("ParcelCreator")
    companion object CREATOR : Parcelable.Creator<Inbox> {
        override fun createFromParcel(parcel: Parcel): Inbox { return Inbox(parcel) }
        override fun newArray(size: Int): Array<Inbox?> { return arrayOfNulls(size) }
    }
}
