/*
 * Covers the entry screens as a user meets them. Cases are email and password sign-in, its
 * validation and the switch to sign-up, Google sign-in, autologin links, an expired stored token,
 * the stored-account shortcut while the server is unreachable, and the web pages the form links
 * to. Entry holds the steps these tests and SessionRoutingTest share: start the splash and let its
 * timer run, submit the form, wait for and take the next started intent, plant a device account,
 * and answer the Google request. Each test asserts on what the app leaves behind: the started
 * intent, the Session singleton, the device accounts, and the recorded push and analytics calls.
 */
package io.norveno.app.activity

import android.accounts.AccountManager
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.SignInButton
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.onesignal.OneSignal
import io.norveno.app.R
import io.norveno.app.StubServerRule
import io.norveno.app.await
import io.norveno.app.models.NorvenoCustomAccount
import io.norveno.app.models.Session
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.StubServer
import java.net.ServerSocket
import java.time.Duration

/** The entry screens as a user meets them: SplashActivity started the way the launcher starts it. */
internal object Entry {
    /** Starts SplashActivity and lets the logo animation (about 1.1 s) and its routing run. */
    fun startSplash(intent: Intent? = null): SplashActivity =
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get().also {
            // Fifteen 100 ms steps advance 1.5 s of main-looper time, past the roughly 1.1 s logo
            // animation, so its routing has run by the time this returns.
            repeat(15) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        }

    /** A returning user with no stored account: onboarding done, so the sign-in form stays. */
    fun openForm(intent: Intent? = null): SplashActivity {
        // apply() updates the in-memory preferences at once, and those are what the splash reads
        // in the same process.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("PREF_ONBOARDING_SHOWN", true).apply()
        // Fails at once if the splash went anywhere other than the form.
        return startSplash(intent).also { assertTrue(it.findViewById<View>(R.id.activity_splash_loginform).isShown) }
    }

    /** A device account as an earlier sign-in leaves it (token, and the name and id the session stored). */
    fun storeAccount(server: StubServer, email: String, password: String, id: Long, name: String) {
        // The activity is never set up; it only serves as a Context.
        val host = Robolectric.buildActivity(Activity::class.java).get()
        // The token comes from a real login against the server, so the server will accept it.
        NorvenoCustomAccount.setAccount(host, email, server.login(email, password))
        NorvenoCustomAccount.setAccountData(host, email, id, name)
    }

    fun submit(splash: SplashActivity, email: String, password: String = "") {
        splash.findViewById<EditText>(R.id.activity_splash_email).setText(email)
        splash.findViewById<EditText>(R.id.activity_splash_password).setText(password)
        splash.findViewById<View>(R.id.activity_splash_sign_in_button).performClick()
    }

    /** The next activity SplashActivity (or [from]) started, once it has started one. */
    fun started(from: Activity): Intent {
        // Waits for the start to happen, then takes the intent off the queue so that the next call
        // sees the one after it.
        await { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity
    }

    /** The Google sign-in activity's answer for this user, handed back as Google's own would be. */
    fun answerGoogle(splash: SplashActivity, request: Intent, email: String, name: String) {
        // Builds the account JSON that GoogleSignInAccount parses. It carries an id token the stub
        // server issues for this email, and an expiry one hour (3600 s) from now, counted in
        // seconds.
        val json = JSONObject().put("id", "g-$email").put("tokenId", StubServer.googleIdToken(email)).put("email", email)
            .put("displayName", name).put("expirationTime", System.currentTimeMillis() / 1000 + 3600)
            .put("obfuscatedIdentifier", "obf-$email").put("grantedScopes", JSONArray().put("email"))
        // Delivers the result to the splash as the answer to the request it started for a result.
        shadowOf(splash).receiveResult(request, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zaa(json.toString())))
    }

