/*
 * Runs the app headless from a command line. main uses the server URL it was given or starts a
 * server of its own, and records that URL in a system property. It then hands control to
 * JUnitCore, which runs LaunchApp under the Robolectric runner. LaunchApp starts the launcher
 * activity, advances the main looper past the start-up animation and prints the visible view tree.
 * main then prints any failures, stops any server it started and exits with the test's result.
 */
package io.norveno.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.norveno.app.activity.SplashActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import stubs.server.StubServer

/**
 * Starts the app from a command, as a device would: the manifest's launcher activity with NorvenoApp,
 * in Robolectric, against the stand-in server (the one at -Dnorveno.api.url, else one started here).
 *   mvn -q test-compile exec:java@start [-Dnorveno.api.url=http://127.0.0.1:PORT/v1/]
 * Robolectric only boots through its JUnit runner, so main() runs LaunchApp with JUnitCore.
 */
object Launch {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        // A server is started only when no URL was given; otherwise server stays null and the
        // calls on it below are skipped.
        val server = if (System.getProperty("norveno.api.url") == null) StubServer.start(null) else null
        server?.let { System.setProperty("norveno.api.url", it.apiUrl()) }
        // Blocks until LaunchApp has run, so the URL property must already be set by this point.
        val result = JUnitCore.runClasses(LaunchApp::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        server?.stop()
        // Robolectric's "SDK 35 Main Thread" is not a daemon: exec:java would wait for it forever.
        kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Not matched by surefire's default includes (*Test, Test*, *Tests, *TestCase). */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // the logo animation runs before the form shows
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)) }
        println("Server: " + System.getProperty("norveno.api.url"))
        dump(activity.window.decorView, 0)
    }

    /**
     * Prints the tree depth-first, indenting two spaces per level. A view that is not VISIBLE is
     * skipped together with all of its children.
     */
    private fun dump(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        // A view without an id prints no # part. An id whose entry name cannot be resolved prints
        // #? instead of throwing.
        val id = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("?") else ""
        // Only TextViews and their subclasses print text, in quotes, followed by their hint when
        // one is set.
        val text = (v as? TextView)?.let { " \"" + it.text + "\"" + (it.hint?.let { h -> " hint \"$h\"" } ?: "") } ?: ""
        println("  ".repeat(depth) + v.javaClass.simpleName + (if (id.isNotEmpty()) " #$id" else "") + text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }
}
