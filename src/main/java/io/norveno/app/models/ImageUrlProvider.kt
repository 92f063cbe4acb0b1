/*
 * Contract for anything that can give an image URL for a requested size.
 */
package io.norveno.app.models

interface ImageUrlProvider {
    fun getImageUrl(size : Int) : String
}
