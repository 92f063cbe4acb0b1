/*
 * Shows a search box in the toolbar and a paged list of matching users, loaded with
 * ApiClient.searchUsers. Each text change resets paging and asks for page 0; later pages are asked
 * through EndlessScrollListener, which is given SearchScrollListener.loadMore. Before each request
 * the current time is stored as a tag on the RecyclerView, and page results are applied only while
 * their own time still matches it, so answers to replaced requests are dropped. The callbacks hold
 * the fragment only through a WeakReference and do nothing once it is gone.
 */
package app.ui.usersearch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import io.norveno.app.R.id as ViewIds
import io.norveno.app.R
import io.norveno.app.activity.ChatActivity
import io.norveno.app.activity.MainActivity
import io.norveno.app.activity.UserInfosActivity
import io.norveno.app.http.ApiClient
import io.norveno.app.http.UsersService.UsersSearchRequest
import io.norveno.app.http.response.ErrorRx
import io.norveno.app.models.EmailUser
import io.norveno.app.utils.ActivityUtils
import io.norveno.app.utils.BindableViewHolder
import io.norveno.app.utils.EndlessScrollListener
import java.lang.ref.WeakReference

internal class UserSearchFragment : Fragment() {
    private var drawerToggle: ActionBarDrawerToggle? = null
    /**
     * Text of the last search; loadMore reads it so that later pages use the same query.
     */
    private var query = ""
    /**
     * Reset to 0 by each new search. Each request sends the current value and then increments it.
     */
    private var page = 0
    private var scrollListener: ((EndlessScrollListener) -> Unit)
    private val adapter: UserSearchAdapter

    private var queryListener: SearchView.OnQueryTextListener
    private var endlessScrollListener: EndlessScrollListener

    /**
     * Built in the constructor, so the adapter and listeners exist before onCreateView attaches
     * them; each callback gets only a weak reference to this fragment.
     */
    init {
        val reference = ActivityUtils.weakReferenceTo(this)
        this.adapter = UserSearchAdapter(UserSearchClickListener(reference)::onClick,
                StartNewConversationListener::onClick)
        this.queryListener = SearchQueryListener(reference)
        this.scrollListener = SearchScrollListener(reference)::loadMore
        this.endlessScrollListener = EndlessScrollListener(this.scrollListener)
    }

    /**
     * Needs no fragment: it finds the activity from the row's view and opens a new conversation
     * with the tapped user, doing nothing if either is missing.
     */
    internal object StartNewConversationListener {
        fun onClick(holder: BindableViewHolder<EmailUser>, emailUser: EmailUser?) {
            val activity = ActivityUtils.activityOf(holder.itemView)
            if(emailUser != null && activity != null) {
                ChatActivity.launchNewConversation(activity, emailUser, false)
            }
        }
    }

    /**
     * Opens the user details from this fragment, ignoring rows without a user and taps after the
     * fragment is gone.
     */
    private class UserSearchClickListener(private val reference: WeakReference<UserSearchFragment>) {
        fun onClick(holder: BindableViewHolder<EmailUser>, emailUser: EmailUser?) {
            if(emailUser != null) {
                val fragment = this.reference.get()
                if(fragment != null) {
                    UserInfosActivity.start(fragment, emailUser)
                }
            }
        }
    }

    private class SearchQueryListener(private val reference: WeakReference<UserSearchFragment>) : SearchView.OnQueryTextListener {
        /**
         * Only an empty submit does anything, passed on as a change to empty text; non-empty text
         * was already searched as it was typed.
         */
        override fun onQueryTextSubmit(query: String?): Boolean {
            if(query == null || query.isEmpty()) {
                this.onQueryTextChange("")
            }
            return true
        }

