/*
 * Exercises ApiClient against the server held by the rule, one behaviour per test: session
 * loading, refusals decided locally before any request, errors read from replies, the weekly
 * reward and the error display helpers. Each test starts from a cleared account and session,
 * stores a token obtained through a real login, and loads the session through the same callback
 * API the app uses. failureOf separates failures reported inside the call from those that arrive
 * later, and serverWithBannedApp swaps in a server whose data marks one app banned.
 */
package io.norveno.app.http

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import io.norveno.app.StubServerRule
import io.norveno.app.await
import io.norveno.app.http.response.ErrorRx.Error
import io.norveno.app.models.NorvenoCustomAccount
import io.norveno.app.models.Session
import io.norveno.app.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @get:Rule val stub = StubServerRule()
    private lateinit var activity: Activity

    @Before
    fun noAccountNorSession() {
        // The token and the session are process-wide: drop what an earlier test left.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The empty lambda is the completion callback; nothing here waits for the removal to
        // finish.
        NorvenoCustomAccount.clearAccount(activity) {}
        Session.clear(activity)
    }

    /**
     * Logs in on the given server and stores the returned token under the email, so later calls go
     * out authenticated.
     */
    private fun storeToken(server: StubServer, email: String, password: String) =
        NorvenoCustomAccount.setAccount(activity, email, server.login(email, password))

    private fun loadSession(): Session {
        var session: Session? = null
        // A failure ends the test at once rather than leaving await to spin until it times out.
        ApiClient.getSession({ session = it }, { throw AssertionError("session failed: $it") }, activity)
        await { session != null }
        return session!!
    }

    /** Starts a second stand-in whose data marks [bannedApp] banned, and points the app at it. */
    private fun serverWithBannedApp(bannedApp: String): StubServer {
        // The edit is a plain text replace that relies on the exact spacing of the app_id entry;
        // with any other spacing the copy comes out unchanged and no app is banned.
        val data = File("stubs/server/stubs/server/norveno-data.json").readText()
        val file = File.createTempFile("norveno-data", ".json").apply { deleteOnExit() }
        file.writeText(data.replace("\"app_id\": \"$bannedApp\",", "\"app_id\": \"$bannedApp\", \"banned\": 1,"))
        // Setting the property is what makes the app's requests go to this server instead of the
        // rule's.
        return StubServer.start(file.path).also { System.setProperty("norveno.api.url", it.apiUrl()) }
    }

    /** Whether [call] reported a failure before it returned, and which. */
    private fun failureOf(call: ((Error?) -> Unit) -> Unit): Pair<Boolean, Error?> {
        // Only what the callback did before call returns is captured; a reply delivered later
        // through the looper leaves done false.
        var done = false; var error: Error? = null
        call { done = true; error = it }
        return Pair(done, error)
    }

    @Test
    fun signedInCallReturnsTheServersSession() {
        storeToken(stub.server, "bruno@acme.test", "bruno-pass")
        val session = loadSession()
        assertEquals("Bruno Costa", session.account?.name)
        assertEquals(listOf("acme0001", "globex02"), Session.apps!!.map { it.appId })
        // The first app, acme0001, is the current one after loading, and the server serves it
        // unpaid.
        assertTrue(Session.currentApp!!.isInsolvent)
    }

    @Test
    fun noTokenGivesNeedLoginErrorWithoutARequest() {
        // Delivered inside the call: a request's reply could only come later, through the main looper.
        val result = failureOf { f -> ApiClient.getSession({ throw AssertionError("no request expected") }, f, activity) }
        assertTrue(result.first)
        assertSame(Error.NeedLoginError, result.second)
    }

    @Test
    fun insolventOrBannedAppIsRefusedBeforeAnyRequest() {
        val server = serverWithBannedApp("globex02")
        try {
            storeToken(server, "bruno@acme.test", "bruno-pass")
            loadSession()
            // Each invocation issues a fresh getSettings call and returns whether it failed
            // synchronously and with which error.
            val settings = { failureOf { f -> ApiClient.getSettings({ throw AssertionError("refused expected") }, f) } }
            // acme0001: unpaid
            assertEquals(Pair(true, Error.SubscriptionExpiredError), settings())
            // globex02: banned and unpaid, the insolvent check comes first; once paid, it is the ban
            Session.current!!.setCurrentApp("globex02")
            // globex02 is both banned and unpaid here, and the expired-subscription error wins
            // because the insolvency check runs first.
            assertEquals(Pair(true, Error.SubscriptionExpiredError), settings())
            server.markPaid("globex02")
            Session.clear(activity) // the session in hand still says unpaid, and would refuse even /core
            // The reloaded session carries the paid state, so only the ban is left to refuse the
            // call.
            loadSession().setCurrentApp("globex02")
            assertEquals(Pair(true, Error.AppBannedError), settings())
        } finally { server.stop() }
    }

    @Test
    fun authErrorBodyClearsTheAccountBeforeReporting() {
        // Paying for the app first keeps the call from being refused locally, so the request
        // really reaches the server.
        stub.server.markPaid("acme0001")
        storeToken(stub.server, "alice@acme.test", "alice-pass")
        // Registering the lifecycle callback lets the session track the foreground activity, which
        // the next activity then becomes.
        loadSession().registerLifecycleCallback(activity.application)
        val current = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertSame(current, Session.current!!.currentActivity)
        // The server no longer knows the stored token (as after a sign-out elsewhere).
        NorvenoCustomAccount.setAccount(current, "alice@acme.test", "revoked-token")
        // Waits until the replaced token is in place, so the request below carries the revoked
        // one.
        await { NorvenoCustomAccount.getAccount(current) != null }
        // The sentinel tells a failure callback that never ran apart from one that saw no account.
        var accountAtFailure: Any? = "unset"; var error: Error? = null
        ApiClient.getSession({ throw AssertionError("401 expected") }, { error = it; accountAtFailure = NorvenoCustomAccount.getAccount(current) }, current)
        await { error != null }
        assertTrue(error!!.isAuthError())
        // A null account here means it was cleared before the failure callback ran, not
        // afterwards.
        assertNull(accountAtFailure)
        assertNull(NorvenoCustomAccount.getToken(current))
    }

    @Test
    fun unreachableServerReportsNullAndKeepsTheAccount() {
        storeToken(stub.server, "alice@acme.test", "alice-pass")
        await { NorvenoCustomAccount.getAccount(activity) != null }
        // Binding port 0 picks a free port and closing the socket right away leaves nothing
        // listening on it, so the connection is refused.
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty("norveno.api.url", "http://127.0.0.1:$closedPort/v1/")
        // Starting from a non-null error proves that the callback set it to null rather than never
        // touching it.
        var failed = false; var error: Error? = Error.GenericError
        ApiClient.getSession({ throw AssertionError("no reply expected") }, { failed = true; error = it }, activity)
        await { failed }
        assertNull(error)
        // A network failure does not sign the user out, unlike the 401 case above.
        assertTrue(NorvenoCustomAccount.getAccount(activity) != null)
    }

    @Test
    fun unpaidAppsReplyIsReadAsInsolvent() {
        // The current app is paid, so the call goes out; it names acme0001, which the server serves unpaid.
        stub.server.markPaid("globex02")
        storeToken(stub.server, "bruno@acme.test", "bruno-pass")
        loadSession().setCurrentApp("globex02")
        val acme = Session.apps!!.first { it.appId == "acme0001" }
        var error: Error? = null
        // The request names acme0001 while the current app is the paid globex02, so only the
        // server's reply can report the debt.
        ApiClient.getCannedResponses(CannedService.CannedFilterRequest(acme), { throw AssertionError("403 expected") }, { error = it })
        await { error != null }
        assertTrue(error!!.isAppInsolventError())
        assertFalse(error!!.isAuthError())
        // The message is taken from the server's reply body.
        assertEquals("Subscription is expired", error!!.message)
        // An insolvency reply leaves the stored account in place.
        assertTrue(NorvenoCustomAccount.getAccount(activity) != null)
    }

    @Test
    fun rewardIsSentAtMostOnceAWeekPerApp() {
        stub.server.markPaid("acme0001")
        storeToken(stub.server, "alice@acme.test", "alice-pass")
        loadSession()
        ApiClient.rewardAppIfDue("acme0001", activity)
        // Waits for the server to record this first reward before the second call is made.
        await { stub.server.rewards(1) == 1 }
        ApiClient.rewardAppIfDue("acme0001", activity)
        loadSession() // a later round trip: the second reward, had it been sent, went out before it
        assertEquals(1, stub.server.rewards(1))
        // Once more than a week has passed since the stored time, it is due again.
        val key = "rewarded-appid:acme0001"
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putLong(key, System.currentTimeMillis() / 1000 - 7 * 24 * 3600 - 1).apply()
        ApiClient.rewardAppIfDue("acme0001", activity)
        await { stub.server.rewards(1) == 2 }
    }

    @Test
    fun errorHelpersShowTheServersMessage() {
        val main = signIn(stub.server, "alice@acme.test", "alice-pass", paidApp = "acme0001")
        var error: Error? = null
        // No conversation 9999 exists, so the server answers with a not-found error whose message
        // the helpers below should show.
        ApiClient.getConversation(9999, { throw AssertionError("404 expected") }, { error = it })
        await { error != null }
        val anchor = main.findViewById<View>(android.R.id.content)
        // MainActivity shows a server error, but never an insolvent/banned/unauthorized one
        Error.showErrorSnackbar(main, anchor, Error.SubscriptionExpiredError)
        Error.showErrorSnackbar(main, anchor, error)
        await { texts(main.window.decorView).contains("No such conversation") }
        assertFalse(texts(main.window.decorView).contains(Error.SubscriptionExpiredError.message))
        // A snackbar without an error message falls back to the generic text
        Error.showSnackbar(activity, activity.findViewById(android.R.id.content), null)
        await { texts(activity.window.decorView).contains("An error occurred, please try again") }
        Error.showToast(main, error)
        // The toast helper shows the same server message.
        assertEquals("No such conversation", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Walks the view tree depth first and collects the text of every TextView that is shown, with
     * parents before children.
     */
    private fun texts(v: View): List<String> =
        (if (v is TextView && v.isShown) listOf(v.text.toString()) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList())
}