    fun clickGoogle(splash: SplashActivity): Intent {
        // The click is sent to the SignInButton's first child rather than to the wrapper.
        splash.findViewById<SignInButton>(R.id.activity_splash_google_button).getChildAt(0).performClick()
        // Starting for a result also records an ordinary start. Taking it here keeps the Google
        // request from being returned later by Entry.started.
        shadowOf(splash).nextStartedActivity
        // The request intent comes from the for-result record, which answerGoogle needs in order
        // to match the reply.
        return shadowOf(splash).nextStartedActivityForResult.intent
    }

    fun texts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // isShown requires every parent to be visible, so text in hidden parts of the form is
            // left out. Buttons and edit fields count as TextViews.
            if (v is TextView && v.isShown) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        return out
    }

    /**
     * Lists the names of the accounts of the app's own type in AccountManager. This is how the
     * tests see whether sign-in stored or removed one.
     */
    fun deviceAccounts(activity: Activity) = AccountManager.get(activity).getAccountsByType("io.norveno.app.ACCOUNT").map { it.name }
}

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val stub = StubServerRule()

    @Test
    fun signInWithEmailAndPasswordOpensMainActivity() {
        // Paid, so the session also fetches inboxes and sends the install reward.
        stub.server.markPaid("acme0001")
        // The analytics instance and the push tags outlive a test, so earlier entries are cleared
        // before this sign-in.
        val analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).apply { events.clear() }
        OneSignal.tags.clear()
        val splash = Entry.openForm()
        Entry.submit(splash, "alice@acme.test", "alice-pass")
        assertEquals(MainActivity::class.java.name, Entry.started(splash).component!!.className)
        // the session is loaded, with the paid app's inboxes fetched and its install reward sent
        assertEquals("acme0001", Session.currentApp?.appId)
        assertTrue(Session.inboxes != null)
        // The reward goes out on its own request, so it is awaited.
        await { stub.server.rewards(1) == 1 }
        // the device account holds the token and what the session told of the user
        assertEquals(listOf("alice@acme.test"), Entry.deviceAccounts(splash))
        assertEquals("Alice Martin", NorvenoCustomAccount.getAccountName(splash))
        assertEquals(1L, NorvenoCustomAccount.getAccountId(splash))
        // The token held in memory matches the one restored from the device account.
        assertEquals(NorvenoCustomAccount.getToken(), NorvenoCustomAccount.restoreToken(splash))
        // push and analytics know the user
        assertEquals("1", OneSignal.externalUserId)
        assertEquals("1", OneSignal.tags["account_id"])
        // single fails unless exactly one login event was logged.
        val login = analytics.events.single { it.first == "login" }.second
        assertEquals("email" to true, login.getString("type") to login.getBoolean("success"))
        assertEquals("1", analytics.userId)
    }

    @Test
    fun badEmailsAreRefusedAndAWrongPasswordOffersSignUp() {
        val splash = Entry.openForm()
        val emailLayout = splash.findViewById<TextInputLayout>(R.id.activity_splash_email_til)
        // Each case pairs an email with the error the layout must show for it.
        for ((email, error) in listOf("" to R.string.this_field_is_required, "alice@acme" to R.string.this_email_address_is_invalid)) {
            Entry.submit(splash, email, "alice-pass")
            assertEquals(splash.getString(error), emailLayout.error)
            // no call went out: the form stays and no progress shows
            assertTrue(splash.findViewById<View>(R.id.activity_splash_loginform).isShown)
            assertFalse(splash.findViewById<View>(R.id.activity_splash_login_progress).isShown)
        }
        Entry.submit(splash, "alice@acme.test", "wrong-pass")
        // A wrong password needs the server's reply, so the message is awaited rather than checked
        // at once.
        await { "Wrong email or password" in Entry.texts(splash) }
        // The validation error from the earlier round is cleared.
        assertNull(emailLayout.error)
        // the form turns to sign-up, with the same email
        assertEquals(View.GONE, splash.findViewById<View>(R.id.activity_splash_password_til).visibility)
        assertEquals(splash.getString(R.string.proceed), splash.findViewById<Button>(R.id.activity_splash_sign_in_button).text.toString())
        // A failed sign-in stores no account and starts no activity.
        assertTrue(Entry.deviceAccounts(splash).isEmpty())
        assertNull(shadowOf(splash).peekNextStartedActivity())
    }

    @Test
    fun googleSignInOpensMainActivity() {
        val splash = Entry.openForm()
        val request = Entry.clickGoogle(splash)
        Entry.answerGoogle(splash, request, "bruno@acme.test", "Bruno Costa")
        assertEquals(MainActivity::class.java.name, Entry.started(splash).component!!.className)
        assertEquals(listOf("bruno@acme.test"), Entry.deviceAccounts(splash))
        // The signed-in account is the one whose email the Google answer carried, id 2 on the
        // server.
        assertEquals(2L, Session.currentAccountId)
    }

    @Test
    fun autologinLinkSwitchesToTheLinkedAccount() {
        // The account already on the device is a different one from the account the link names.
        Entry.storeAccount(stub.server, "chloe@norveno.test", "chloe-pass", 3, "Chloe Admin")
        // The link's final path segment, 1, is the account the session switches to, as
        // currentAccountId shows.
        val splash = Entry.startSplash(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.norveno.io/autologin-goto/1")))
        assertEquals(MainActivity::class.java.name, Entry.started(splash).component!!.className)
        assertEquals(1L, Session.currentAccountId)
        // The device now holds the linked account in place of the stored one.
        assertEquals(listOf("alice@acme.test"), Entry.deviceAccounts(splash))
        assertEquals("Alice Martin", NorvenoCustomAccount.getAccountName(splash))
    }

    @Test
    fun autologinNeedsAStoredAccountAndAnAdmin() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.norveno.io/autologin-goto/2"))
        // with no account on the device the link is dropped: the sign-in form shows
        val first = Entry.openForm(link)
        assertNull(shadowOf(first).peekNextStartedActivity())
        // a non-admin may not log in as another account: the stored account's own session loads
        Entry.storeAccount(stub.server, "alice@acme.test", "alice-pass", 1, "Alice Martin")
        // The link names account 2, but the session stays on account 1, the stored one.
        val splash = Entry.startSplash(link)
        assertEquals(MainActivity::class.java.name, Entry.started(splash).component!!.className)
        assertEquals(1L, Session.currentAccountId)
        assertEquals(listOf("alice@acme.test"), Entry.deviceAccounts(splash))
    }

    @Test
    fun anExpiredTokenSendsBackToTheForm() {
        // Stores a token the server will not accept, so loading its session fails.
        NorvenoCustomAccount.setAccount(Robolectric.buildActivity(Activity::class.java).get(), "alice@acme.test", "expired-token")
        val splash = Entry.startSplash()
        await { "Your session has expired, please sign in again" in Entry.texts(splash) }
        // The rejected account is removed from the device, and the form shows without the
        // shortcut.
        assertTrue(Entry.deviceAccounts(splash).isEmpty())
        assertTrue(splash.findViewById<View>(R.id.activity_splash_loginform).isShown)
        assertFalse(splash.findViewById<View>(R.id.activity_splash_account_shortcut).isShown)
        assertNull(Session.current)
    }

    /** The stored account's session cannot load while the server is out of reach: the form offers the account. */
    private fun offlineSplashWithStoredAccount(): SplashActivity {
        Entry.storeAccount(stub.server, "alice@acme.test", "alice-pass", 1, "Alice Martin")
        // ServerSocket(0) takes a free port and closes it at once. Nothing listens there, so every
        // request from the splash fails to connect.
        System.setProperty("norveno.api.url", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/v1/")
        val splash = Entry.startSplash()
        await { splash.findViewById<View>(R.id.activity_splash_account_shortcut).isShown }
        assertEquals("Continue as Alice Martin", splash.findViewById<TextView>(R.id.activity_splash_account_shortcut_label).text.toString())
        // Set back only after the shortcut shows, so the test's next steps reach the running
        // server.
        System.setProperty("norveno.api.url", stub.server.apiUrl())
        return splash
    }

    @Test
    fun continueAsTheStoredAccount() {
        val splash = offlineSplashWithStoredAccount()
        // Now that the server is reachable, the shortcut loads the stored account's session.
        splash.findViewById<View>(R.id.activity_splash_account_shortcut).performClick()
        assertEquals(MainActivity::class.java.name, Entry.started(splash).component!!.className)
        assertEquals(1L, Session.currentAccountId)
    }

    @Test
    fun forgetTheStoredAccount() {
        val splash = offlineSplashWithStoredAccount()
        val shortcut = splash.findViewById<View>(R.id.activity_splash_account_shortcut)
        // A long click asks for confirmation to forget the account, in a dialog titled with its
        // name.
        shortcut.performLongClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Alice Martin", shadowOf(dialog).title.toString())
        // Confirming removes the device account and its token, and the shortcut hides.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { !shortcut.isShown }
        assertTrue(Entry.deviceAccounts(splash).isEmpty())
        assertNull(NorvenoCustomAccount.getToken(splash))
    }

    @Test
    fun lostPasswordTermsAndPrivacyOpenWebPages() {
        val splash = Entry.openForm()
        splash.findViewById<View>(R.id.activity_splash_forgot_password_button).performClick()
        val lostPassword = Entry.started(splash)
        assertEquals(WebViewActivity::class.java.name, lostPassword.component!!.className)
        val web = Robolectric.buildActivity(WebViewActivity::class.java, lostPassword).setup().get()
        // The web screen takes its title from the string the lost-password button chose.
        assertEquals(splash.getString(R.string.webtitle_lost_password), web.supportActionBar?.title?.toString())
        // The menu item hands the page's URL to a VIEW intent for an outside browser.
        assertTrue(shadowOf(web).clickMenuItem(R.id.menu__open_in_browser))
        val browser = shadowOf(web).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse(splash.getString(R.string.url_lost_password)), browser.action to browser.data)
        // the sign-up form's terms text links the terms and the privacy policy
        splash.findViewById<View>(R.id.activity_splash_switch_mode_button).performClick()
        val toc = splash.findViewById<TextView>(R.id.activity_splash_toc_privacy)
        // Spans are sorted by where they start in the text, so the list follows reading order:
        // terms first, then privacy.
        val spans = (toc.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).sortedBy { s -> it.getSpanStart(s) } }
        val urls = spans.map { span ->
            span.onClick(toc)
            // Each span starts a web page. Entry.started takes that intent off the queue before
            // the next span is clicked.
            Entry.started(splash).getStringExtra("EXTRA_TARGET_URL")
        }
        assertEquals(listOf(splash.getString(R.string.url_toc), splash.getString(R.string.url_pp)), urls)
    }

    @Test
    fun switchBetweenSignInAndSignUp() {
        val splash = Entry.openForm()
        val button = splash.findViewById<Button>(R.id.activity_splash_sign_in_button)
        val password = splash.findViewById<View>(R.id.activity_splash_password_til)
        splash.findViewById<View>(R.id.activity_splash_switch_mode_button).performClick()
        assertEquals(splash.getString(R.string.proceed), button.text.toString())
        assertFalse(password.isShown)
        // Sign-up hides the password field, relabels the button and shows its own title.
        assertTrue(splash.findViewById<View>(R.id.activity_splash_submission_title).isShown)
        // back in sign-up returns to sign-in, and only then leaves
        splash.onBackPressed()
        assertEquals(splash.getString(R.string.sign_in), button.text.toString())
        assertTrue(password.isShown)
        // The first back only returns to sign-in, and the activity stays open.
        assertFalse(splash.isFinishing)
        splash.onBackPressed()
        assertTrue(splash.isFinishing)
    }
}
