/*
 * Exercises MainActivity's navigation drawer after a real sign-in against the per-test server. It
 * covers switching app, a failing switch, the people, settings, support and logout items, a
 * conversation deep link carried through the splash, and start() without a session. Results are
 * read from the Session singleton, from Robolectric's record of started activities and from the
 * latest dialog. Each assertion therefore depends on the looper having run, which await provides.
 */
package io.norveno.app.activity

import android.app.Activity
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import app.conversation.list.ConversationViewHolder
import app.messenger.Messenger
import com.google.android.material.navigation.NavigationView
import com.onesignal.OneSignal
import io.norveno.app.R
import io.norveno.app.StubServerRule
import io.norveno.app.await
import io.norveno.app.models.Conversation
import io.norveno.app.models.DeepLink
import io.norveno.app.models.NorvenoCustomAccount
import io.norveno.app.models.Session
import io.norveno.app.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val stub = StubServerRule()

    /**
     * Forces a measure and layout pass so the rows are bound before they are read. measure(0, 0)
     * passes UNSPECIFIED specs, and the 1080 by 4000 box leaves room for the rows. Children whose
     * holder is not a ConversationViewHolder are skipped.
     */
    private fun MainActivity.shownIds(): List<Long> = findViewById<RecyclerView>(R.id.fragment_conversations__list).run {
        measure(0, 0); layout(0, 0, 1080, 4000)
        (0 until childCount).mapNotNull { (getChildViewHolder(getChildAt(it)) as? ConversationViewHolder)?.conversation?.id }
    }

    /**
     * Runs the menu item's action by its id, which reaches the drawer's selection handler without
     * opening the drawer.
     */
    private fun MainActivity.drawerItem(id: Int) = findViewById<NavigationView>(R.id.activity_main_nav_view).menu.performIdentifierAction(id, 0)

    @Test
    fun switchingAppFromTheDrawerShowsItsConversations() {
        // Chloe hands Globex's conversation to Bruno, so his own inbox there is not empty.
        stub.server.agentAssign("globex02", 3, 2001, 0, 2)
        stub.server.markPaid("globex02")
        val main = signIn(stub.server, "bruno@acme.test", "bruno-pass", "acme0001")
        await { main.supportFragmentManager.findFragmentByTag("ConversationsFragment")?.view != null }
        assertEquals("acme0001", Session.currentApp!!.appId)
        val globex = Session.apps!!.first { it.appId == "globex02" }
        // App entries in the drawer carry toIntId() as their menu id.
        main.drawerItem(globex.toIntId())
        // Passes only once the list shows exactly the one conversation assigned in the new app.
        await { main.shownIds() == listOf(2001L) }
        assertEquals("globex02", Session.currentApp!!.appId)
        // The switch's progress dialog must be gone once the new inbox has loaded.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /** An app switch whose inbox fetch fails for another reason (server gone) drops its progress dialog. */
    @Test
    fun failedAppSwitchDropsTheProgressDialog() {
        stub.server.markPaid("globex02")
        val main = signIn(stub.server, "bruno@acme.test", "bruno-pass", "acme0001")
        await { main.supportFragmentManager.findFragmentByTag("ConversationsFragment")?.view != null }
        // With the server stopped, the inbox fetch for the new app cannot connect.
        stub.server.stop()
        main.drawerItem(Session.apps!!.first { it.appId == "globex02" }.toIntId())
        // Checked before the looper runs: the dialog shows as soon as the item is chosen, and
        // await then lets the failure close it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        await { !ShadowDialog.getLatestDialog().isShowing }
        stub.server = StubServer.start(null) // for the rule to stop
    }

    @Test
    fun drawerOpensPeopleSettingsSupportAndLogsOut() {
        val main = signIn(stub.server, "alice@acme.test", "alice-pass", "acme0001")
        main.drawerItem(R.id.nav_item_people)
        await { main.supportFragmentManager.findFragmentByTag("UserSearchSectionFragment")?.isResumed == true }
        main.drawerItem(R.id.nav_item_settings)
        // Settings opens as a separate activity. Taking its intent off the queue keeps it out of
        // the logout check below.
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.drawerItem(R.id.nav_item_norveno)
        assertSame(main, Messenger.openedFrom)

        // Signing in gave the push service this account's id as its external id. Logout must clear
        // it, along with the stored token and the session.
        assertEquals("1", OneSignal.externalUserId)
        main.drawerItem(R.id.nav_item_logout)
        await { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertNull(NorvenoCustomAccount.getToken(main))
        assertNull(Session.current)
        assertNull(OneSignal.externalUserId)
    }

    @Test
    fun conversationDeepLinkFromSplashOpensThatConversation() {
        // The link is written into an Intent that starts SplashActivity. MainActivity must receive
        // the link from the splash and open the chat itself.
        val link = DeepLink.DeepLinkConversation.toIntent("acme0001", 1002L, Intent())
        val main = signIn(stub.server, "alice@acme.test", "alice-pass", "acme0001", link)
        await { shadowOf(main).peekNextStartedActivity() != null }
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, started.component!!.className)
        assertEquals(1002L, started.getParcelableExtra<Conversation>(Conversation::class.java.name)!!.id)
    }

    /** Without a session MainActivity logs out at once; start() opens it in a cleared new task and finishes the caller. */
    @Test
    fun startClearsTheTaskAndNeedsASession() {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        Session.clear(caller) // a session left by an earlier test in this JVM
        MainActivity.start(caller)
        val intent = shadowOf(caller).nextStartedActivity
        // Only the two flags are masked out and compared, so any other flags on the intent do not
        // affect the result.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertTrue(caller.isFinishing)

        // Built from the intent that start() produced. With the session cleared, it must route
        // back to SplashActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        await { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
