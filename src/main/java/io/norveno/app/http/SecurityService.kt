/*
 * Declares the Retrofit calls for sign-in, sign-up and submission, pairing each endpoint with a
 * small request class. Each request class sets its fields once through an internal constructor and
 * sends them under snake_case JSON keys. Credentials travel in one of three forms: email and
 * password, a token string, or a Google id token. RegisterRequest is the only nested body, and its
 * init block assembles an app object and an account object from flat constructor arguments.
 * Response classes are plain Gson targets whose nullable fields stay null when the reply omits
 * them.
 */
package io.norveno.app.http

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.norveno.app.http.response.Rx
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Every call posts a JSON body to a path under the base URL. login, autologin, loginGoogle and register all
 * share LoginResponse, and both submission calls share SubmissionResponse.
 */
@Keep
internal interface SecurityService {

    @POST("security/login")
    fun login(@Body request: LoginRequest): Call<Rx<LoginResponse>>

    @POST("security/autologin")
    fun autologin(@Body request: AutoLoginRequest): Call<Rx<LoginResponse>>

    @POST("security/google")
    fun loginGoogle(@Body request: LoginGoogleRequest): Call<Rx<LoginResponse>>

    @POST("security/submission")
    fun submission(@Body request: SubmissionRequest): Call<Rx<SubmissionResponse>>

    @POST("security/register")
    fun register(@Body request: RegisterRequest): Call<Rx<LoginResponse>>

    @POST("security/submission-with-google")
    fun submissionGoogle(@Body request: SubmissionGoogleRequest): Call<Rx<SubmissionResponse>>

    /**
     * Sends the email and password exactly as given; no trimming or validation happens here.
     */
    @Keep
    class LoginRequest internal constructor(email: String, password: String) {

        @Expose
        @SerializedName(value = "email")
        private val email: String = email

        @Expose
        @SerializedName(value = "password")
        private val password: String = password
    }

    @Keep
    class AutoLoginRequest internal constructor(token: String) {

        @Expose
        @SerializedName(value = "token")
        private val token: String = token
    }

    @Keep
    class LoginGoogleRequest internal constructor(idToken: String) {

        @Expose
        @SerializedName(value = "id_token")
        private val idToken: String = idToken
    }

    /**
     * apps and token are both nullable, so a reply missing either key leaves that field null.
     */
    @Keep
    class LoginResponse {

        @Expose
        @SerializedName(value = "apps")
        var apps: Array<String>? = null

        @Expose
        @SerializedName(value = "token")
        var token: String? = null
    }

    @Keep
    class SubmissionRequest internal constructor(email: String) {

        @Expose
        @SerializedName(value = "email")
        private val email: String = email
    }

    @Keep
    class SubmissionGoogleRequest internal constructor(idToken: String) {

        @Expose
        @SerializedName(value = "id_token")
        private val idToken: String = idToken
    }

    /**
     * Carries only the app id, which stays null if the reply has no app_id key.
     */
    @Keep
    class SubmissionResponse {

        @Expose
        @SerializedName(value = "app_id")
        var appId: String? = null
    }

    /**
     * Serialises as {"app": {...}, "account": {...}}. appId, appName and siteUrl go to app, and
     * accountName, accountEmail, accountPassword and marketing go to account.
     */
    @Keep
    class RegisterRequest internal constructor(appId: String,
                                  appName: String,
                                  siteUrl: String,
                                  accountName: String,
                                  accountEmail: String,
                                  accountPassword: String,
                                  marketing: Boolean) {
        @Expose
        @SerializedName(value = "app")
        private val app: App

        @Expose
        @SerializedName(value = "account")
        private val account: Account

        /**
         * App and Account are inner classes, so they are created through this instance; note that
         * siteUrl is sent under the key installed_domain.
         */
        init {
            this.app = App(appId, appName, siteUrl)
            this.account = Account(accountName, accountEmail, accountPassword, marketing)
        }

        @Keep
        inner class App internal constructor(appId: String, name: String, installedDomain: String) {

            @Expose
            @SerializedName(value = "app_id")
            private val appId: String = appId

            @Expose
            @SerializedName(value = "name")
            private val name: String = name

            @Expose
            @SerializedName(value = "installed_domain")
            private val installedDomain: String = installedDomain

            /**
             * The widget settings and welcome message below are constants rather than constructor
             * arguments, so every registration sends the same values for them.
             */
            @Expose
            @SerializedName(value = "widget_color")
            private val widgetColor: String = "#2fb6fa"

            @Expose
            @SerializedName(value = "widget_position")
            private val widgetPosition: String = "0"

            @Expose
            @SerializedName(value = "welcome_message_visitors")
            private val welcomeMessageVisitors: String = ""

            @Expose
            @SerializedName(value = "extra")
            private val extra: Extra = Extra()

            /**
             * Every key in this nested extra object is sent with the fixed string "-1", and none
             * can be set by the caller.
             */
            @Keep
            inner class Extra {
                @Expose
                @SerializedName(value = "reason")
                private val reason: String = "-1"

                @Expose
                @SerializedName(value = "companySize")
                private val companySize: String = "-1"

                @Expose
                @SerializedName(value = "companyRole")
                private val companyRole: String = "-1"

                @Expose
                @SerializedName(value = "competitor")
                private val competitor: String = "-1"
            }
        }

        /**
         * marketing is the only account flag taken from the caller; avatar is always false and
         * phone always empty.
         */
        @Keep
        inner class Account internal constructor(name: String, email: String, password: String, marketing: Boolean) {
            @Expose
            @SerializedName(value = "avatar")
            private var avatar: Boolean = false

            @Expose
            @SerializedName(value = "name")
            private val name: String = name

            @Expose
            @SerializedName(value = "email")
            private val email: String = email

            @Expose
            @SerializedName(value = "password")
            private val password: String = password

            @Expose
            @SerializedName(value = "marketing")
            private val marketing: Boolean = marketing

            @Expose
            @SerializedName(value = "phone")
            private val phone: String = ""
        }
    }
}
