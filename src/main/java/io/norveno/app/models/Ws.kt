/*
 * Keeps one live Socket.IO connection for the current app and account, exposes static helpers that
 * build and send outgoing events, and routes incoming events to the chat listener registries.
 * Callers go through the companion: connect() creates or reuses the single Ws instance held in ws,
 * and internalConnect() builds the socket, attaches every WsEvent listener, and then opens it.
 * Outgoing payloads are WSEmit builders; when the socket is not connected they are queued in
 * pendingEmits under pendingLOCK, and the CONNECT handler sends that queue once the socket comes
 * up. shouldBeConnected controls whether emits are sent or queued at all, and whether
 * checkConnect() will retry.
 */
package io.norveno.app.models

import android.content.Context
import androidx.annotation.Keep
import app.chat.MessageListeners
import app.chat.SeenListeners
import app.chat.TypingRegistry
import app.chat.UserAttributeListeners
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import okhttp3.OkHttpClient
import io.norveno.app.utils.JsonBuilder
import io.norveno.app.utils.MediaLoaderUtils
import io.norveno.app.utils.ifNotNull
import io.norveno.app.utils.ifNotNullOrElse
import io.norveno.app.utils.isAlive
import io.norveno.app.utils.optFlag
import io.norveno.app.utils.toJsonArray
import io.norveno.app.utils.toLongArray
import io.norveno.app.utils.weakRef
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

@Keep
internal class Ws {

    companion object {
        internal var ws: Ws? = null
        init {
            // Runs once when the companion is first used, before any socket is created, so every
            // later IO.socket() call uses this client with a 20 s connect timeout and 1 min read
            // and write timeouts.
            OkHttpClient.Builder().run {
                this.connectTimeout(20, TimeUnit.SECONDS)
                this.readTimeout(1, TimeUnit.MINUTES)
                this.writeTimeout(1, TimeUnit.MINUTES)
                this.build()
            }.also { client ->
                IO.setDefaultOkHttpWebSocketFactory(client)
                IO.setDefaultOkHttpCallFactory(client)
            }
        }

        /**
         * Reconnects only when a connection was requested and the socket is missing or down; after
         * disconnect() the flag is false, so this does nothing.
         */
        fun checkConnect(context: Context?) {
            ws?.run {
                if(this.shouldBeConnected && socket?.connected() != true) {
                    this.internalConnect(context)
                }
            }
        }

        /**
         * Creating a Ws disconnects any previous instance and stores the new one in ws, so there
         * is at most one live instance.
         */
        fun connect(context: Context?) {
            (ws ?: Ws()).internalConnect(context)
        }

        fun disconnect() {
            ws?.disconnect()
        }

        fun isConnectedForAppId(appId:String):Boolean = ws?.isConnectedForAppId(appId) ?: false

        fun abortPendingEmits() {
            ws?.abortPendingEmits()
        }

        fun sendSubscribePresence(userIds:LongArray, overridePrevious:Boolean) {
            // An empty list is still sent when overridePrevious is true, so the server can replace
            // the old subscription set with nothing.
            if(userIds.isNotEmpty() || overridePrevious) {
                WSEmit(WsEvent.SUBSCRIBE_PRESENCE)
                        .put("users", userIds.toJsonArray())
                        .put("override", overridePrevious)
                        .emit()
            }
        }

        fun sendUnSubscribePresence(userIds:LongArray) {
            if(userIds.isNotEmpty()) {
                WSEmit(WsEvent.UNSUBSCRIBE_PRESENCE)
                        .put("users", userIds.toJsonArray())
                        .emit()
            }
        }

        /**
         * is_typing is "n" when the preview is null or empty, and "y" otherwise; the client block
         * lets receivers tell account typing apart from user typing.
         */
        fun sendTyping(account: MyAccount, conversationId: Long, userId: Long, isNote:Boolean, textPreview: String?) {
            WSEmit(WsEvent.TYPING)
                    .put("conversation", JsonBuilder()
                            .put("conversation_id", conversationId)
                            .put("account_id", account.id)
                            .put("user_id", userId)
                            .put("is_note", isNote))
                    .put("is_typing", if(textPreview.isNullOrEmpty()) "n" else "y")
                    .put("typing_preview", textPreview)
                    .put("client", JsonBuilder()
                            .put("account_id", account.id)
                            .put("name", account.name))
                    .emit()
        }

        fun sendMessage(userId: Long, timestamp: Long, isNote: Boolean) {
            // -1 means there is no current account, and in that case nothing is sent.
            Session.currentAccountId.takeIf { it != -1L }?.run {
                WSEmit(WsEvent.MESSAGE)
                        .put("user_id", userId)
                        .put("account_id", this)
                        .put("timestamp", timestamp)
                        .put("from_account", true)
                        .put("conversation", JsonBuilder()
                                .put("is_note", isNote))
                        .emit()
            }
        }

        fun sendAssign(conversation: Conversation, timestamp: Long) {
            Session.currentAccountId.takeIf { it != -1L }?.run {
                val agentId = this
                // Sent only when both an account and a current app id exist.
                Session.currentApp?.appId?.run {
                    WSEmit(WsEvent.ASSIGN)
                            .put("assigner_type", conversation.assignerType.toInt)
                            .put("assigner_id", conversation.assignerId)
                            .put("conversation_ids", JSONArray().put(conversation.id))
                            .put("app_id", this)
                            .put("agent_id", agentId)
                            .put("conversations", JSONArray().put(MediaLoaderUtils.toJsonObject(conversation)))
                            .put("timestamp", timestamp)
                            .emit()
                }
            }
        }

        fun sendConversationStatusChange(conversation: Conversation, timestamp: Long) {
            Session.currentAccountId.takeIf { it != -1L }?.run {
                WSEmit(WsEvent.CONVERSATION_CHANGED_STATUS)
                        .put("action", if(conversation.isInInbox) "open" else "close")
                        .put("agent_id", this)
                        .put("conversations", JSONArray().put(MediaLoaderUtils.toJsonObject(conversation)))
                        .put("timestamp", timestamp)
                        .emit()
            }
        }
    }

