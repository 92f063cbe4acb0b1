/*
 * Represents an account whose avatar URL is built from its id and a requested size, then loaded as
 * a circular image into an ImageView with a drawer avatar placeholder. Parceling is left wholly to
 * the superclass constructor, and CREATOR rebuilds instances through it.
 */
package io.norveno.app.models

import android.os.Parcel
import android.os.Parcelable
import android.widget.ImageView
import androidx.annotation.Keep
import io.norveno.app.R
import io.norveno.app.utils.ImageUrls
import io.norveno.app.utils.MediaLoaderUtils

@Keep class MyAccount : EmailUser, Parcelable {
    override fun getImageUrl(size: Int): String = ImageUrls.buildImageUrl(ImageUrls.Account, this.id, size)

    fun loadImageIn(imageView: ImageView, sizeDP: Int) {
        MediaLoaderUtils.loadCircularImage(imageView.context, this.getImageUrl(sizeDP), imageView, R.drawable.ic_drawer_avatar_round, sizeDP, true)
    }


    constructor() : super()
    constructor(parcel: Parcel) : super(parcel)

    companion object CREATOR : Parcelable.Creator<MyAccount> {
        override fun createFromParcel(parcel: Parcel): MyAccount {
            return MyAccount(parcel)
        }

        override fun newArray(size: Int): Array<MyAccount?> {
            return arrayOfNulls(size)
        }
    }
}
