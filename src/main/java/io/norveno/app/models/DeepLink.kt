/*
 * Models the two deep links the app acts on, opening a conversation and auto-login into an
 * account, and carries them through Intents. fromIntent first matches the intent's hierarchical
 * URI against two URL patterns. If neither matches, it falls back to a DeepLink that toIntent
 * stored as a parcelable extra. The conversation link's consume methods hand out each value once
 * and then reset it.
 */
package io.norveno.app.models

import android.content.Intent
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class DeepLink : Parcelable {
    @Parcelize
    class DeepLinkConversation(var appId: String? = null,
                               private var conversationId: Long = NO_ID) : DeepLink() {
        /**
         * Returns the current app id and sets the field to null, so a second call yields null.
         */
        fun consumeAppid() : String? =
                this.appId.also { this.appId = null }

        fun consumeConversationId() : Long =
                this.conversationId.also { this.conversationId = NO_ID }

        companion object {
            /**
             * An extra is attached only when conversationId differs from NO_ID; otherwise the
             * intent comes back unchanged.
             */
            fun toIntent(appId: String, conversationId: Long, intent: Intent): Intent =
                    if(conversationId != NO_ID) toIntent(DeepLinkConversation(appId, conversationId), intent) else intent

            fun toIntent(conversation: DeepLinkConversation?, intent: Intent): Intent = intent.also{ data ->
                if(conversation != null) { data.putExtra(EXTRA_DEEPLINK_DATA, conversation) }
            }
        }
    }
    @Parcelize
    class DeepLinkAutoLogin(var accountId: Long) : DeepLink()
    companion object {
        private const val EXTRA_DEEPLINK_DATA = "EXTRA_DEEPLINK_DATA"

        fun fromIntent(intent: Intent, consume : Boolean = false) : DeepLink? = try {
                 ((intent.data?.takeIf { it.isHierarchical }?.let { intentUrl ->
                    val url = intentUrl.toString()
                    // The leading null lets each pattern be an elvis alternative, and the first
                    // one that yields a link wins. In the conversation pattern, group 2 is the app
                    // id and group 5 the last number, e.g. .../apps/abc/conversations/1/22/333
                    // gives appId abc and conversationId 333. A number that does not fit a Long
                    // makes that branch yield null, and the next pattern is tried.
                    null
                        ?: """(https|http)://app.customerly.io/apps/([^/]+)/conversations/(\d)/(\d+)/(\d+)/?""".toRegex().find(url, 0)?.let { group ->
                            DeepLinkConversation(appId = group.groupValues[2],
                                                 conversationId = group.groupValues[5].toLongOrNull() ?: return@let null)
                        }
                        ?: """(https|http)://app.norveno.io/autologin-goto/(\d+)/?""".toRegex().find(url, 0)?.let { group ->
                            DeepLinkAutoLogin(accountId = group.groupValues[2].toLongOrNull() ?: return@let null)
                        }
                 })
                 ?: intent.getParcelableExtra<DeepLink>(EXTRA_DEEPLINK_DATA))
            } finally {
                // Runs even if parsing throws, so with consume the extra is gone for later calls;
                // the intent's URI is kept and still matches again.
                if (consume) { intent.removeExtra(EXTRA_DEEPLINK_DATA) }
            }
    }
}
