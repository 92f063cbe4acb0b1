/*
 * Minimal app identity: an id and a name. Equality follows the id alone. The companion and
 * storeCachedApp keep the last app in the default SharedPreferences under two keys. storeCachedApp
 * writes both keys, restoreCachedApp rebuilds an instance from them, and clearCachedApp removes
 * both.
 */
package io.norveno.app.models

import android.content.Context
import androidx.annotation.Keep
import androidx.preference.PreferenceManager
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import io.norveno.app.utils.ActivityUtils

@Keep
internal open class AppBaseInfos(
        @Expose @SerializedName("app_id") var appId: String? = null,
        @Expose @SerializedName("name") var name: String? = null
) {
    override fun toString(): String = "AppBaseInfos(appId=$appId, name=$name)"

    /**
     * The name is ignored, so an App and an AppBaseInfos with the same appId are equal.
     */
    override fun equals(other: Any?): Boolean = other is AppBaseInfos && this.appId == other.appId

    override fun hashCode(): Int = this.appId?.hashCode()?:0 // Following contract with equals

    /**
     * apply() commits in the background, so a restore right after may run before the write lands
     * on disk.
     */
    fun storeCachedApp(context: Context) {
        ActivityUtils.withBoth(this.appId, this.name) { id, name ->
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("LAST_APP_ID", id)
                    .putString("LAST_APP_NAME", name)
                    .apply()
        }
    }

    companion object {
        fun restoreCachedApp(context: Context) : AppBaseInfos? {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            // Reads the same two keys that storeCachedApp writes, with null as the default when a
            // key is absent.
            return ActivityUtils.withBoth(pref.getString("LAST_APP_ID", null),
                    pref.getString("LAST_APP_NAME", null)) { id, name -> AppBaseInfos(id, name) }
        }

        fun clearCachedApp(context: Context) { PreferenceManager.getDefaultSharedPreferences(context).edit().remove("LAST_APP_ID").remove("LAST_APP_NAME").apply() }
    }
}
