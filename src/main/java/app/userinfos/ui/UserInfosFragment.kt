/*
 * Shows one user's details in a list with an optional map, loading them from the API and reloading
 * when that user's attributes change. onCreateView reads the UserAccountAssigner that newInstance
 * put in the arguments, registers block and attribute listeners for that user id and starts the
 * first load; onDestroyView unregisters the listeners. Loaded details go through renderUserInfos,
 * which fills the adapter, broadcasts the blocked state and places a map marker when a position is
 * present. The listeners and the network callback reach the fragment through a weak reference, so
 * they do not keep it alive.
 */
package app.userinfos.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.chat.LongBoolListeners
import app.chat.UserAttributeListeners
import io.norveno.app.R.id as ViewIds
import app.userinfos.api.UserInfosHost
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import io.norveno.app.R
import io.norveno.app.http.ApiClient
import io.norveno.app.models.UserAccountAssigner
import io.norveno.app.models.UserInfos
import io.norveno.app.utils.ActivityUtils
import org.json.JSONObject
import util.timer.polling.PollingTimer

class UserInfosFragment : Fragment(), UserInfosHost {

    /**
     * Created once per fragment, so it outlives view recreation and is attached to each new
     * RecyclerView.
     */
    private val adapter = UserInfosAdapter()
    private fun renderUserInfos(infos: UserInfos) {
        adapter.userInfos = infos

        // Broadcasting the blocked flag also reaches this fragment's own block listener, which
        // copies it into adapter.blocked.
        infos.userId?.toLong()?.let { LongBoolListeners.dispatch(it, infos.blocked) }

        infos.latLng?.let { latLng ->
            this.fragmentManager?.let { frgManager ->
                ((frgManager.findFragmentById(R.id.userinfos_map_placeholder) as? SupportMapFragment)
                        ?: run {
                            SupportMapFragment.newInstance().apply {
                                frgManager.beginTransaction()
                                        .replace(R.id.userinfos_map_placeholder, this)
                                        .commitAllowingStateLoss()
                            }
                        })?.getMapAsync { googleMap ->
                            googleMap.clear()

                            googleMap.addMarker(MarkerOptions().position(infos.latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_oval)).anchor(0.5f, 0.5f))
                            // The camera is centered on the user's position at a fixed zoom level
                            // of 6.0.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 6.0f))
                        }
            }
        }
    }

    private fun loadUserInfos(userId: Long) {
        // Without a context, no request is made.
        context?.let { context ->
            val ref = ActivityUtils.toWeakReference(this)
            ApiClient.getUserDetails(
                    userId = userId,
                    // Details that come after the view is gone are dropped; a new view loads them again.
                    onSuccess = { data: UserInfos -> ref.get()?.takeIf { it.view != null }?.renderUserInfos(data) },
                    context = context
            )
        }
    }

    override fun getFragment() = this

    override fun reload() {

    }

    /**
     * Each field holds the listener currently registered for this fragment, so it can be replaced
     * on the next onCreateView and unregistered in onDestroyView.
     */
    private var onBlockChanged: ((userId: Long, blocked: Boolean)->Unit)? = null
    private var onAttributeChanged: ((userId: Long, accountassigned: Boolean, s: String, value: Any?, cast: UserInfos.Cast, json: JSONObject)->Unit)? = null

    private var pollingTimer : PollingTimer? = null

    override fun onPause() {
        super.onPause()
        // Pauses only a running timer, and onResume resumes only a paused one, so repeated
        // lifecycle calls do not toggle it twice.
        pollingTimer?.takeIf { !it.isPaused() }?.pause()
    }

    override fun onResume() {
        super.onResume()
        pollingTimer?.takeIf { it.isPaused() }?.resume()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val v = inflater.inflate(R.layout.fragment_userinfos_userinfos, container, false).also {
            it.findViewById<RecyclerView>(ViewIds.recyclerview).let { rv ->
                rv.layoutManager = adapter.createLayoutManager(rv.context)
                rv.adapter = adapter
            }
        }

        // Without this argument the list stays empty: no listeners are registered and nothing is
        // loaded.
        arguments?.getParcelable<UserAccountAssigner>(UserAccountAssigner::class.java.name)?.let { assigner ->
            adapter.assigner = assigner

            val userId: Long = assigner.id

            val ref = ActivityUtils.toWeakReference(this)
            val blockListener: (Long, Boolean) -> Unit = { changedUserId, blocked ->
                ref.get()?.let {
                    // Events for other users are ignored.
                    if (userId == changedUserId) {
                        it.adapter.blocked = blocked
                    }
                }
            }
            // The previously stored listener is passed along with the new one; the new one is then
            // stored so that onDestroyView unregisters the listener now in use.
            LongBoolListeners.replace(blockListener, onBlockChanged)
                    .let {
                        onBlockChanged = blockListener
                    }

            val attributeListener: (Long, Boolean, String, Any?, UserInfos.Cast, JSONObject) -> Unit = { changedUserId, accountassigned, s, value, cast, rawAttr ->
                ref.get()?.let {
                    // isAdded keeps a detached fragment from starting a load; any attribute change
                    // for this user reloads the whole details.
                    if (userId == changedUserId && it.isAdded) {
                        it.loadUserInfos(userId)
                        // Only assigned changes show a toast naming the attribute and its new
                        // value, formatted by the cast.
                        if (accountassigned) {
                            it.context?.applicationContext?.let {
                                Toast.makeText(it, it.getString(R.string.user_just_set_x_y, s, cast.toStringCasted(value)), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
            UserAttributeListeners.replace(attributeListener, onAttributeChanged)
                    .let {
                        onAttributeChanged = attributeListener
                    }

            loadUserInfos(userId = userId)
        }
        return v
    }

    override fun onDestroyView() {
        // Listeners are removed before the view is destroyed, and each field takes whatever
        // unregister returns.
        this.onBlockChanged = LongBoolListeners.unregister(this.onBlockChanged)
        this.onAttributeChanged = UserAttributeListeners.unregister(this.onAttributeChanged)
        super.onDestroyView()

        clearViewCache()
    }

    private var viewCache: HashMap<Any, Any>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

    @Suppress("RedundantSamConstructor")
    companion object {

        /**
         * The argument key is the class name, the same key onCreateView reads back.
         */
        fun newInstance(user: UserAccountAssigner): UserInfosFragment = UserInfosFragment().also {
                    it.arguments = Bundle().also {
                        it.putParcelable(UserAccountAssigner::class.java.name, user)
                    }
                }
    }
}