    /**
     * Replaced whenever the uri or query changes, or when the old socket is not connected.
     */
    internal var socket: Socket? = null
    @Transient
    private var shouldBeConnected: Boolean = false
    /**
     * An empty array used only as the monitor that guards pendingEmits.
     */
    internal val pendingLOCK = Array<Any>(0){}
    /**
     * Null until the first emit is queued; CONNECT sets it back to null after it flushes the
     * queue.
     */
    internal var pendingEmits: MutableList<WSEmit>? = null
    internal var socketCurrentUri: String? = null
    internal var socketCurrentAuthQuery: String? = null

    internal var connectedToApp: App? = null
    /**
     * Stays at Long.MIN_VALUE until the first socket connect is started, then holds the wall-clock
     * millis of the latest one.
     */
    internal var connectTimestamp: Long = java.lang.Long.MIN_VALUE
    /**
     * Kept weak so that holding the socket does not keep an activity alive; it is used as a
     * fallback context for reconnects started with null.
     */
    internal var weakContext: WeakReference<Context>? = null

    private fun internalConnect(context: Context?) {
        // Disconnect first, which clears the flag but keeps the queue for the new socket, then raise
        // the flag again so checkConnect() retries even if this attempt fails.
        disconnect(clearPendingEmits = false)

        shouldBeConnected = true

        ifNotNull(Session.currentApp, Session.currentApp?.websocketParams, { currentApp, wsParams ->
            ifNotNullOrElse(wsParams.uri, wsParams.getQuery(), { uri, query ->
                try {
                    // Falls back to the current activity, then to the last context used, when no
                    // context is given; if none is alive, nothing connects but shouldBeConnected
                    // stays true.
                    context.run {
                        (this
                                ?: Session.current?.currentActivity ?: weakContext?.get())?.run {
                            if (isAlive(this)) this else null
                        }
                    }?.run {
                        weakContext = this.weakRef()

                        socket.run {
                            // Reuse the existing socket only when uri and query are unchanged and
                            // it is connected; a null socket always builds a new one.
                            if(this == null || socketCurrentAuthQuery != query || socketCurrentUri != uri || this.connected() == false) {
                                // forceNew gives every socket its own manager, and transports is
                                // limited to websocket, so there is no polling fallback.
                                IO.socket(uri, IO.Options().apply {
                                    this.secure = true
                                    this.forceNew = true
                                    this.reconnection = true
                                    this.query = query
                                    this.transports = arrayOf("websocket")
                                }).also {
                                    socketCurrentAuthQuery = query
                                    socketCurrentUri = uri

                                    socket = it
                                }
                            } else {
                                this
                            }
                        }?.run {
                            // Listeners are attached before connect() so that the CONNECT handler
                            // can flush the queue; the disconnect() call above removed them all
                            // with off().
                            WsEvent.on(this)
                            this@Ws.connectTimestamp = System.currentTimeMillis()
                            this@Ws.connectedToApp = currentApp
                            this.connect()
                        }
                        this
                    }
                } catch (e: Exception) {
                    // A failure while building the socket is swallowed, so shouldBeConnected stays
                    // true and a later checkConnect() or emit can retry.
                    null
                }
            }, {uri, query -> MediaLoaderUtils.logDebug("Socket connection data missing: uri:$uri query:$query") })
        })
    }

