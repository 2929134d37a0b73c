/*
 * Keeps one OkHttp WebSocket to a chat server and exposes its status as a StateFlow and each
 * incoming JSON frame as a SharedFlow. A call to connect stores its parameters, opens a fresh
 * socket on an IO coroutine, and once open sends an auth frame followed by a register or login
 * frame. The many send helpers build one typed JSON frame each and pass it through send, which
 * writes only to the socket that has opened. Closing or failing sockets schedule a reconnect with
 * a growing delay from the stored parameters. Clearing those parameters in disconnect stops every
 * later retry.
 */
package com.ralvavex.app.network

import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object WebSocketManager {

    private const val TAG = "WS"

    /**
     * Connecting is set by connect, Connected only in onOpen, and Disconnected by a close, a
     * failure, a forced reconnect or disconnect.
     */
    sealed class ConnectionState {
        object Disconnected : ConnectionState()
        object Connecting : ConnectionState()
        object Connected : ConnectionState()
    }

    /**
     * Kept as lastConnectParams so every retry repeats the same login; isRegistering picks a
     * register frame over a login frame in onOpen.
     */
    data class ConnectParams(
        val serverUrl: String,
        val serverPassword: String,
        val username: String,
        val isRegistering: Boolean,
        val publicKey: String
    )

    /**
     * The SupervisorJob keeps one failed child, such as a reconnect or an emit, from cancelling
     * the rest of the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Conflated, so collectors see the current state and may skip quick intermediate ones.
     */
    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val state: StateFlow<ConnectionState> = _state

    /**
     * No replay, so a collector receives only frames parsed after it subscribes; up to 128 can
     * wait unconsumed before emit suspends.
     */
    private val _events = MutableSharedFlow<JSONObject>(extraBufferCapacity = 128)
    val events: SharedFlow<JSONObject> = _events

    /**
     * The open socket that every send writes to; it is null while connecting and after a close,
     * failure or disconnect.
     */
    private var webSocket: WebSocket? = null
    /** The latest connect's socket until it opens; a newer connect cancels it. */
    private var pendingSocket: WebSocket? = null
    /**
     * The latest connect's attempt, set before its socket exists, since OkHttp may report a failure
     * first; it holds whether that socket has opened. A disconnect clears it.
     */
    @Volatile private var latestAttempt: AtomicBoolean? = null
    /**
     * Replaced on every connect, since each attempt builds its own client.
     */
    private var okClient: OkHttpClient? = null

    private var lastConnectParams: ConnectParams? = null
    /**
     * In milliseconds: reset to 5000 on open, set to 1000 by reconnectNow, and grown by
     * scheduleReconnect.
     */
    private var reconnectDelay = 5000L
    private var reconnectJob: Job? = null

    // ── Connect ──────────────────────────────────────────────────────────────

    fun connect(params: ConnectParams) {
        // Stored before anything else so that a failure in this attempt can retry with the same
        // parameters.
        lastConnectParams = params
        reconnectJob?.cancel()
        _state.value = ConnectionState.Connecting
        // A fresh flag per call; listeners compare it by identity with latestAttempt to tell
        // whether they still belong to the newest connect.
        val attempt = AtomicBoolean().also { latestAttempt = it }

        scope.launch {
            // A read timeout of 0 disables it, so a quiet but live connection is not dropped;
            // pings every 30 seconds keep it checked instead.
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .build()
            okClient = client

            val wsUrl = params.serverUrl
                .replace("http://", "ws://")
                .replace("https://", "wss://")

            val request = Request.Builder().url(wsUrl).build()

            val superseded = pendingSocket
            pendingSocket = client.newWebSocket(request, object : WebSocketListener() {
                @Throws(JSONException::class)
                override fun onOpen(ws: WebSocket, response: Response) {
                    // A socket that a newer connect or a disconnect has replaced closes unused.
                    if (latestAttempt !== attempt) { ws.cancel(); return }
                    // The socket is stored only once open, so every send before this returns false
                    // instead of queueing. One still stored from an attempt that opened just before
                    // this one is closed once replaced, so a single socket stays logged in.
                    val replaced = webSocket
                    webSocket = ws
                    replaced?.takeIf { it !== ws }?.cancel()
                    attempt.set(true)
                    if (pendingSocket === ws) pendingSocket = null
                    _state.value = ConnectionState.Connected
                    // A successful open restarts the backoff, so the next loss waits 5000 ms
                    // again.
                    reconnectDelay = 5000L

                    // Auth
                    val authMsg = JSONObject().apply {
                        put("type", "auth")
                        put("password", params.serverPassword)
                    }
                    // Auth goes first, and the register or login frame follows on the same socket
                    // right after it.
                    ws.send(authMsg.toString())

                    // Register or login immediately after auth
                    if (params.isRegistering) {
                        val reg = JSONObject().apply {
                            put("type", "register")
                            put("name", params.username)
                            put("publicKey", params.publicKey)
                        }
                        ws.send(reg.toString())
                    } else {
                        val login = JSONObject().apply {
                            put("type", "login")
                            put("name", params.username)
                            put("publicKey", params.publicKey)
                        }
                        ws.send(login.toString())
                    }
                }

                override fun onMessage(ws: WebSocket, text: String) {
                    // Emitting in a coroutine keeps the OkHttp reader thread from suspending when
                    // the 128-slot buffer is full; started on this thread, it emits (or queues to
                    // emit) before the next frame is read, so events keep their arrival order.
                    scope.launch(start = CoroutineStart.UNDISPATCHED) {
                        try {
                            // A frame that is not a JSON object throws here and is dropped without
                            // any event.
                            _events.emit(JSONObject(text))
                        } catch (_: Exception) {}
                    }
                }

                override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                    // Closes of sockets that were replaced or cleared, including the one
                    // disconnect closes after nulling webSocket, change nothing and start no
                    // retry.
                    if (webSocket !== ws) return
                    webSocket = null
                    _state.value = ConnectionState.Disconnected
                    // Returns at once after disconnect, because lastConnectParams is then null.
                    scheduleReconnect()
                }

                override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                    // Once open, only the stored socket may change state, as in onClosed; a socket that
                    // failed before opening retries too, unless a newer connect or a disconnect
                    // replaced it.
                    if (webSocket !== ws && (attempt.get() || latestAttempt !== attempt)) return
                    webSocket = null
                    _state.value = ConnectionState.Disconnected
                    Log.d(TAG, "Connection lost, will retry")
                    scheduleReconnect()
                }
            })
            superseded?.cancel()
        }
    }

    // ── Send ─────────────────────────────────────────────────────────────────

    fun send(json: JSONObject): Boolean {
        // Returns false when no socket has opened yet or when OkHttp refuses the frame; nothing is
        // queued for later.
        return webSocket?.send(json.toString()) ?: false
    }

    fun sendRaw(jsonString: String): Boolean {
        return webSocket?.send(jsonString) ?: false
    }

    fun sendPrivateMessage(from: String, to: String, payload: String, messageId: String, timestamp: String): Boolean {
        return send(JSONObject().apply {
            put("type", "private_message")
            put("from", from)
            put("to", to)
            put("payload", payload)
            put("timestamp", timestamp)
            put("messageId", messageId)
        })
    }

    fun sendGroupMessage(groupId: String, payload: String, messageId: String, timestamp: String): Boolean {
        return send(JSONObject().apply {
            put("type", "group_message")
            put("groupId", groupId)
            put("payload", payload)
            put("timestamp", timestamp)
            put("messageId", messageId)
        })
    }

    fun createGroup(name: String, members: List<String>): Boolean {
        return send(JSONObject().apply {
            put("type", "create_group")
            put("name", name)
            // The member names go out as a JSON array of strings.
            put("members", JSONArray(members))
        })
    }

    fun requestGroupHistory(groupId: String): Boolean {
        return send(JSONObject().apply {
            put("type", "group_history_request")
            put("groupId", groupId)
        })
    }

    /** Asks for the stored 1:1 history with [withUser]; answered by history_response. */
    fun requestHistory(withUser: String): Boolean {
        return send(JSONObject().apply {
            put("type", "history_request")
            put("with", withUser)
        })
    }

    /** Asks for every group this user is in; answered by one group_created per group. */
    fun requestGroups(): Boolean {
        return send(JSONObject().apply {
            put("type", "groups_request")
        })
    }

    /** Asks whether [name] is free; answered by username_check_result {name, available}. */
    fun checkUsername(name: String): Boolean {
        return send(JSONObject().apply {
            put("type", "check_username")
            put("name", name)
        })
    }

    /** Renames this account; answered by username_change_ok {newName} or username_change_error. */
    fun changeUsername(newName: String): Boolean {
        return send(JSONObject().apply {
            put("type", "change_username")
            put("newName", newName)
        })
    }

    fun leaveGroup(groupId: String): Boolean {
        return send(JSONObject().apply {
            put("type", "leave_group")
            put("groupId", groupId)
        })
    }

    /**
     * The result of send is dropped here and in the helpers below, so a frame sent while offline
     * is lost without notice.
     */
    fun sendTyping(from: String, to: String) {
        send(JSONObject().apply {
            put("type", "typing")
            put("from", from)
            put("to", to)
        })
    }

    fun sendConversationRead(from: String, to: String) {
        sendRaw(JSONObject().apply {
            put("type", "conversation_read")
            put("from", from)
            put("to", to)
        }.toString())
    }

    fun sendReadReceipt(from: String, to: String, messageId: String) {
        send(JSONObject().apply {
            put("type", "read_receipt")
            put("from", from)
            put("to", to)
            put("messageId", messageId)
        })
    }

    @Throws(JSONException::class)
    fun sendDeliveryReceipt(from: String, to: String, messageId: String) {
        send(JSONObject().apply {
            put("type", "message_delivered")
            put("from", from)
            put("to", to)
            put("messageId", messageId)
        })
    }

    /** Tells the server whether this user can be found by others */
    fun sendDiscoverable(username: String, discoverable: Boolean) {
        send(JSONObject().apply {
            put("type", "set_discoverable")
            put("from", username)
            put("discoverable", discoverable)
        })
    }

    fun sendFriendRequest(from: String, to: String) {
        send(JSONObject().apply {
            put("type", "friend_request")
            put("from", from)
            put("to", to)
        })
    }

    fun sendFriendResponse(from: String, to: String, accepted: Boolean) {
        send(JSONObject().apply {
            put("type", "friend_response")
            put("from", from)
            put("to", to)
            put("accepted", accepted)
        })
    }

    fun searchUser(from: String, query: String) {
        send(JSONObject().apply {
            put("type", "search")
            put("from", from)
            put("query", query)
        })
    }

    fun sendRemoveContact(target: String) {
        send(JSONObject().apply {
            put("type", "remove_contact")
            put("target", target)
        })
    }

    fun sendSettings(settings: JSONObject) {
        send(JSONObject().apply {
            put("type", "save_settings")
            put("settings", settings)
        })
    }

    fun sendAvatarShape(avatarShape: String) {
        send(JSONObject().apply {
            put("type", "set_avatar_shape")
            put("avatarShape", avatarShape)
        })
    }

    fun sendPresence(mode: String) {
        send(JSONObject().apply {
            put("type", "set_presence")
            put("presence", mode)
        })
    }

    // ── Reconnect ─────────────────────────────────────────────────────────────

    private fun scheduleReconnect() {
        // Without stored parameters, as after disconnect, no retry is scheduled.
        val params = lastConnectParams ?: return
        // Only one pending retry exists at a time; a new schedule replaces the old one.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(reconnectDelay)
            // The delay grows after each wait and is capped at 8000 ms: from 1000 it runs 1000,
            // 2000, 4000, 8000, 8000; from 5000 the next is 8000.
            reconnectDelay = minOf(reconnectDelay * 2, 8_000L)
            // The retry goes through connect, which cancels this job's reference and sets
            // Connecting again.
            connect(params)
        }
    }

    fun reconnectNow(force: Boolean = false) {
        val params = lastConnectParams ?: return
        // Without force, an open connection is left alone; a Connecting state still goes on to a
        // new connect, which supersedes the pending socket.
        if (!force && _state.value == ConnectionState.Connected) {
            return
        }
        reconnectJob?.cancel()
        // Retries after this call start from a short delay.
        reconnectDelay = 1000L
        if (force) {
            val cancelled = webSocket
            // Nulling first makes the cancelled socket's own onClosed or onFailure find it no
            // longer stored.
            webSocket = null
            try { cancelled?.cancel() } catch (_: Exception) {}
            _state.value = ConnectionState.Disconnected
        }
        connect(params)
    }

    fun queueSize(): Long {
        // Counts the bytes OkHttp still holds for sending, and 0 when no socket is open.
        return webSocket?.queueSize() ?: 0L
    }

    // ── Disconnect ───────────────────────────────────────────────────────────

    fun updateUsername(newUsername: String) {
        // Affects only the next connect or retry; the open session keeps its login name, and
        // nothing happens when no parameters are stored.
        lastConnectParams = lastConnectParams?.copy(username = newUsername)
    }

    fun disconnect() {
        reconnectJob?.cancel()
        // With the params cleared, scheduleReconnect and reconnectNow both return without
        // connecting; with the attempt cleared, a socket still opening closes unused.
        lastConnectParams = null
        latestAttempt = null
        pendingSocket?.cancel()
        // Code 1000 is the normal-closure status.
        webSocket?.close(1000, "Disconnecting")
        // Cleared right away so sends fail from this point on and the coming onClosed makes no
        // state change.
        webSocket = null
        _state.value = ConnectionState.Disconnected
    }
}
