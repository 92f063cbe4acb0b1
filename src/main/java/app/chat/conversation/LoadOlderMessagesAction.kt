/*
 * Loads the next page of older messages into the chat fragment's adapter when a LoadMoreListener
 * asks for more. It stamps the recycler view with a time tag before the request. On success, it
 * applies the result only if the tag is unchanged, so a reply to an earlier request is dropped.
 * The listener is told whether more pages may exist and when loading has finished.
 */
package app.chat.conversation

import androidx.recyclerview.widget.RecyclerView
import io.norveno.app.R
import io.norveno.app.http.ApiClient
import io.norveno.app.http.MessagesService
import io.norveno.app.http.response.ErrorRx
import io.norveno.app.models.Session
import io.norveno.app.utils.LoadMoreListener
import java.lang.ref.WeakReference

internal class LoadOlderMessagesAction(private val reference: WeakReference<ChatFragment>): Function1<LoadMoreListener, Unit> {
    override operator fun invoke(listener: LoadMoreListener) {
        // Declared outside the fragment block so the check at the end can see it. It stays null
        // when the fragment is gone or there is no current app, and then the listener is finished
        // at once.
        var appId: String? = null
        reference.get()?.let { chatFragment ->
            appId = Session.currentApp?.appId
            appId?.let { appId ->
                chatFragment.conversation?.let { conversation ->
                    chatFragment.view?.findViewById<RecyclerView>(R.id.recyclerview)?.let { recyclerview ->
                        val tag = System.currentTimeMillis()
                        recyclerview.setTag(R.id.request_marker, tag)
                        chatFragment.adapter.setLoading(true)
                        // Asks for 15 messages, starting from the adapter's oldest message id.
                        ApiClient.getMessages(MessagesService.MessagesFilterRequest(appId, conversation)
                                .perPage(15)
                                .messagesFromId(chatFragment.adapter.getOldestMessageId()), {
                            //onSuccess
                            reference.get()?.let { chatFragment ->
                                if(chatFragment.view?.findViewById<RecyclerView>(R.id.recyclerview)?.getTag(R.id.request_marker) == tag) {
                                    chatFragment.adapter.setLoading(false)
                                    if (it.isNotEmpty()) {
                                        chatFragment.adapter.setMessages(it.asList(), append = true)
                                    }
                                    // A full page of 15 means more may exist. For example, 15
                                    // returned messages give onHasMore(true), while 9 give false.
                                    listener.onHasMore(it.size == 15)
                                    listener.onLoadFinished()
                                }
                            }
                        }, {
                            reference.get()?.let { chatFragment ->
                                chatFragment.adapter.setLoading(false)
                                // For app insolvent, app banned or user unauthorized errors,
                                // onLoadFinished is not called. For a null error or any other
                                // error it is. In every case the error snackbar is shown when the
                                // recycler view is found.
                                if (it == null || (!it.isAppInsolventError() && !it.isAppBannedError() && !it.isUserUnauthorizedError())) {
                                    listener.onLoadFinished()
                                }
                                chatFragment.view?.findViewById<RecyclerView>(R.id.recyclerview)?.let{ recyclerview ->
                                    ErrorRx.Error.showSnackbar(recyclerview.context, recyclerview, it)
                                }
                            }
                        })
                    }
                }
            }
        }
        if(appId == null) {
            listener.onLoadFinished()
        }
    }
}