    /**
     * The default clears queued emits; internalConnect passes false so that messages queued before
     * a reconnect survive it.
     */
    fun disconnect(clearPendingEmits: Boolean = true) {
        this.shouldBeConnected = false
        connectedToApp = null

        socket?.run {
            MediaLoaderUtils.logDebug("SOCKET: OFF & DISCONNECT")
            // Removes every listener before disconnecting, so the DISCONNECT handler does not run
            // here; connectedToApp is cleared directly above.
            this.off()
            this.disconnect()
        }
        if (clearPendingEmits) synchronized(pendingLOCK) {
            pendingEmits?.clear()
        }
    }

    fun abortPendingEmits() {
        ws?.run {
            synchronized(pendingLOCK) {
                pendingEmits?.clear()
            }
        }
    }

    /**
     * Needs both the matching app id and a connected socket.
     */
    fun isConnectedForAppId(appId:String):Boolean = appId == this.connectedToApp?.appId && socket?.connected() == true

    /**
     * Each constant carries at most one inbound handler, either a raw socket callback or a JSON
     * payload callback. SUBSCRIBE_PRESENCE and UNSUBSCRIBE_PRESENCE have neither, so they are only
     * ever sent.
     */
    enum class WsEvent(val eventName:String, onSocketEvent: ((socket:Socket?) -> Unit)? = null, onJsonPayload : ((payload: JSONObject) -> Unit)? = null) {
        // Sends the emits that were queued while the socket was not connected
        CONNECT("connect", {
            Ws.ws?.run {
                synchronized(pendingLOCK) {
                    (pendingEmits?.run { if(this.isEmpty()) null else this}?.run {
                        this.forEach { it.emit() }
                    })?.also { pendingEmits = null }
                }
            }
        }),

        /**
         * Only marks the app as disconnected; shouldBeConnected is left as it is, so
         * checkConnect() can still reconnect.
         */
        DISCONNECT("disconnect", { Ws.ws?.connectedToApp = null }),
        TYPING("typing", null, {json ->
            val conversation = json.getJSONObject("conversation")
            val conversationId = conversation.getLong("conversation_id")
            val isTyping = "y" == json.getString("is_typing")
            val typingText:String = json.optString("typing_preview", "")

            // A client block means an account is typing, and events from the current account are
            // ignored. Without it the typer is the conversation's user_id.
            json.optJSONObject("client")?.run {
                val accountId = this.getLong("account_id")
                if(accountId != Session.currentAccountId) {
                    TypingRegistry.notifyAccountTyping(conversationId, accountId,
                            this.let { if (it.isNull("name")) null else it.optString("name", "") },
                            isTyping, typingText, conversation.optFlag("is_note"))
                }
            } ?: run {
                TypingRegistry.notifyUserTyping(conversationId,
                        conversation.getLong("user_id"),
                        isTyping, typingText)
            }
        }),
        SEEN("seen", null, {json ->
            if(!json.optFlag("from_account")) {
                json.getJSONObject("conversation").run {
                    SeenListeners.dispatchSeen(this.getLong("conversation_message_id"),
                            this.getLong("user_id"),
                            json.getLong("seen_date"))
                }
            }
        }),

        /**
         * Listens on the event name "open". This constant, ASSIGN and MESSAGE all just ask
         * MessageListeners to fetch news from the given timestamp, not to apply the payload.
         */
        CONVERSATION_CHANGED_STATUS("open", null, { MessageListeners.fetchNews(it.getLong("timestamp")) }),
        ASSIGN("assign", null, { MessageListeners.fetchNews(it.getLong("timestamp")) }),
        MESSAGE("message", null, { MessageListeners.fetchNews(it.getLong("timestamp")) }),
        ATTRIBUTE_SET("attribute:set", null, { json ->
            UserAttributeListeners.dispatch(json.getLong("user_id"), json.getBoolean("changed_by_user"),
                    json.getString("attribute_name"), json.getString("attribute_value"),
                    UserInfos.Cast.parseInt(json.getInt("attribute_cast"))!!, json.getJSONObject("user_data"))
        }),

