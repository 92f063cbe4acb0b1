/*
 * Canned response model that is filled by Gson and passed between components as a Parcelable. The
 * abstract is turned into a Spanned on first access and cached. Image URLs come from the creator.
 */
package io.norveno.app.models

import android.os.Parcel
import android.os.Parcelable
import android.text.Spanned
import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.norveno.app.utils.ViewUtils

@Keep
internal class Canned(
        @Expose @SerializedName("canned_response_id") var cannedResponseId: Long = NO_ID,
        @Expose @SerializedName("title") var title: String? = null,
        @Expose @SerializedName("abstract") private val abstractText: String? = null,
        @Expose @SerializedName("created_by") private val createdBy: UserAccountAssigner? = null
) : Parcelable, ImageUrlProvider {

    /**
     * Being transient, the cached value is skipped by Gson by default and is not parcelled, so it
     * is rebuilt after deserialization.
     */
    @Transient private var spannedText: Spanned? = null
    val spannedAbstractText : Spanned
        get() {
            // Copying into a local lets the compiler treat the result as non-null, which a mutable
            // property would not allow.
            var spanned = spannedText
            if(spanned == null) {
                spanned = ViewUtils.toSpanned(abstractText)
                spannedText = spanned
            }
            return spanned
        }

    override fun describeContents(): Int = 0

    /**
     * Field order must match the read order in createFromParcel: long, string, string, parcelable.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(this.cannedResponseId)
        dest.writeString(this.title)
        dest.writeString(this.abstractText)
        dest.writeParcelable(this.createdBy, flags)
    }

    /**
     * Returns an empty string when there is no creator.
     */
    override fun getImageUrl(size: Int): String = this.createdBy?.getImageUrl(size) ?: ""

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Canned> = object : Parcelable.Creator<Canned> {
            // Constructor arguments are positional and follow the write order of writeToParcel
            // exactly.
            override fun createFromParcel(source: Parcel): Canned = Canned(source.readLong(), source.readString(), source.readString(), source.readParcelable(Canned::class.java.classLoader))
            override fun newArray(size: Int): Array<Canned?> = arrayOfNulls(size)
        }
    }
}
