/*
 * Gson-mapped app record built on AppBaseInfos. It turns the integer flags from JSON into
 * booleans, where only 1 counts as true. It also reads an optional nested permission block and
 * websocket settings, and builds a company map through Sdk from the app's id and name.
 */
package io.norveno.app.models

import androidx.annotation.Keep
import app.core.Sdk
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.norveno.app.utils.ActivityUtils

@Keep
internal class App : AppBaseInfos() {
    fun toIntId() : Int = App.appId2mapId(this.appId)

    @Expose @SerializedName("banned") private var banned: Int = 0 // boolean 0 = false, 1 = true
    val isBanned: Boolean get() = this.banned == 1

    @Expose @SerializedName("insolvent") private var insolvent: Int = 0  // boolean 0 = false, 1 = true
    val isInsolvent: Boolean get() = this.insolvent == 1

    val isInsolventOrBanned : Boolean get() = this.isInsolvent || this.isBanned

    @Expose @SerializedName("permissions") private var permissions: AppPermission? = null
    /**
     * A missing permissions block means conversations are not granted.
     */
    val isGrantedPermissionConversations: Boolean get() = this.permissions != null && this.permissions!!.isGrantedConversations

    @Expose @SerializedName("websocket") var websocketParams: WebSocketParams? = null
        private set

    fun toNorvenoCompany() : HashMap<String, Any?>? {
        return ActivityUtils.withBoth(this.appId, this.name) { id, name ->
            Sdk.companyMap(emptyArray(), id, name)
        }
    }

    companion object {
        /**
         * Uses the String hash, and a null id gives 0, so different ids can map to the same Int.
         */
        fun appId2mapId(appId: String?) : Int = appId?.hashCode()?:0
    }

    @Keep private class AppPermission {
        @Expose @SerializedName("permission_app_settings") private var appSettings: Int = 0
        @Expose @SerializedName("permission_conversation") private var conversation: Int = 0

        /**
         * Only the exact value 1 grants access; 0 or any other number denies it.
         */
        internal val isGrantedConversations: Boolean
            get() = this.conversation == 1
    }
}