        override fun onQueryTextChange(newText: String?): Boolean {
            val fragment = reference.get()
            // Skips only when the old and the new text are both empty, e.g. clearing an already
            // empty box; clearing "ab" searches again with an empty query.
            if(fragment != null && (fragment.query.isNotEmpty() || (newText != null && newText.isNotEmpty()))) {
                fragment.query=newText ?: ""
                fragment.performSearch()
            }
            return true
        }
    }
    /**
     * Handles the first page of a search. requestTime is compared with the marker tag on the
     * RecyclerView. A different value means a newer request has started, so this answer is
     * dropped and leaves that request's progress row and paging alone.
     */
    private class PageResultHandler(private val reference: WeakReference<UserSearchFragment>, private val requestTime: Long) {
        fun onResult(array: Array<EmailUser>) {
            val fragment = reference.get()
            if(fragment != null) {
                @Suppress("DEPRECATION")
                val requestMarker = fragment.view?.findViewById<RecyclerView>(ViewIds.recyclerview)?.getTag(R.id.request_marker)
                if(requestMarker != null && requestMarker == this.requestTime) {
                    fragment.adapter.setItems(array)
                    // A full page means more may follow, so paging is re-armed and enabled; a
                    // shorter page leaves the scroll listener disabled, as performSearch left it.
                    if(array.size == UsersSearchRequest.PER_PAGE_DEFAULT) {
                        fragment.endlessScrollListener.onPageLoaded()
                        fragment.endlessScrollListener.setEnabled(true)
                    }
                    fragment.adapter.setLoading(false)
                }
            }
        }

    }

    /**
     * Shows the error as a toast and hides the progress row.
     */
    private class PageErrorHandler(private val reference: WeakReference<UserSearchFragment>) {
        fun onError(error: ErrorRx.Error?) {
            val fragment = reference.get()
            if(fragment != null) {
                ErrorRx.Error.showToast(fragment.activity, error)
                fragment.adapter.setLoading(false)
            }
        }
    }


    private class SearchScrollListener(private val reference: WeakReference<UserSearchFragment>) {
        fun loadMore(endlessScrollListener: EndlessScrollListener) {
            // The time stored as the marker replaces the one set by performSearch, so a first-page
            // answer still pending from that call no longer matches and is dropped.
            val now = System.currentTimeMillis()
            val fragment = this.reference.get()
            if(fragment != null) {
                fragment.requireView().findViewById<RecyclerView>(ViewIds.recyclerview).setTag(R.id.request_marker,now)
                fragment.adapter.setLoading(true)


                // Sends the current page and increments it for the next call, e.g. after
                // performSearch asked page 0 this asks page 1 and leaves page at 2.
                ApiClient.searchUsers(fragment.query, fragment.page++, UsersSearchRequest.PER_PAGE_DEFAULT,
                        PageResultCallback(now,endlessScrollListener)::onResult,
                        PageErrorCallback(endlessScrollListener)::onError)
            }
        }

        private inner class PageResultCallback(private val requestTime:Long, private val endlessScrollListener: EndlessScrollListener) {
            fun onResult(array: Array<EmailUser>) {
                val fragment = this@SearchScrollListener.reference.get()
                if(fragment != null) {
                    val rv = fragment.view?.findViewById<RecyclerView>(ViewIds.recyclerview)
                    @Suppress("DEPRECATION")
                    val requestMarker = rv?.getTag(R.id.request_marker)
                    // Same marker check as the first page: an answer to an older request leaves
                    // the list alone.
                    if(requestMarker != null && requestMarker == this.requestTime) {
                        fragment.adapter.addItems(array)
                        fragment.adapter.setLoading(false)
                        // Only a full page calls onPageLoaded; a shorter one is treated as the
                        // last.
                        if(array.size == UsersSearchRequest.PER_PAGE_DEFAULT) {
                            this.endlessScrollListener.onPageLoaded()
                        }
                    }
                }
            }
        }

