/*
 * Checks where the sign-in flow sends the user once a session loads, reading the answer from the
 * intent SplashActivity starts. Cases are a forced update, an account with no apps, an unpaid app,
 * deep links given at start or through onNewIntent, and the onboarding on a fresh install. It
 * builds on the Entry helpers. Where a test needs a server with other data, it starts one itself
 * and points the URL property at it.
 */
package io.norveno.app.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import io.norveno.app.R
import io.norveno.app.StubServerRule
import io.norveno.app.await
import io.norveno.app.models.DeepLink
import io.norveno.app.models.Session
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.io.File
import java.time.Duration

/** Where SplashActivity goes once the session has loaded (and before, on a fresh install). */
@RunWith(RobolectricTestRunner::class)
class SessionRoutingTest {
    @get:Rule val stub = StubServerRule()

    /**
     * Drives the form and returns the intent of the activity the splash started. The splash must
     * be finishing once it hands over.
     */
    private fun signInFromForm(email: String, password: String, intent: Intent? = null): Intent {
        val splash = Entry.openForm(intent)
        Entry.submit(splash, email, password)
        return Entry.started(splash).also { assertTrue(splash.isFinishing) }
    }

    @Test
    fun forceUpdateOnlyBelowTheServersMinimumVersion() {
        // Read relative to the working directory the tests run in, then copied per case with only
        // the two version keys changed.
        val defaults = File("stubs/server/stubs/server/norveno-data.json").readText()
        // Each pair is a minimum version and whether sign-in must be blocked. The pair only works
        // out if versions compare part by part as numbers. As plain strings "1.10.0" sorts below
        // "1.3.13", yet it is the one that blocks.
        for ((min, blocked) in listOf("1.3.13" to false, "1.10.0" to true)) {
            val file = File.createTempFile("norveno-data", ".json").apply { deleteOnExit() }
            file.writeText(JSONObject(defaults).put("min_version_android", min)
                .put("force_update_reason_android", "Version $min brings the new inbox.").toString())
            val server = StubServer.start(file.path)
            try {
                // This case's server replaces the rule's server for the app. The rule's server
                // keeps running and is stopped by the rule.
                System.setProperty("norveno.api.url", server.apiUrl())
                val next = signInFromForm("alice@acme.test", "alice-pass")
                if (!blocked) {
                    assertEquals(MainActivity::class.java.name, next.component!!.className)
                    // continue still runs the finally block, so this case's server is stopped
                    // before the next case starts.
                    continue
                }
                assertEquals(NotSupportedAppVersionActivity::class.java.name, next.component!!.className)
                assertNull(Session.current)
                val screen = Robolectric.buildActivity(NotSupportedAppVersionActivity::class.java, next).setup().get()
                // The screen shows the force_update_reason_android text written for this case.
                assertEquals("Version 1.10.0 brings the new inbox.", screen.findViewById<TextView>(R.id.message).text.toString())
            } finally {
                server.stop()
            }
        }
    }

    @Test
    fun anAccountWithNoAppsGetsNoAppsActivity() {
        val next = signInFromForm("dan@solo.test", "dan-pass")
        assertEquals(NoAppsActivity::class.java.name, next.component!!.className)
        // An account without apps is sent to NoAppsActivity with a web page address in its url
        // extra, and keeps no session.
        assertEquals("https://app.norveno.io/registration/newapp/", next.getStringExtra("url"))
        assertNull(Session.current)
    }

    @Test
    fun anUnpaidAppStillOpensMainActivity() {
        val next = signInFromForm("alice@acme.test", "alice-pass")
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Without markPaid the app counts as insolvent or banned, yet routing still goes to
        // MainActivity.
        assertTrue(Session.currentApp!!.isInsolventOrBanned)
        // no inbox fetch and no install reward for an unpaid app
        assertNull(Session.inboxes)
        // rewards(1) counts the install rewards recorded for account 1.
        assertEquals(0, stub.server.rewards(1))
    }

    @Test
    fun aConversationLinkIsHandedOnToMainActivity() {
        // Only this app is paid, so the first link, into it, is handed on. The second link goes to
        // an unpaid app.
        stub.server.markPaid("globex02")
        val link = DeepLink.DeepLinkConversation.toIntent("globex02", 2001, Intent())
        val next = signInFromForm("bruno@acme.test", "bruno-pass", link)
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // the link's app is opened, not the first one
        assertEquals("globex02", Session.currentApp?.appId)
        assertEquals(2001L, (DeepLink.fromIntent(next) as DeepLink.DeepLinkConversation).consumeConversationId())
        // a link into an unpaid app, tapped while signed in, opens that app but is not handed on
        val splash = Entry.startSplash(DeepLink.DeepLinkConversation.toIntent("acme0001", 1001, Intent()))
        val second = Entry.started(splash)
        assertEquals(MainActivity::class.java.name, second.component!!.className)
        assertEquals("acme0001", Session.currentApp?.appId)
        assertNull(DeepLink.fromIntent(second))
    }

    /** A link handed to the open form (onNewIntent) is the one the session load follows. */
    @Test
    fun aLinkThatReachesTheOpenFormIsFollowed() {
        stub.server.markPaid("globex02")
        val splash = Entry.openForm()
        // onNewIntent is protected, so it is called on the already open form through reflection.
        SplashActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(splash, DeepLink.DeepLinkConversation.toIntent("globex02", 2001, Intent()))
        // Lets the splash react to the new intent before the sign-in is submitted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        Entry.submit(splash, "bruno@acme.test", "bruno-pass")
        val next = Entry.started(splash)
        // The session opens the app named by the late link rather than the account's first app.
        assertEquals("globex02", Session.currentApp?.appId)
        assertEquals(2001L, (DeepLink.fromIntent(next) as DeepLink.DeepLinkConversation).consumeConversationId())
    }

    @Test
    fun aFreshInstallShowsTheOnboardingFirst() {
        // No onboarding flag is stored, so the splash must route to OnboardActivity.
        val splash = Entry.startSplash()
        val next = Entry.started(splash)
        assertEquals(OnboardActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        val onboard = Robolectric.buildActivity(OnboardActivity::class.java, next).setup().get()
        val pager = onboard.findViewById<ViewPager>(R.id.vp_onboarder_pager)
        // The pager's adapter can be set after setup, so the test waits until it reports three
        // pages.
        await { pager.adapter?.count == 3 }
        assertTrue(pager.isShown)
        onboard.findViewById<View>(R.id.btn_finish).performClick()
        assertEquals(SplashActivity::class.java.name, Entry.started(onboard).component!!.className)
        // Finishing records the onboarding as done, which makes the next splash start show the
        // form.
        assertTrue(!OnboardActivity.isOnboardingPending(onboard))
        // the next start shows the form
        assertTrue(Entry.startSplash().findViewById<View>(R.id.activity_splash_loginform).isShown)
    }
}
