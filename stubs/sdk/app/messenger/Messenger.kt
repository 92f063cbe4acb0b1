// Stand-in for the vendor's support-chat SDK (the app reaches it as app.messenger.Messenger,
// app.resources2.ChatSdk, app.chat.ChatSdk, app.resources2.SupportChat and app.core.Sdk, all this
// one object). It keeps the user and company it is given, clears them on logout, and opens
// nothing on its own: open() records the activity the app asked it to open the chat from.
package app.messenger

import android.app.Activity
import android.app.Application
import java.lang.ref.WeakReference

object Messenger {
    class User(val email: String, val userId: String?, val name: String?, val attributes: HashMap<String, Any?>?)

    var appId: String? = null
        private set
    var widgetColor: Int = 0
        private set
    var loggingEnabled = false
        private set
    var mainActivity: Class<out Activity>? = null
        private set
    var user: User? = null
        private set
    var company: HashMap<String, Any?>? = null
        private set
    private var openedFromRef: WeakReference<Activity>? = null
    /** The activity the chat was last asked to open from. */
    val openedFrom: Activity? get() = openedFromRef?.get()

    fun initialize(application: Application, appId: String, widgetColor: Int) {
        this.appId = appId
        this.widgetColor = widgetColor
    }

    fun setLoggingEnabled(enabled: Boolean) { loggingEnabled = enabled }

    fun setMainActivity(activityClass: Class<out Activity>) { mainActivity = activityClass }

    fun registerUser(email: String, userId: String?, name: String?, attributes: HashMap<String, Any?>?, company: HashMap<String, Any?>?) {
        user = User(email, userId, name, attributes)
        this.company = company
    }

    fun setCompany(company: HashMap<String, Any?>) { this.company = company }

    fun logout() {
        user = null
        company = null
    }

    fun open(activity: Activity) { openedFromRef = WeakReference(activity) }

    /** A company as the SDK takes it: its attributes plus company_id and name. */
    fun companyMap(attributes: Array<Pair<String, Any?>>, companyId: String, name: String): HashMap<String, Any?> =
        hashMapOf(*attributes, "company_id" to companyId, "name" to name)
}