        private inner class PageErrorCallback(private val endlessScrollListener: EndlessScrollListener) {
            fun onError(error: ErrorRx.Error?) {
                val fragment = this@SearchScrollListener.reference.get()
                if(fragment != null) {
                    fragment.adapter.setLoading(false)
                    // onPageLoaded runs for a null error or any error other than insolvent app,
                    // banned app or unauthorized user; those three leave it uncalled. The snackbar
                    // is shown only while the list view exists.
                    if(error == null || (!error.isAppInsolventError() && !error.isAppBannedError() && !error.isUserUnauthorizedError())) {
                        this.endlessScrollListener.onPageLoaded()
                    }
                    fragment.view?.findViewById<RecyclerView>(ViewIds.recyclerview)?.let { ErrorRx.Error.showErrorSnackbar(fragment.activity, it, error) }
                }
            }
        }

    }

    /**
     * The marker is set first so that older pending answers are dropped, then paging is reset and
     * the list is emptied and given a progress row.
     */
    private fun performSearch() {
        val now = System.currentTimeMillis()
        this.requireView().findViewById<RecyclerView>(ViewIds.recyclerview).setTag(R.id.request_marker,now)

        this.page = 0
        this.adapter.clear()
        this.adapter.setLoading(true)
        // No further page is asked until this first one is in: the emptied list would ask page 1 at once.
        this.endlessScrollListener.setEnabled(false)
        val reference = ActivityUtils.weakReferenceTo(this)

        ApiClient.searchUsers(this.query,this.page++,UsersSearchRequest.PER_PAGE_DEFAULT, PageResultHandler(reference, now)::onResult, PageErrorHandler(reference)::onError)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_usersearchlist, container, false)
        // The list starts with the progress row in place of the no-users row.
        this.adapter.setLoading(true)
        // The drawer toggle is wired only when hosted by MainActivity and its drawer layout
        // exists; it is kept so that onDestroyView can detach it.
        val activity = this.activity as? MainActivity
        if(activity != null) {
            val toolbar: Toolbar = rootView.findViewById(ViewIds.usersearch_toolbar)
            toolbar.inflateMenu(R.menu.fragment_usersearch)
            val drawerLayout: DrawerLayout? = activity.findViewById(ViewIds.activity_main_drawer_layout)
            if(drawerLayout != null) {
                val toggle = ActionBarDrawerToggle(activity, drawerLayout, rootView.findViewById(ViewIds.usersearch_toolbar),
                        R.string.navigation_drawer_open, R.string.navigation_drawer_close)
                drawerLayout.addDrawerListener(toggle)
                toggle.syncState()
                this.drawerToggle = toggle
            }
        }

        val menu = rootView.findViewById<Toolbar>(ViewIds.usersearch_toolbar).menu
        val searchView: SearchView? =  menu?.findItem(R.id.menu_actionview_usersearch_searchview)?.actionView as? SearchView
        if(searchView != null) {
            searchView.queryHint = this.getString(R.string.filter___)
            searchView.setOnQueryTextListener(queryListener)
            // Keeps the search field expanded and lets it take the full toolbar width.
            searchView.setIconifiedByDefault(false)
            searchView.isSubmitButtonEnabled=true
            searchView.maxWidth=Int.MAX_VALUE
        }
        rootView.findViewById<RecyclerView>(ViewIds.recyclerview).adapter = this.adapter
        rootView.findViewById<RecyclerView>(ViewIds.recyclerview).addOnScrollListener(this.endlessScrollListener)
        return rootView
    }

    /**
     * Detaches the drawer toggle made in onCreateView, so the activity's drawer layout no longer
     * refers to it after the view is gone.
     */
    override fun onDestroyView() {
        val activity = this.activity as? MainActivity
        if(activity != null) {
            activity.checkConversationsItem()
            val toggle = this.drawerToggle
            if(toggle != null) {
                val drawerLayout: DrawerLayout? = activity.findViewById(ViewIds.activity_main_drawer_layout)
                drawerLayout?.removeDrawerListener(toggle)
                this.drawerToggle = null
            }
        }
        super.onDestroyView()
    }
}
