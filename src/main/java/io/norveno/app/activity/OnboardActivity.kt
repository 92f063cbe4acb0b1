/*
 * Runs the first-launch onboarding, whose slides come from the Firebase Remote Config key
 * onboarding_params, a JSON array of objects fetched when the activity is created. Once the fetch
 * completes, the loading container is hidden, the pager shown and the parsed slides set as pages.
 * Finishing or skipping stores PREF_ONBOARDING_SHOWN and opens SplashActivity, while an error
 * while building pages opens SplashActivity without storing it.
 */
package io.norveno.app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import io.norveno.app.R.id as ViewIds
import app.resources2.ui.onboarding.OnboarderActivity
import app.resources2.ui.onboarding.OnboarderPage
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.norveno.app.R
import io.norveno.app.utils.readArray
import io.norveno.app.utils.toWeakReference
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONObject

internal class OnboardActivity : OnboarderActivity() {
    companion object OnboardingState {
        /**
         * Onboarding stays pending until onFinish writes the flag as true; an unwritten flag reads
         * as false.
         */
        fun isOnboardingPending(context: Context): Boolean = !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PREF_ONBOARDING_SHOWN", false)
    }

    override fun onFinish() {
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("PREF_ONBOARDING_SHOWN", true)
                .apply()
        // Finishing after the start removes onboarding from the back stack.
        this.startActivity(Intent(this, SplashActivity::class.java))
        this.finish()
    }

    /**
     * Skipping takes the same path as finishing, so it also marks onboarding as shown.
     */
    override fun skipOnboarding() = this.onFinish()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setActiveIndicatorColor(R.color.malibu)
        this.setInactiveIndicatorColor(R.color.malibu_light)
        this.setBackgroundColor(ContextCompat.getColor(this, R.color.white))

        FirebaseRemoteConfig.getInstance().let { firebaseRemoteConfig ->
            firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_default)

            firebaseRemoteConfig
                    .fetchAndActivate()
                    .addOnCompleteListener(ConfigFetchListener(this.toWeakReference()))
        }
    }

    // Views looked up once by id and kept for later calls
    private var viewCache: HashMap<Int, View>? = null
    /**
     * The map is created on the first call, and each id is looked up with findViewById only once.
     */
    fun findCachedView(@IdRes id: Int): View = (this.viewCache ?: HashMap<Int, View>().also { this.viewCache = it }).getOrPut(id) { this.findViewById(id) }


    private class ConfigFetchListener(private val reference: WeakReference<OnboardActivity>): OnCompleteListener<Boolean> {
        override fun onComplete(task: Task<Boolean>) {
            // The weak reference lets a destroyed activity be collected before the fetch ends, in
            // which case get() returns null and nothing happens.
            reference.get()?.let { onboardActivity ->
                try {
                    onboardActivity.findCachedView(ViewIds.vp_onboarder_progress_container).visibility = View.GONE
                    onboardActivity.findCachedView(ViewIds.vp_onboarder_pager).visibility = View.VISIBLE


                    // Example: [{"title":"A"}] gives one page titled A, while its missing
                    // description and image take optString's empty default.
                    FirebaseRemoteConfig.getInstance().getString("onboarding_params").let { onboardingParamsString ->
                        JSONArray(onboardingParamsString).readArray(ParamsItemReader)
                                .map(SlideParser).toList()
                    }.let {
                        onboardActivity.setPages(it)
                    }
                } catch (e: Exception) {
                    onboardActivity.startActivity(Intent(onboardActivity, SplashActivity::class.java))
                    onboardActivity.finish()
                }
            }
        }
        private object ParamsItemReader: (JSONArray, Int) -> JSONObject {
            override fun invoke(array: JSONArray, index: Int): JSONObject = array.getJSONObject(index)
        }
        private object SlideParser : (JSONObject) -> OnboarderPage {
            override fun invoke(slideJson: JSONObject): OnboarderPage = OnboarderPage(
                    title = slideJson.optString("title"),
                    description = slideJson.optString("description"),
                    imageUrl = slideJson.optString("image")).also {
                // Colors are passed as resource ids, not resolved color values.
                it.backgroundColor = R.color.black_nearlyblack
                it.textSize = 22f
                it.textColor = R.color.black_nearlyblack
                it.parallaxFactor = 16f
            }
        }
    }

    /**
     * Back is ignored, so onboarding ends only through finish, skip or a failed page build.
     */
    override fun onBackPressed() {/*Do nothing*/ }
}