        PRESENCE_CHANGE("presence-change", null, { json ->
            Session.current?.onPresenceChange(
                    json.optJSONArray("online")?.toLongArray(),
                    json.optJSONArray("offline")?.toLongArray()
            )
        }),

        SUBSCRIBE_PRESENCE("subscribe-presence"),
        UNSUBSCRIBE_PRESENCE("unsubscribe-presence"),
        ;

        /**
         * Each constant stores a weak reference to the socket it was attached to, which is the
         * socket passed to onSocketEvent.
         */
        private var socket: WeakReference<Socket>? = null

        private fun debugRX(text:String) { MediaLoaderUtils.logDebug("SOCKET RX: $eventName -> $text") }
        internal fun debugTX(text:String) { MediaLoaderUtils.logDebug("SOCKET TX: $eventName -> $text") }

        /**
         * onSocketEvent wins when both callbacks are given. Exceptions thrown by handlers are
         * swallowed so that one bad payload cannot break the socket's event loop.
         */
        private val emitterListener: Emitter.Listener? =
                when {
                    onSocketEvent != null -> {
                        Emitter.Listener {
                            this.socket?.get().run {
                                debugRX(this?.toString() ?: "<empty>")
                                try { onSocketEvent(this) } catch (e: Exception) {}
                            }
                        }
                    }
                    onJsonPayload != null -> {
                        Emitter.Listener {os ->
                            (os?.firstOrNull() as? JSONObject)?.run {
                                try {
                                    debugRX(this.toString())
                                    try { onJsonPayload(this) } catch (e: Exception) {}
                                } catch (e: Exception) { }
                            } ?: debugRX("Wrong JSON format")
                        }
                    }
                    else -> null
                }


        companion object {
            fun on(socket:Socket) {
                // Only constants that have a listener are registered. Calling this again on
                // another socket moves each constant's weak socket reference to it.
                WsEvent.values().forEach {
                    it.emitterListener?.also { emitterListener ->
                        it.socket = socket.weakRef()
                        socket.on(it.eventName, emitterListener)
                    }
                }
            }
        }
    }

    @Suppress("PropertyName")
    class WSEmit(@Transient private val event: WsEvent): JsonBuilder() {

        fun emit() {
            // When there is no instance, or no connection was requested, the emit is dropped and
            // not queued.
            Ws.ws?.takeIf { it.shouldBeConnected }?.run {
                if(this.socket?.connected() == true) {
                    // Sends only when the socket is connected; otherwise the emit goes to
                    // the queue and a reconnect is started with no context, so the current
                    // activity is used.
                    this.socket!!.emit(this@WSEmit.event.eventName, this@WSEmit)
                    try { this@WSEmit.event.debugTX(this@WSEmit.toString()) }catch (e:Exception) {}
                } else {
                    synchronized(this.pendingLOCK) {
                        if(this.pendingEmits == null) {
                            this.pendingEmits = mutableListOf()
                        }
                        this.pendingEmits!!.add(this@WSEmit)
                    }

                    // Passing null makes internalConnect use the current activity or the last
                    // stored context; this reconnect does not clear the queue just filled.
                    this.internalConnect(null)
                }
            }
        }

        override fun putOpt(name: String, value: Any): WSEmit {
            super.put(name, value)
            return this
        }

        override fun put(name: String, value: Boolean): WSEmit {
            super.put(name, value)
            return this
        }

        override fun put(name: String, value: Double): WSEmit {
            super.put(name, value)
            return this
        }

        override fun put(name: String, value: Int): WSEmit {
            super.put(name, value)
            return this
        }

        override fun put(name: String, value: Long): WSEmit {
            super.put(name, value)
            return this
        }

        override fun put(name: String, value: Any?): WSEmit {
            super.put(name, value)
            return this
        }
    }

    init {
        // Disconnecting the previous instance clears its queue and listeners before this one
        // becomes the shared ws.
        ws?.disconnect()
        ws = this
    }
}
