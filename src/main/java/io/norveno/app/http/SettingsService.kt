/*
 * Declares the Retrofit calls for reading and updating an account's notification settings for one
 * app, identified by the app id of an App model. Settings travel as six integer flags, with email
 * and push each split into me, team and unassigned. SettingsUpdateRequest turns caller booleans
 * into 1 or 0. SettingsGetResponse turns the reply's integers back into booleans through its
 * is...Enabled() methods, so callers do not handle the raw numbers.
 */
package io.norveno.app.http

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.norveno.app.http.response.Rx
import io.norveno.app.models.App
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Both calls post to paths under the base URL. updateNotifications declares Rx<Any>, so its payload is not
 * read into a typed model.
 */
internal interface SettingsService {

    @POST("accounts/settings")
    fun getSettings(@Body request: SettingsGetRequest): Call<Rx<SettingsGetResponse>>

    @POST("accounts/notifications")
    fun updateNotifications(@Body request: SettingsUpdateRequest): Call<Rx<Any>>

    @Keep
    class SettingsGetRequest internal constructor(currentApp: App) {

        // currentApp.appId is nullable, and with Gson's default of skipping nulls, a null id
        // leaves app_id out of the body instead of sending null.
        @Expose
        @SerializedName(value = "app_id")
        private val appId: String? = currentApp.appId
    }

    @Keep
    class SettingsGetResponse {

        /**
         * Kept private so the numeric flags are read only through the boolean accessors below.
         */
        @SerializedName(value = "account_config")
        @Expose
        private var accountConfig: AccountConfig? = null

        /**
         * Elvis binds tighter than ==, so this reads (value ?: 0) == 1. A missing account_config
         * gives 0 and false, a value of 1 gives true, and any other number, say 2, gives false.
         */
        fun isEmail2MeEnabled(): Boolean {
            return this.accountConfig?.notificationsEmailMe ?: 0 == 1
        }

        fun isEmail2TeamsEnabled(): Boolean {
            return this.accountConfig?.notificationsEmailTeam ?: 0 == 1
        }

        fun isEmail2UnassignedEnabled(): Boolean {
            return this.accountConfig?.notificationsEmailUnassigned ?: 0 == 1
        }

        fun isPush2MeEnabled(): Boolean {
            return this.accountConfig?.notificationsPushMe ?: 0 == 1
        }

        fun isPush2TeamsEnabled(): Boolean {
            return this.accountConfig?.notificationsPushTeam ?: 0 == 1
        }

        fun isPush2UnassignedEnabled(): Boolean {
            return this.accountConfig?.notificationsPushUnassigned ?: 0 == 1
        }

        /**
         * Each flag defaults to 0, so a key absent from account_config reads as disabled.
         */
        @Keep
        private class AccountConfig {

            @SerializedName(value = "notifications_email_me")
            @Expose
            internal var notificationsEmailMe: Int = 0

            @SerializedName(value = "notifications_email_team")
            @Expose
            internal var notificationsEmailTeam: Int = 0

            @SerializedName(value = "notifications_email_unassigned")
            @Expose
            internal var notificationsEmailUnassigned: Int = 0

            @SerializedName(value = "notifications_push_me")
            @Expose
            internal var notificationsPushMe: Int = 0

            @SerializedName(value = "notifications_push_team")
            @Expose
            internal var notificationsPushTeam: Int = 0

            @SerializedName(value = "notifications_push_unassigned")
            @Expose
            internal var notificationsPushUnassigned: Int = 0

        }
    }

    /**
     * All six flags are required constructor arguments, so an update sends the full set rather
     * than only the changed ones.
     */
    @Keep
    class SettingsUpdateRequest internal constructor(currentApp: App,
                                     notificationsPushMe: Boolean,
                                     notificationsPushTeam: Boolean,
                                     notificationsPushUnassigned: Boolean,
                                     notificationsEmailMe: Boolean,
                                     notificationsEmailTeam: Boolean,
                                     notificationsEmailUnassigned: Boolean) {

        @Expose
        @SerializedName(value = "app_id")
        private val appId: String? = currentApp.appId

        /**
         * true is sent as 1 and false as 0, the same encoding that SettingsGetResponse's getters
         * treat as enabled and disabled.
         */
        @Expose
        @SerializedName(value = "notifications_push_me")
        private val notificationsPushMe: Int = if (notificationsPushMe){1} else {0}

        @Expose
        @SerializedName(value = "notifications_push_team")
        private val notificationsPushTeam: Int = if (notificationsPushTeam){1} else {0}

        @Expose
        @SerializedName(value = "notifications_push_unassigned")
        private val notificationsPushUnassigned: Int = if (notificationsPushUnassigned){1} else {0}

        @Expose
        @SerializedName(value = "notifications_email_me")
        private val notificationsEmailMe: Int = if (notificationsEmailMe){1} else {0}

        @Expose
        @SerializedName(value = "notifications_email_team")
        private val notificationsEmailTeam: Int = if (notificationsEmailTeam){1} else {0}

        @Expose
        @SerializedName(value = "notifications_email_unassigned")
        private val notificationsEmailUnassigned: Int = if (notificationsEmailUnassigned){1} else {0}
    }
}
