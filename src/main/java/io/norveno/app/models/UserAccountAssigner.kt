/*
 * Holds one participant that is a user, an account or an assigner, filled by Gson from four id
 * fields plus a name and also carried through Android Parcels. Its kind is worked out from which
 * ids are set and cached in userType, and id, equals, hashCode and getImageUrl all branch on that
 * kind. The parcel writer and the parcel constructor handle the same five fields in one fixed
 * order. The companion's JSON helper supplies names for updateNameFromUserData.
 */
package io.norveno.app.models

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.norveno.app.utils.ImageUrls
import org.json.JSONObject

@Keep
open class UserAccountAssigner(
        @Expose @SerializedName("crmhero_user_id") private var _crmheroUserId: Long = NO_ID,
        @Expose @SerializedName("account_id") private var accountId: Long = NO_ID,
        @Expose @SerializedName("user_id") private var _crmheroUserId_or_externalId: String? = NO_ID_STRING,
        @Expose @SerializedName("assigner_id") private var assignerId: Long = NO_ID,
        @Expose @SerializedName("name") var name: String? = null
) : ImageUrlProvider, Parcelable {

    // A zero crmhero id falls back to the numeric value of the user/external id
    private val userId: Long get() = this._crmheroUserId.takeIf { it != NO_ID } ?: this._crmheroUserId_or_externalId?.toLongOrNull() ?: NO_ID

    enum class UaaType { UNDEFINED, USER, ACCOUNT, ASSIGNER }
    /**
     * Works out the kind on first read and caches it: a user id wins over an account id, and
     * anything else counts as an assigner even when assignerId is unset. For example, no user id
     * and accountId 7 gives ACCOUNT. It is transient and not parceled, so it is worked out again
     * after Gson or Parcel builds the object. Changing ids later does not update it.
     */
    @Transient protected open var userType: UaaType = UaaType.UNDEFINED
        get() {
            if (field == UaaType.UNDEFINED) { field =
                when {
                    this.userId != NO_ID -> UaaType.USER
                    this.accountId != NO_ID -> UaaType.ACCOUNT
                    else -> UaaType.ASSIGNER
                }
            }
            return field
        }

    fun copyName(user: UserAccountAssigner) { this.name = user.name }

    /**
     * USe at your own risk!
     */
    open var id : Long
        get() = when (this.userType) {
            UaaType.ACCOUNT -> { this.accountId }
            UaaType.ASSIGNER -> { this.assignerId }
            UaaType.USER -> { this.userId }
            else -> NO_ID
        }
        /**
         * For a user, writes to whichever field supplies userId: the numeric id if it is set,
         * otherwise the string field. For example, 42 is stored as "42" when the numeric id is
         * unset.
         */
        protected set(value) { when (this.userType) {
            UaaType.ACCOUNT -> { this.accountId = value }
            UaaType.ASSIGNER -> { this.assignerId = value }
            UaaType.USER -> {
                if(this._crmheroUserId != NO_ID) {
                    this._crmheroUserId = value
                } else {
                    this._crmheroUserId_or_externalId = value.toString()
                }
            }
            else -> {}
        } }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as UserAccountAssigner
        // Compares the derived kind and id, not the raw fields, so two users whose ids come from
        // different fields but have the same value are equal.
        if (this.userType != other.userType) return false
        if (this.id != other.id) return false
        if (this.name != other.name) return false

        return true
    }
    override fun hashCode(): Int {
        var result = this.userType.hashCode()
        // Uses the same three values as equals, so equal objects get equal hashes.
        result = 31 * result + this.id.hashCode()
        result = 31 * result + (this.name?.hashCode() ?: 0)
        return result
    }

    override fun getImageUrl(size: Int): String =
            when (this.userType) {
                UaaType.USER     -> ImageUrls.User.buildUrlWithName(this.userId, size, this.name)
                UaaType.ACCOUNT  -> ImageUrls.Account.buildUrl(this.accountId, size)
                UaaType.ASSIGNER -> ImageUrls.Account.buildUrl(this.assignerId, size)
                else             -> ImageUrls.Account.buildUrl(0, size)
            }

    /**
     * Returns the new name only when it differs from the current one. Otherwise it returns null
     * and leaves the name as it is.
     */
    fun updateNameFromUserData(user: JSONObject): String? =
            getNameFromUserData(user)?.takeIf { it != this.name }?.let { this.name = it ; this.name }
    //#############################################################################################
    //region PARCELABLE ###########################################################################
    override fun describeContents(): Int = 0
    /**
     * Must write in the same order the parcel constructor reads.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel) {
            writeLong(this@UserAccountAssigner._crmheroUserId)
            writeLong(this@UserAccountAssigner.accountId)
            writeString(this@UserAccountAssigner._crmheroUserId_or_externalId)
            writeLong(this@UserAccountAssigner.assignerId)
            writeString(this@UserAccountAssigner.name)
        }
    }
    constructor(parcel: Parcel) : this() {
        with(parcel) {
            this@UserAccountAssigner._crmheroUserId = readLong()
            this@UserAccountAssigner.accountId = readLong()
            this@UserAccountAssigner._crmheroUserId_or_externalId = readString()
            this@UserAccountAssigner.assignerId = readLong()
            this@UserAccountAssigner.name = readString()
        }
    }

    companion object CREATOR : Parcelable.Creator<UserAccountAssigner> {

        /**
         * Prefers "name", then "email", then "User". Returns null when there is no "data" object.
         */
        fun getNameFromUserData(user: JSONObject): String? = user.optJSONObject("data").let { data -> data?.optString("name", data.optString("email", "User")) }

        override fun createFromParcel(parcel: Parcel): UserAccountAssigner = UserAccountAssigner(parcel)
        override fun newArray(size: Int): Array<UserAccountAssigner?> = arrayOfNulls(size)
    }
    //endregion
}
