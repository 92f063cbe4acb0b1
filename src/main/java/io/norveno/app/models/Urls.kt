/*
 * Holds web page URLs sent by the server, falling back to built-in defaults when they are missing.
 */
package io.norveno.app.models

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class Urls {
    @Expose
    @SerializedName("no_apps")
    var noApps : String? = null
        private set

    /**
     * Puts app_id into the template's %s, using the default template when none was received.
     */
    fun getInsolvent(app_id : String) : String
        = String.format(this._insolvent ?: DEFAULT__INSOLVENT, app_id)

    companion object {
        // Public, since noApps itself has no fallback here.
        const val DEFAULT__NO_APPS : String = "https://app.helpdesk.example/registration/newapp/"
        private const val DEFAULT__INSOLVENT : String = "https://app.helpdesk.example/apps/%s/settings/billing/payments"
    }

    @Expose
    @SerializedName("insolvent")
    private var _insolvent: String? = null
}
