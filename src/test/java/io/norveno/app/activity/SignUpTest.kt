/*
 * Drives the sign-up path end to end under Robolectric against the server held by the rule:
 * SplashActivity is brought to the point where it starts RegisterActivity for a result, the form
 * is built from that intent, filled and submitted, and its result is fed back so SplashActivity
 * opens MainActivity. The helper register does the shared form work, while each test supplies its
 * own field checks through the fill lambda. Both tests then check the session, the device accounts
 * and the server's records after the round trip.
 */
package io.norveno.app.activity

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import io.norveno.app.R
import io.norveno.app.StubServerRule
import io.norveno.app.await
import io.norveno.app.models.Session
import io.norveno.app.utils.LoginType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    @get:Rule val stub = StubServerRule()

    /**
     * Takes the RegisterActivity that SplashActivity started, fills the company and site and what [fill]
     * adds, registers, and hands its result back to SplashActivity.
     */
    private fun register(splash: SplashActivity, fill: (RegisterActivity) -> Unit) {
        await { shadowOf(splash).peekNextStartedActivity() != null }
        // In Robolectric a start for result lands in both queues; popping the plain one here
        // leaves it free for the MainActivity start read later through Entry.started.
        shadowOf(splash).nextStartedActivity
        val request = shadowOf(splash).nextStartedActivityForResult
        assertEquals(RegisterActivity::class.java.name, request.intent.component!!.className)
        // The form is built from the very intent SplashActivity sent, so extras such as
        // EXTRA_EMAIL and EXTRA_LOGIN_TYPE reach it.
        val form = Robolectric.buildActivity(RegisterActivity::class.java, request.intent).setup().get()
        form.findViewById<EditText>(R.id.activity_submission_companyname).setText("Newco")
        form.findViewById<EditText>(R.id.activity_submission_siteurl).setText("https://newco.test")
        form.findViewById<CheckBox>(R.id.activity_submission_newsletter).isChecked = true
        fill(form)
        // The first click submits the form; the same button then serves as the final continue once
        // the title has switched to the after_register text.
        form.findViewById<View>(R.id.activity_submission_continue_button).performClick()
        await { form.findViewById<TextView>(R.id.activity_submission_title).text.toString() == form.getString(R.string.after_register) }
        form.findViewById<View>(R.id.activity_submission_continue_button).performClick()
        assertTrue(form.isFinishing)
        // Hands the form's result code and intent to SplashActivity the way a finished activity
        // would, which is what lets it go on to MainActivity.
        shadowOf(splash).receiveResult(request.intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
    }

    @Test
    fun signUpWithEmailRegistersAndLoadsTheSession() {
        val splash = Entry.openForm()
        // Switching mode before submitting the email is what makes SplashActivity open the
        // registration form for an address it does not know.
        splash.findViewById<View>(R.id.activity_splash_switch_mode_button).performClick()
        Entry.submit(splash, "nina@newco.test")
        register(splash) { form ->
            assertEquals("nina@newco.test", form.intent.getStringExtra("EXTRA_EMAIL"))
            form.findViewById<EditText>(R.id.activity_submission_name).setText("Nina Neu")
            // a password under 8 characters is refused before any call
            form.findViewById<EditText>(R.id.activity_submission_password).setText("1234567")
            form.findViewById<View>(R.id.activity_submission_continue_button).performClick()
            // The refusal shows up as the TextInputLayout's error, and the form stays on screen,
            // so the submit did not advance.
            assertEquals(form.getString(R.string.this_passwrod_is_too_short),
                form.findViewById<TextInputLayout>(R.id.activity_submission_password_til).error)
            assertTrue(form.findViewById<View>(R.id.activity_submission_form).isShown)
            // Exactly 8 characters passes the length check, and it is the password the server is
            // asked to accept at the end.
            form.findViewById<EditText>(R.id.activity_submission_password).setText("12345678")
        }
        assertEquals(MainActivity::class.java.name, Entry.started(splash).component!!.className)
        assertEquals("Newco", Session.currentApp?.name)
        assertEquals("nina@newco.test", Session.currentAccount?.email)
        // Registration also leaves one account for the new email on the device.
        assertEquals(listOf("nina@newco.test"), Entry.deviceAccounts(splash))
        // Logging in with the chosen password succeeds only if the registration actually reached
        // the server.
        assertNotNull(stub.server.login("nina@newco.test", "12345678"))
    }

    @Test
    fun googleSignUpRegistersTheGoogleUser() {
        val splash = Entry.openForm()
        Entry.answerGoogle(splash, Entry.clickGoogle(splash), "gina@newco.test", "Gina Neu")
        // no account for this Google user: the sign-up form keeps the Google identity and asks only to proceed
        await { splash.findViewById<View>(R.id.activity_splash_submission_title).isShown }
        // Neither email nor password is asked for, since the Google answer already supplied the
        // identity.
        assertFalse(splash.findViewById<View>(R.id.activity_splash_email_til).isShown)
        assertFalse(splash.findViewById<View>(R.id.activity_splash_password_til).isShown)
        splash.findViewById<View>(R.id.activity_splash_sign_in_button).performClick()
        register(splash) { form ->
            assertEquals("gina@newco.test", form.intent.getStringExtra("EXTRA_EMAIL"))
            assertEquals(LoginType.GOOGLE, form.intent.getSerializableExtra("EXTRA_LOGIN_TYPE"))
            // The name comes prefilled from the Google answer, and no password field is offered
            // for a Google sign-up.
            assertEquals("Gina Neu", form.findViewById<EditText>(R.id.activity_submission_name).text.toString())
            assertFalse(form.findViewById<View>(R.id.activity_submission_password_til).isShown)
        }
        assertEquals(MainActivity::class.java.name, Entry.started(splash).component!!.className)
        assertEquals("gina@newco.test", Session.currentAccount?.email)
        // the server now knows the Google user
        assertNotNull(stub.server.call("security/google", null, "{\"id_token\":\"" + StubServer.googleIdToken("gina@newco.test") + "\"}"))
    }
}
