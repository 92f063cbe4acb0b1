package io.norveno.app.activity

import android.widget.EditText
import io.norveno.app.R
import io.norveno.app.StubServerRule
import io.norveno.app.await
import io.norveno.app.models.NorvenoCustomAccount
import io.norveno.app.models.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val stub = StubServerRule()

    @Test
    fun signInWithEmailAndPasswordOpensMainActivity() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        await { splash.findViewById<android.view.View>(R.id.activity_splash_sign_in_button).isShown }
        splash.findViewById<EditText>(R.id.activity_splash_email).setText("alice@acme.test")
        splash.findViewById<EditText>(R.id.activity_splash_password).setText("alice-pass")
        splash.findViewById<android.view.View>(R.id.activity_splash_sign_in_button).performClick()
        await { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertNotNull(NorvenoCustomAccount.getToken(splash))
    }
}
