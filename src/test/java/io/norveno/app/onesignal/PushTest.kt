/*
 * Robolectric tests of the app's push handling, run against the server that StubServerRule
 * provides. The com.onesignal.OneSignal used here takes a push through its test entries openPush
 * and deliverPush and hands it to the app's opened-handler or notification extender. Each test
 * signs in first and relies on that sign-in having set up OneSignal for the account. push() builds
 * the payloads, and the tests then check which activity starts, which notifications the
 * NotificationManager holds, or the external id and tags.
 */
package io.norveno.app.onesignal

import android.app.NotificationManager
import android.content.Context
import com.google.android.material.navigation.NavigationView
import com.onesignal.OneSignal
import io.norveno.app.R
import io.norveno.app.StubServerRule
import io.norveno.app.activity.SplashActivity
import io.norveno.app.await
import io.norveno.app.models.DeepLink
import io.norveno.app.models.Ws
import io.norveno.app.signIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val stub = StubServerRule()

    /**
     * Builds a payload as OneSignal hands it on. action picks show or cancel, and account_ids
     * lists the accounts the push is for; alice is account 1, per the external id check below.
     * conversation_id 1001 is both the conversation the app opens and the id its notification
     * gets.
     */
    private fun push(action: String, accountIds: List<Long>) = JSONObject().put("title", "Victor Lemaire").put("body", "Still there?")
        .put("additionalData", JSONObject().put("action", action).put("app_id", "acme0001").put("conversation_id", 1001)
            .put("account_ids", JSONArray(accountIds)).put("conversation_message_id", 9001).put("sent_at", 1700000000)
            .put("abstract", "Still there?").put("username", "Victor Lemaire"))

    @Test
    fun tappedPushOpensItsConversationOnlyForThisAccount() {
        signIn(stub.server, "alice@acme.test", "alice-pass", paidApp = "acme0001")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Drains the activities the sign-in already started, so the later reads see only what
        // openPush starts.
        while (app.nextStartedActivity != null) Unit
        OneSignal.openPush(push("show", listOf(2)))
        // The push names only account 2, not the signed-in account 1, so opening it must start
        // nothing.
        assertNull(app.nextStartedActivity)
        OneSignal.openPush(push("show", listOf(2, 1)))
        val started = app.nextStartedActivity
        // The tap goes through SplashActivity, whose intent carries the deep link read below.
        assertEquals(SplashActivity::class.java.name, started.component!!.className)
        val link = DeepLink.fromIntent(started) as DeepLink.DeepLinkConversation
        assertEquals("acme0001" to 1001L, link.appId to link.consumeConversationId())
    }

    @Test
    fun pushIsShownOnlyWhileTheSocketIsDownAndCancelDismissesIt() {
        val main = signIn(stub.server, "alice@acme.test", "alice-pass", paidApp = "acme0001")
        val nm = shadowOf(main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // While the app's socket is connected, the extender reports the push handled (true) and
        // posts nothing.
        await { Ws.isConnectedForAppId("acme0001") }
        assertTrue(OneSignal.deliverPush(main, push("show", listOf(1))))
        assertEquals(0, nm.size())

        // Drops the socket from the client side; the await then waits until the app sees it down.
        Ws.ws!!.socket!!.disconnect()
        await { !Ws.isConnectedForAppId("acme0001") }
        assertTrue(OneSignal.deliverPush(main, push("show", listOf(2)))) // another account's push
        assertEquals(0, nm.size())
        // Now the push is for this account, so the extender posts it under conversation id 1001
        // itself and returns false.
        assertFalse(OneSignal.deliverPush(main, push("show", listOf(1))))
        assertEquals("msg", nm.getNotification(1001).group) // finished by the app's extender

        // A cancel for the same conversation removes that notification.
        OneSignal.deliverPush(main, push("cancel", listOf(1)))
        assertNull(nm.getNotification(1001))
    }

    @Test
    fun logoutRemovesExternalIdAndTag() {
        val main = signIn(stub.server, "alice@acme.test", "alice-pass", paidApp = "acme0001")
        assertEquals("1", OneSignal.externalUserId)
        assertEquals("1", OneSignal.tags["account_id"])
        // Triggers logout through the drawer's menu item, as selecting the item would.
        main.findViewById<NavigationView>(R.id.activity_main_nav_view).menu.performIdentifierAction(R.id.nav_item_logout, 0)
        // The await lets logout finish asynchronously before the tag is checked.
        await { OneSignal.externalUserId == null }
        assertFalse(OneSignal.tags.containsKey("account_id"))
    }
}
