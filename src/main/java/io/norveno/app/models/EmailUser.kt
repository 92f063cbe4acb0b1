/*
 * An account user that adds an email to the parent's fields and parcel layout, and builds its
 * avatar URL from id, size and name.
 */
package io.norveno.app.models

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.norveno.app.utils.ImageUrls

@Keep
open class EmailUser : UserAccountAssigner, Parcelable {
    @SerializedName("email")
    @Expose var email: String? = null
    /**
     * Reads the parent's fields first and then the email, mirroring writeToParcel; the two orders
     * must stay in step or fields are misread.
     */
    constructor(parcel: Parcel) : super(parcel) { this.email = parcel.readString() }
    constructor()
    override fun getImageUrl(size: Int) = ImageUrls.User.buildUrl(this.id, size, this.name)
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(this.email)
    }
    companion object CREATOR : Parcelable.Creator<EmailUser> {
        override fun createFromParcel(parcel: Parcel): EmailUser = EmailUser(parcel)
        override fun newArray(size: Int): Array<EmailUser?> = arrayOfNulls(size)
    }
}
