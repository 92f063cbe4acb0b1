/*
 * Shared fixtures for the Robolectric tests. StubServerRule gives each test its own server and
 * resets the app-wide state a test leaves behind. await pumps the main looper until a condition
 * holds. signInController drives the splash form through to MainActivity. The server URL reaches
 * the app only through a system property, so the rule's before() must run before any activity
 * starts, and a test that switches servers must set the property again.
 */
package io.norveno.app

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import io.norveno.app.activity.MainActivity
import io.norveno.app.activity.SplashActivity
import io.norveno.app.models.Session
import io.norveno.app.models.Ws
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** The stand-in server for one test, on a free 127.0.0.1 port, with the app pointed at it. */
class StubServerRule : ExternalResource() {
    /**
     * Assigned in before(). A test may replace it with a new server, and after() stops whichever
     * one it holds at that point.
     */
    lateinit var server: StubServer

    override fun before() {
        server = StubServer.start(null)
        // the notification sound (MediaPlayer.create) plays any raw resource under Robolectric
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo() }
        // Set after start(), because the URL carries the port the server has just bound.
        System.setProperty("norveno.api.url", server.apiUrl())
    }

    /** Robolectric keeps the app's singletons from one test to the next: drop the session and its socket. */
    override fun after() {
        Ws.disconnect()
        Session.clear(org.robolectric.RuntimeEnvironment.getApplication())
        // and the listeners of the screens a test left open, which would claim the next test's events
        listOf(app.chat.MessageListeners, app.chat.TypingRegistry, app.chat.SeenListeners, app.chat.UserAttributeListeners,
            app.chat.LongListeners, app.chat.InboxRefreshListeners, app.chat.LongBoolListeners).forEach { synchronized(it) { it.clear() } }
        // and the token kept in memory, else the next test's SplashActivity loads a session of its own
        io.norveno.app.models.NorvenoCustomAccount::class.java.getDeclaredField("token").apply { isAccessible = true }.set(null, null)
        server.stop()
    }
}

/** Runs the main looper until [done] holds: server replies arrive on OkHttp's threads, then post to it. */
fun await(timeoutMs: Long = 10_000, done: () -> Boolean) {
    // Each round idles the looper, checks done, then sleeps 20 ms so OkHttp's threads can deliver
    // their replies. A condition that already holds returns after one idle with no sleep. With the
    // default 10 s budget there are at most about 500 rounds before check throws
    // IllegalStateException.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * Signs in through SplashActivity's form (after marking [paidApp] paid, when given) and returns the
 * MainActivity that SplashActivity started, built by Robolectric from the started intent.
 */
internal fun signIn(server: StubServer, email: String, password: String, paidApp: String? = null, splashIntent: Intent? = null): MainActivity =
        signInController(server, email, password, paidApp, splashIntent).get()

/** [signIn], returning MainActivity's controller (e.g. to stop it, sending the app to the background). */
internal fun signInController(server: StubServer, email: String, password: String, paidApp: String? = null, splashIntent: Intent? = null): ActivityController<MainActivity> {
    // Marked before the splash starts, so the session it loads already sees the app as paid.
    paidApp?.let { server.markPaid(it) }
    // A returning user: onboarding already seen, so the splash routes to the form.
    android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
        .edit().putBoolean("PREF_ONBOARDING_SHOWN", true).commit()
    val splash = Robolectric.buildActivity(SplashActivity::class.java, splashIntent).setup().get()
    // The logo animation routes about 1.1 s after start (a stored token would load a session then).
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500))
    await { splash.findViewById<View>(R.id.activity_splash_sign_in_button).isShown }
    splash.findViewById<EditText>(R.id.activity_splash_email).setText(email)
    splash.findViewById<EditText>(R.id.activity_splash_password).setText(password)
    splash.findViewById<View>(R.id.activity_splash_sign_in_button).performClick()
    await { shadowOf(splash).peekNextStartedActivity() != null }
    // nextStartedActivity takes the intent off the splash's queue. setup() then creates, starts
    // and resumes MainActivity from that intent, and the controller is returned so callers can
    // drive its later lifecycle.
    return Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
}
