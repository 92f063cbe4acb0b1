/*
 * Sends Firebase Analytics events and user identity for login, registration, logout, search, inbox
 * changes and conversations. Every public method goes through getOrInitAnalytics, which builds the
 * FirebaseAnalytics instance from the first non-null context and keeps it in this singleton. Until
 * then, calls made with a null context log nothing. identifyUser sets the user id and the
 * "user_email" property, and logLogout clears both.
 */
package io.norveno.app.utils

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsTracker {
    private var firebaseAnalytics: FirebaseAnalytics? = null
    /**
     * Once an instance is cached, the context is ignored. Before that, a null context returns
     * null, so the caller's ?. skips the event entirely.
     */
    private fun getOrInitAnalytics(context: Context?): FirebaseAnalytics? =
        if(firebaseAnalytics == null && context != null) {
            FirebaseAnalytics.getInstance(context).also { firebaseAnalytics = it }
        } else {
            firebaseAnalytics
        }
    fun identifyUser(context: Context?, email:String, userId:String) {
        getOrInitAnalytics(context)?.apply {
            setUserId(userId)
            setUserProperty("user_email", email)
        }
    }

    fun logSwitchApp(context: Context?) {
        getOrInitAnalytics(context)?.logEvent("switch_app", null)
    }

    fun logChangedInbox(context: Context?) {
        getOrInitAnalytics(context)?.logEvent("changed_inbox", null)
    }

    fun logConversationAssigned(context: Context?) {
        getOrInitAnalytics(context)?.logEvent("conversation_assigned", null)
    }

    fun trackLogin(c: Context?, provider: LoginType, success:Boolean) {
        getOrInitAnalytics(c)?.logEvent("login", Bundle().apply {
            // The "type" key carries provider.value, the same key that register and submission
            // use.
            putString("type", provider.value)
            putBoolean("success", success)
        })
    }

    fun logLogout(context: Context?) {
        // Logs the logout event first, then clears the id and email that identifyUser set.
        getOrInitAnalytics(context)?.apply {
            logEvent("logout", null)
            setUserId(null)
            setUserProperty("user_email", null)
        }
    }

    fun logNewConversation(context: Context?) {
        getOrInitAnalytics(context)?.logEvent("new_conversation_with_user", null)
    }

    fun trackRegistrationStarted(c: Context?, provider: LoginType) {
        getOrInitAnalytics(c)?.logEvent("register", Bundle().apply {
            putString("type", provider.value)
        })
    }

    fun logSearch(context: Context?) {
        getOrInitAnalytics(context)?.logEvent("search", null)
    }

    fun trackRegistrationCompleted(c: Context?, provider: LoginType) {
        getOrInitAnalytics(c)?.logEvent("submission", Bundle().apply {
            putString("type", provider.value)
        })
    }
}
