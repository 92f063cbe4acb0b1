/*
 * Checks that the main screen shows a dedicated fragment when the app is unpaid, banned, or when
 * the agent lacks the conversation permission. restartWithAcme rewrites one app entry in the
 * server's JSON data and restarts the server on that data. The app finds the server through a
 * system property, which is set again after each restart. Each screen counts as shown once the
 * fragment with its tag has a created view.
 */
package app.errors

import android.content.Intent
import android.view.View
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.norveno.app.R
import io.norveno.app.StubServerRule
import io.norveno.app.activity.MainActivity
import io.norveno.app.await
import io.norveno.app.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class ErrorScreensTest {
    @get:Rule val stub = StubServerRule()
    /**
     * Holds the rewritten data file, which is deleted after each test.
     */
    @get:Rule val tmp = TemporaryFolder()

    /** Restarts the stand-in server on the default data with acme0001 changed by [change]. */
    private fun restartWithAcme(change: (JsonObject) -> Unit) {
        // Reads the bundled data from the classpath and falls back to the file in the source tree
        // when that resource is absent.
        val json = StubServer::class.java.getResourceAsStream("norveno-data.json")?.reader()?.readText()
            ?: java.io.File("stubs/server/stubs/server/norveno-data.json").readText()
        val data = JsonParser.parseString(json).asJsonObject
        // first throws if no app has that id, so change always runs on exactly one entry.
        data.getAsJsonArray("apps").map { it.asJsonObject }.first { it["app_id"].asString == "acme0001" }.let(change)
        val file = tmp.newFile().apply { writeText(data.toString()) }
        // The old server stops before the new one starts, and the new one replaces the rule's
        // server, so later calls and teardown use it.
        stub.server.stop()
        stub.server = StubServer.start(file.path)
        System.setProperty("norveno.api.url", stub.server.apiUrl())
    }

    private fun MainActivity.shown(tag: String) = supportFragmentManager.findFragmentByTag(tag)?.view != null

    @Test
    fun unpaidAppShowsInsolventScreenWithPayLink() {
        // Called without the app argument that the other tests pass, the app is treated as unpaid.
        val main = signIn(stub.server, "alice@acme.test", "alice-pass")
        await { main.shown("InsolventAppFragment") }
        main.supportFragmentManager.findFragmentByTag("InsolventAppFragment")!!.requireView().findViewById<View>(R.id.button).performClick()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The pay button starts a VIEW intent whose data is this app's billing payments page.
        assertEquals("https://app.norveno.io/apps/acme0001/settings/billing/payments", started.dataString)
    }

    @Test
    fun bannedAppAndMissingPermissionShowTheirScreens() {
        restartWithAcme { it.addProperty("banned", 1) }
        var main = signIn(stub.server, "alice@acme.test", "alice-pass", "acme0001")
        await { main.shown("BannedAppFragment") }
        // A banned app shows only the banned screen, not the insolvent one as well.
        assertNull(main.supportFragmentManager.findFragmentByTag("InsolventAppFragment"))

        // The second restart removes the conversation permission; signing in again as another
        // agent then shows the unauthorized screen instead.
        restartWithAcme { it.addProperty("permission_conversation", 0) }
        main = signIn(stub.server, "bruno@acme.test", "bruno-pass", "acme0001")
        await { main.shown("UnauthorizedUserFragment") }
        assertNull(main.supportFragmentManager.findFragmentByTag("BannedAppFragment"))
    }
}
