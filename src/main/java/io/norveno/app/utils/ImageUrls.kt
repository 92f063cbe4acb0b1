/*
 * Builds avatar and icon URLs for three kinds of owner, each object supplying its path segment;
 * all three instance methods end in buildImageUrl.
 */
package io.norveno.app.utils

import java.net.URLEncoder

/**
 * Avatar and icon URLs on the image host, read from the system property norveno.images.url:
 * <host>/<user|account|team>/<id>/<size>, plus ?name= for a user's initials.
 */
sealed class ImageUrls(private val path: String) {
    object User : ImageUrls("user")
    object Account : ImageUrls("account")
    object Team : ImageUrls("team")

    fun getUrl(id: Long, size: Int = 0, name: String? = null): String = buildImageUrl(this, id, size, name)
    fun buildUrl(id: Long, size: Int = 0, name: String? = null) = getUrl(id, size, name)
    fun buildUrlWithName(id: Long, size: Int = 0, name: String? = null) = getUrl(id, size, name)

    companion object {
        /**
         * Trailing slashes on the host are trimmed before the path is added, and the name is
         * form-encoded: User, id 42, size 64, name "a b" gives <host>/user/42/64?name=a+b.
         */
        fun buildImageUrl(kind: ImageUrls, id: Long, size: Int = 0, name: String? = null): String =
            System.getProperty("norveno.images.url", "https://images.helpdesk.example/").trimEnd('/') +
                "/${kind.path}/$id/$size" + (name?.let { "?name=" + URLEncoder.encode(it, "UTF-8") } ?: "")
    }
}
