package io.norveno.app

import android.os.Looper
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

/** The stand-in server for one test, on a free 127.0.0.1 port, with the app pointed at it. */
class StubServerRule : ExternalResource() {
    lateinit var server: StubServer

    override fun before() {
        server = StubServer.start(null)
        System.setProperty("norveno.api.url", server.apiUrl())
    }

    override fun after() = server.stop()
}

/** Runs the main looper until [done] holds: server replies arrive on OkHttp's threads, then post to it. */
fun await(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
