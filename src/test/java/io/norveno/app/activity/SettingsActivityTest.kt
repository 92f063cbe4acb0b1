/*
 * Checks that SettingsActivity's notification switches load from the server's per-app settings and
 * that changes reach the server when the screen is left. The sound switch stays on the device. The
 * server state is set first through server.call with a login token, and the settings screen is
 * then opened from MainActivity's drawer.
 */
package io.norveno.app.activity

import android.preference.PreferenceManager
import androidx.preference.TwoStatePreference
import com.google.android.material.navigation.NavigationView
import io.norveno.app.R
import io.norveno.app.StubServerRule
import io.norveno.app.await
import io.norveno.app.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule val stub = StubServerRule()
    private val server get() = stub.server

    /**
     * Push for me, teams and unassigned, then email in the same order. The expected lists below
     * follow this order.
     */
    private val keys = listOf("prefs__background__notifications__2you", "prefs__background__notifications__2teams",
        "prefs__background__notifications__2unassigned", "prefs__email__notifications__2you",
        "prefs__email__notifications__2teams", "prefs__email__notifications__2unassigned")

    @Test
    fun switchesLoadFromServerAndChangesAreSavedOnLeaving() {
        // on the server, Alice gets email only for her own conversations
        server.markPaid("acme0001")
        // Turns off team and unassigned email for this account on the server before the app loads
        // its settings.
        server.call("accounts/notifications", server.login("alice@acme.test", "alice-pass"),
            """{"app_id":"acme0001","notifications_email_team":0,"notifications_email_unassigned":0}""")
        val main = signIn(server, "alice@acme.test", "alice-pass", "acme0001")
        main.findViewById<NavigationView>(R.id.activity_main_nav_view).menu.performIdentifierAction(R.id.nav_item_settings, 0)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.fragment_prefs) as SettingsActivity.SettingsFragment
        fun switch(key: String) = fragment.findPreference<TwoStatePreference>(key)!!
        // All three push switches are on, and of the email switches only the first, matching what
        // was just stored on the server.
        await { keys.map { switch(it).isChecked } == listOf(true, true, true, true, false, false) }

        // the sound is kept on the device and sends nothing; the push-to-teams switch is saved on back
        switch("prefs__sounds_enabled").performClick()
        assertFalse(SettingsActivity.isSoundEnabled(settings))
        switch("prefs__background__notifications__2teams").performClick()
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home)) // the toolbar's up arrow leaves as back does
        // The save happens off the main thread, so the test waits until the server shows push_team
        // at 0.
        await { server.settings(1, "acme0001")["notifications_push_team"].asInt == 0 }
        val saved = server.settings(1, "acme0001")
        // Only push_team changed; the email values are still the ones stored at the start.
        assertEquals(listOf(1, 0, 1, 1, 0, 0), listOf("push_me", "push_team", "push_unassigned", "email_me", "email_team", "email_unassigned")
            .map { saved["notifications_$it"].asInt })
        // The server-backed switch leaves no value in the default shared preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).contains("prefs__background__notifications__2teams"))
    }
}
