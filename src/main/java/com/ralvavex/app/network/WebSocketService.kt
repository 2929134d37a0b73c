/*
 * Runs the app's long-lived foreground service, which keeps the server connection open and turns
 * each incoming server event into local state, notifications and UI broadcasts. onCreate builds
 * the repositories, pins the foreground notification, installs the voice and video call-end
 * callbacks, launches the background jobs, and registers a network callback, the watchdog and a
 * preference listener. onStartCommand connects with the stored credentials unless a connection
 * already exists. handleEvent switches on each event's type field and writes to the database
 * repositories, the preference store, notifications, chat heads and the call managers, launching
 * slower work into one shared IO scope. That scope uses a SupervisorJob so that one failed job
 * leaves the others running, and onDestroy cancels it.
 */
package com.ralvavex.app.network

import android.app.ActivityManager
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.crypto.CryptoManager
import com.ralvavex.app.model.Conversation
import com.ralvavex.app.model.Group
import com.ralvavex.app.notifications.NotificationHelper
import com.ralvavex.app.repository.ContactRepository
import com.ralvavex.app.repository.FileRepository
import com.ralvavex.app.repository.GroupRepository
import com.ralvavex.app.repository.MessageRepository
import com.ralvavex.app.ui.call.CallActivity
import com.ralvavex.app.ui.call.VideoCallActivity
import com.ralvavex.app.ui.chat.ChatActivity
import com.ralvavex.app.ui.chathead.ChatHeadService
import com.ralvavex.app.utils.AvatarShape
import com.ralvavex.app.utils.PreferenceManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class WebSocketService : Service() {
    /**
     * Every background job in the service runs here. With the SupervisorJob, an exception in one
     * launched child does not cancel its siblings, and onDestroy cancels them all together.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Assigned in onCreate before anything launches. handleEvent and the call-end callbacks read
     * these three fields, so reading one earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var messageRepo: MessageRepository
    internal lateinit var contactRepo: ContactRepository
    internal lateinit var groupRepo: GroupRepository
    /**
     * Stays null when registration fails, so onDestroy only unregisters a callback that was
     * actually registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Pushes the synced settings whenever a syncable preference changes. The
     * isApplyingRemoteSettings check stops values written while remote settings are being applied
     * from being pushed straight back. The push runs in scope, so the preference write itself
     * never waits on the network.
     */
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && PreferenceManager.isSyncableKey(key) &&
            !PreferenceManager.isApplyingRemoteSettings) {
            scope.launch { pushPreferenceSettings() }
        }
    }
    @Volatile var serviceStatusLabel: String = "Connected and secure"

    companion object {
        /**
         * Every startForeground call passes this id, so repeated calls replace the one service
         * notification and never add a second.
         */
        const val SERVICE_ID = 1

        /** The current time as UTC ISO-8601 with milliseconds (the server's format), for call-log entries. */
        fun makeTimestamp(): String {
            // A new SimpleDateFormat is built on each call because the class is not thread-safe
            // and callers run on the IO pool. The same pattern appears in the message_echo and
            // group_created branches.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            return sdf.format(Date())
        }

        /**
         * Results are emitted with no replay. A result emitted while nothing collects is lost.
         * With collectors present, up to 8 results buffer before emit suspends, which is why the
         * emit runs in its own coroutine and not inline in handleEvent.
         */
        val usernameCheckResults = MutableSharedFlow<Pair<String, Boolean>>(extraBufferCapacity = 8)
    }

    override fun onCreate() {
        super.onCreate()
        // The repositories must exist before the callbacks and the event listener start, because
        // both use them.
        messageRepo = MessageRepository(RalvavexApp.database)
        contactRepo = ContactRepository(RalvavexApp.database)
        groupRepo = GroupRepository(RalvavexApp.database)
        // The service is pinned to the foreground before any other work, so the notification is in
        // place while the connection and listeners are being set up.
        startForegroundCompat()
        setupCallEndedCallback()
        // These two jobs run for the life of the scope and stop only when onDestroy cancels it.
        scope.launch { listenForEvents() }
        scope.launch { observeConnectionForNotification(this@WebSocketService) }
        registerNetworkCallback()
        WatchdogReceiver.schedule(this)
        // Registered last, after the scope and repositories exist, because the listener launches
        // pushPreferenceSettings in scope.
        PreferenceManager.registerListener(prefsListener)
    }

    private fun startForegroundCompat() {
        // The label is read once here, so a later change to serviceStatusLabel appears only after
        // the next call to this method.
        val notification = NotificationHelper.buildServiceNotification(
            this,
            serviceStatusLabel
        )

        try {
            if (Build.VERSION.SDK_INT >= 34) {
                // API 34+: pass the foreground service type explicitly.
                startForeground(
                    SERVICE_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            } else if (Build.VERSION.SDK_INT >= 29) {
                // API 29 to 33 declare the data-sync type. Below 29 the two-argument overload is
                // the only one available.
                startForeground(
                    SERVICE_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            } else {
                startForeground(SERVICE_ID, notification)
            }
        } catch (e: Exception) {
            // If the typed call is rejected, the untyped call below is tried. If that also throws,
            // the service keeps running without a foreground notification.
            Log.e("WebSocketService", "startForeground failed: ${e.message}")
            // Fall back to the two-arg version so the service can still start.
            try { startForeground(SERVICE_ID, notification) } catch (_: Exception) {}
        }
    }

    private fun registerNetworkCallback() {
        try {
            // A missing ConnectivityManager or any registration exception leaves networkCallback
            // null, and the service keeps running without network notifications.
            val cm = getSystemService(ConnectivityManager::class.java) ?: return
            val cb = NetworkAvailableCallback()
            cm.registerDefaultNetworkCallback(cb)
            networkCallback = cb
        } catch (_: Exception) {}
    }

    /**
     * Replaces any earlier onCallEnded handler on both managers, so only the latest service
     * instance logs calls. Each handler launches in scope, so after onDestroy cancels the scope,
     * an ended call adds no history entry.
     */
    private fun setupCallEndedCallback() {
        // Voice calls — log to call history
        CallManager.onCallEnded = { peer, durationSecs, reason ->
            val me      = PreferenceManager.getUsername()
            when (reason) {
                // Missed calls pass true as the first argument and rejected calls pass false,
                // whatever the call's direction.
                CallManager.EndReason.MISSED   -> {
                    scope.launch { insertCallEndedMessage(true, me, peer, "missed", durationSecs) }
                }
                CallManager.EndReason.REJECTED -> {
                    scope.launch { insertCallEndedMessage(false, me, peer, "rejected", durationSecs) }
                }
                else -> {
                    // An answered incoming call is stored with the peer as its sender.
                    val incoming = CallManager.isIncoming
                    // For every other end reason, the flag follows CallManager.isIncoming. For
                    // example, an outgoing call that was hung up normally gives false and the
                    // label "outgoing", and an answered incoming call gives true and "incoming".
                    val direction = if (incoming) "incoming" else "outgoing"
                    scope.launch { insertCallEndedMessage(incoming, me, peer, direction, durationSecs) }
                }
            }
        }
        // Video calls — same pattern
        VideoCallManager.onCallEnded = { peer, durationSecs, reason ->
            val me     = PreferenceManager.getUsername()
            when (reason) {
                // Same mapping as the voice handler, but it reads VideoCallManager.isIncoming, so
                // each kind of call is judged by its own manager's state.
                VideoCallManager.EndReason.MISSED   -> {
                    scope.launch { insertCallEndedMessage(true, me, peer, "missed", durationSecs) }
                }
                VideoCallManager.EndReason.REJECTED -> {
                    scope.launch { insertCallEndedMessage(false, me, peer, "rejected", durationSecs) }
                }
                else -> {
                    val incoming = VideoCallManager.isIncoming
                    val direction = if (incoming) "incoming" else "outgoing"
                    scope.launch { insertCallEndedMessage(incoming, me, peer, direction, durationSecs) }
                }
            }
        }
    }

    // START_STICKY so if the system kills the process, it restarts
    // and onCreate reinitializes with saved preferences.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Keep the foreground notification active on every start, including OS restarts.
        startForegroundCompat()
        // The foreground notification and the watchdog are refreshed before the connection check,
        // so they are renewed even on the early return.
        WatchdogReceiver.schedule(this)

        // An existing connection is left alone. A repeated start never opens a second socket or
        // re-sends login parameters.
        if (WebSocketManager.state.value == WebSocketManager.ConnectionState.Connected) {
            return START_STICKY
        }
        val serverUrl = PreferenceManager.getServerUrl()
        val serverPassword = PreferenceManager.getServerPassword()
        val username = PreferenceManager.getUsername()
        // A device that has never been marked registered connects in sign-up mode. The register_ok
        // event is what sets the flag for later starts.
        val isSignUp = !PreferenceManager.isRegistered()

        // With a blank server URL or username, no connection is attempted, but the service still
        // stays sticky and in the foreground.
        if (serverUrl.isNotBlank() && username.isNotBlank()) {
            // The stored key pair is used when ensureConsistentRsaKeyPair reports success and the
            // public key can be read. Otherwise a new pair is generated, and its public half is
            // sent as Base64.
            val publicKeyBase64 = if (CryptoManager.ensureConsistentRsaKeyPair()) {
                CryptoManager.getRsaPublicKey()?.let { CryptoManager.publicKeyToBase64(it) }
                    ?: CryptoManager.publicKeyToBase64(CryptoManager.generateRsaKeyPair().public)
            } else {
                CryptoManager.publicKeyToBase64(CryptoManager.generateRsaKeyPair().public)
            }

            // ConnectParams carries the sign-up flag and the public key, so a single call serves
            // both first registration and later logins.
            WebSocketManager.connect(
                WebSocketManager.ConnectParams(
                    serverUrl = serverUrl,
                    serverPassword = serverPassword,
                    username = username,
                    isRegistering = isSignUp,
                    publicKey = publicKeyBase64
                )
            )
        }
        // START_STICKY asks the system to recreate the service after it kills the process. The
        // recreated instance runs onCreate again and reconnects from preferences here.
        return START_STICKY
    }

    /**
     * Handles one server event chosen by its type field; unknown types fall through and are
     * ignored. Most preference writes and broadcasts switch to Dispatchers.Main, while database
     * calls run on the caller's context. Follow-up work such as history sync, downloads and
     * deletions is launched into scope, so this method does not wait for it. A bare return exits
     * the whole method, not just the branch.
     */
    internal suspend fun handleEvent(json: JSONObject) {
        val type = json.optString("type")
        when (type) {
            "login_ok" -> {
                val serverDisplay = json.optString("displayName", "")
                val signupName = json.optString("signupName", "")
                // Setup is marked complete before anything else. From then on, login_error, error
                // and a failed challenge signature no longer broadcast login errors.
                withContext(Dispatchers.Main) { PreferenceManager.setSetupComplete(true) }
                val settingsJson = json.optJSONObject("settings")
                if (settingsJson != null) {
                    withContext(Dispatchers.Main) { restoreSettings(settingsJson) }
                }
                // After the restore: the name is a synced key, and its push sends the settings as they now stand.
                withContext(Dispatchers.Main) { saveSignupDisplayNames(serverDisplay, signupName) }
                // The shape is applied only when the key is present, not JSON null, and not blank
                // after trimming, so a missing value leaves the current chat-head shape unchanged.
                if (json.has("avatarShape") && !json.isNull("avatarShape")) {
                    val avatarShape = json.optString("avatarShape", "").trim()
                    if (avatarShape.isNotBlank()) {
                        withContext(Dispatchers.Main) { setChatHeadShape(avatarShape) }
                    }
                }
                // Sent once all name and shape changes are stored, so listeners read the final
                // values.
                withContext(Dispatchers.Main) { PreferenceManager.notifyNamesChanged() }
                withContext(Dispatchers.Main) { broadcastLoginOk() }
                // Restore our own profile picture from the server
                if (!json.optBoolean("hasPic", false)) {
                    withContext(Dispatchers.Main) { PreferenceManager.setProfilePicturePath("") }
                } else {
                    val localPath = FileRepository.downloadOwnProfilePic(this)
                    if (localPath != null) {
                        withContext(Dispatchers.Main) { PreferenceManager.setProfilePicturePath(localPath) }
                        sendBroadcast(Intent("com.ralvavex.PROFILE_PIC_RESTORED"))
                    }
                }
                // Restore our own banner if the server has one and it is missing locally
                val serverHasBanner = json.optBoolean("hasBanner", false)
                // The banner is fetched only when the server has one and the file at the stored
                // path does not exist, so an existing local banner is never downloaded again.
                if (serverHasBanner && !File(PreferenceManager.getBannerPicPath()).exists()) {
                    val localPath = FileRepository.downloadOwnBannerPic(this)
                    if (localPath != null) {
                        withContext(Dispatchers.Main) { PreferenceManager.setBannerPicPath(localPath) }
                    }
                }
                // Resend text messages that never reached the server; one that cannot be encrypted
                // (no stored peer key or own key pair) stays pending and is never sent plain.
                val pending = RalvavexApp.database.messageDao().getPendingOutgoing()
                val me = PreferenceManager.getUsername()
                for (msg in pending) {
                    // Attachments and rows with no stored text are skipped here, so only plain
                    // text messages are re-sent.
                    if (msg.attachmentId != null) continue
                    val text = msg.encryptedPayload ?: continue
                    try {
                        val contact = RalvavexApp.database.contactDao().getContact(msg.toUser)
                        val publicKey = contact?.publicKey?.ifBlank { null }
                        // The stored text is encrypted again for each attempt with the contact's
                        // current public key. An exception from encryption or sending is caught
                        // per message, so one failure does not stop the rest of the loop.
                        val payload = if (publicKey != null && CryptoManager.hasRsaKeyPair()) {
                            CryptoManager.encryptE2E(text, publicKey)
                        } else {
                            continue
                        }
                        // The original messageId and timestamp are reused, so the server and the
                        // peer see the same message rather than a new one.
                        WebSocketManager.sendPrivateMessage(me, msg.toUser, payload, msg.messageId, msg.timestamp)
                    } catch (_: Exception) {}
                }
                // Group sync is launched separately so that login_ok processing can finish without
                // waiting for it.
                scope.launch { syncStoredGroups() }
            }

            "register_ok" -> {
                // Once set, later starts of onStartCommand connect as a login instead of a
                // sign-up.
                PreferenceManager.setRegistered(true)
                withContext(Dispatchers.Main) {
                    sendBroadcast(Intent("com.ralvavex.REGISTER_OK").setPackage(packageName))
                }
            }

            "username_check_result" -> {
                val name      = json.optString("name")
                val available = json.optBoolean("available")
                // Results with a blank name are dropped. Otherwise the name and its availability
                // are paired so that a collector can match the result to the name it asked about.
                if (name.isNotBlank()) scope.launch { usernameCheckResults.emit(name to available) }
            }

            "username_change_ok" -> {
                val newName = json.optString("newName")
                if (newName.isNotBlank()) {
                    // Both the stored username and the connection manager's copy are updated, so
                    // later outgoing messages use the new name.
                    PreferenceManager.setUsername(newName)
                    WebSocketManager.updateUsername(newName)
                }
            }

            "username_change_error" -> {
            }

            "auth_challenge" -> {
                val nonce = json.optString("nonce")
                // A blank nonce ends handling with no reply.
                if (nonce.isBlank()) return
                // The nonce is signed with the device's RSA private key, and the signature goes
                // back as auth_response over the raw socket.
                val signature = CryptoManager.signRsaChallenge(nonce)
                if (signature != null) {
                    val response = JSONObject().put("type", "auth_response").put("signature", signature)
                    WebSocketManager.sendRaw(response.toString())
                } else {
                    Log.e("WebSocketService", "RSA challenge signing failed — private key missing or corrupt?")
                    // A signing failure reaches the UI only before setup is complete. After that
                    // it is only logged.
                    if (!PreferenceManager.isSetupComplete()) {
                        withContext(Dispatchers.Main) { broadcastLoginError() }
                    }
                }
            }

            "login_error" -> {
                val message = json.optString("message", "Login failed. Please check your credentials.")
                // Login errors are shown only during first setup. Once setup is complete they are
                // ignored, and the stored account is left as it is.
                if (!PreferenceManager.isSetupComplete()) {
                    withContext(Dispatchers.Main) { broadcastLoginError(message) }
                }
            }

            "error" -> {
                // A generic error event is treated as a login failure only before setup is
                // complete. After that it is ignored.
                if (!PreferenceManager.isSetupComplete()) {
                    val message = json.optString("message", "Login failed. Please check your credentials.")
                    withContext(Dispatchers.Main) { broadcastLoginError(message) }
                }
            }

            "friend_request" -> {
                val from = json.optString("from")
                if (from.isNotBlank()) {
                    // The pending request is stored before the notification is shown, so the
                    // screen the notification opens can find it.
                    contactRepo.addFriendRequest(from)
                    NotificationHelper.showFriendRequestNotification(this, from)
                }
            }

            "friend_accepted" -> {
                val name = json.optString("name")
                if (name.isNotBlank()) {
                    contactRepo.confirmFriend(name)
                    // Clearing the local deletion mark stops a later contacts_list from asking the
                    // server to remove this contact again. A blank publicKey leaves the stored key
                    // unchanged.
                    PreferenceManager.removeDeletedContact(name)
                    val pubKey = json.optString("publicKey").ifBlank { null }
                    if (pubKey != null) RalvavexApp.database.contactDao().updatePublicKey(name, pubKey)
                    NotificationHelper.cancelFriendRequestNotification(this)
                }
            }

            "friend_declined" -> {
                val name = json.optString("name")
                // A declined request removes the contact row entirely.
                if (name.isNotBlank()) contactRepo.deleteContact(name)
            }

            "private_message" -> {
                val from = json.optString("from")
                var payload = json.optString("payload")
                val timestamp = json.optString("timestamp")
                val messageId = json.optString("messageId")
                if (from.isNotBlank() && messageId.isNotBlank()) {
                    // Without a local key pair, the payload is used exactly as received. With one,
                    // decryptIfE2E either returns the plaintext or null.
                    if (CryptoManager.hasRsaKeyPair()) {
                        val decrypted = CryptoManager.decryptIfE2E(payload)
                        if (decrypted != null) {
                            payload = decrypted
                        } else {
                            // When decryption fails, a fresh public key for the sender is
                            // requested, and a fixed notice is stored and shown instead of the
                            // message text.
                            scope.launch { requestPublicKey(from) }
                            payload = "🔒 Message couldn't be decrypted — your key was refreshed automatically. Ask your contact to resend this message."
                        }
                    }
                    // Plain text is not valid JSON and makes the parse throw, so attJson is null.
                    // Only a JSON object with an _att member takes the attachment path.
                    val attJson = try { JSONObject(payload).optJSONObject("_att") } catch (_: Exception) { null }
                    if (attJson != null) {
                        val fileId   = attJson.optString("fileId")
                        val fileName = attJson.optString("name")
                        val mimeType = attJson.optString("mime")
                        val fileSize = attJson.optLong("size")
                        messageRepo.insertIncomingAttachment(from, PreferenceManager.getUsername(), fileId, fileName, mimeType, fileSize, timestamp, messageId)
                        // The sender's timestamp is passed to markOutgoingReadUpTo, and a delivery
                        // receipt goes back for this messageId after the message is stored.
                        if (timestamp.isNotBlank()) messageRepo.markOutgoingReadUpTo(from, timestamp)
                        WebSocketManager.sendDeliveryReceipt(PreferenceManager.getUsername(), from, messageId)
                        // Pre-load videos into the cache so they play from local storage.
                        precacheVideo(fileId, mimeType)
                        val overlayOpen = ChatHeadService.overlayContactId == from
                        val overlayAtBottom = ChatHeadService.overlayAtBottom
                        val viewingChat = ChatActivity.activeChatContact == from
                        // No notification is shown while the chat is open, or while this sender's
                        // overlay is open and scrolled to the bottom, since the message is then
                        // already visible.
                        val suppressNotif = viewingChat || (overlayOpen && overlayAtBottom)
                        if (!suppressNotif) {
                            NotificationHelper.showMessageNotification(this, from, "📎 $fileName")
                        }
                        val atBottom = ChatHeadService.overlayAtBottom
                        // A chat head is shown when chat heads are enabled, overlays are allowed
                        // and the chat is not open. Even with those off, an open overlay for this
                        // sender that is scrolled up is refreshed through the else branch.
                        if (PreferenceManager.getChatHeads() && canDrawOverlay() && ChatActivity.activeChatContact != from) {
                            ChatHeadService.show(this, from, "📎 $fileName")
                        } else if (overlayOpen && !atBottom) {
                            ChatHeadService.show(this, from, "📎 $fileName")
                        }
                    } else {
                        // Update announcements: point the download link at the server's public base
                        // and announce the update to the app.
                        if (from == "Silvershire Updates" && payload.contains("/download")) {
                            // The relative apk path in the text is replaced with an absolute URL
                            // on the server's public base, and the rewritten text is both
                            // broadcast and stored.
                            val serverBase = FileRepository.publicHttpBase()
                            val downloadUrl = "$serverBase/download/silvershire-inn.apk"
                            payload = payload.replace("/download/silvershire-inn.apk", downloadUrl)
                            val intent = Intent("com.ralvavex.UPDATE_AVAILABLE")
                            intent.putExtra("from", from)
                            intent.putExtra("url", downloadUrl)
                            intent.putExtra("text", payload)
                            intent.setPackage(packageName)
                            sendBroadcast(intent)
                        }
                        messageRepo.insertIncoming(from, PreferenceManager.getUsername(), payload, timestamp, messageId)
                        if (timestamp.isNotBlank()) messageRepo.markOutgoingReadUpTo(from, timestamp)
                        WebSocketManager.sendDeliveryReceipt(PreferenceManager.getUsername(), from, messageId)
                        // Notification and chat-head text is cut to 60 characters. A 75-character
                        // message becomes its first 60 characters plus "...", while a 60-character
                        // message is shown whole.
                        val preview = if (payload.length > 60) payload.take(60) + "..." else payload
                        val overlayOpen = ChatHeadService.overlayContactId == from
                        val overlayAtBottom = ChatHeadService.overlayAtBottom
                        val viewingChat = ChatActivity.activeChatContact == from
                        val suppressNotif = viewingChat || (overlayOpen && overlayAtBottom)
                        if (!suppressNotif) {
                            NotificationHelper.showMessageNotification(this, from, preview)
                        }
                        val atBottom = ChatHeadService.overlayAtBottom
                        if (PreferenceManager.getChatHeads() && canDrawOverlay() && ChatActivity.activeChatContact != from) {
                            ChatHeadService.show(this, from, preview)
                        } else if (overlayOpen && !atBottom) {
                            ChatHeadService.show(this, from, preview)
                        }
                    }
                }
            }

            "message_echo" -> {
                val from = json.optString("from")
                val to = json.optString("to")
                val payload = json.optString("payload")
                // An echo with no timestamp gets the current UTC time, in the same format as
                // makeTimestamp.
                val timestamp = json.optString("timestamp").ifBlank {
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    sdf.format(Date())
                }
                val messageId = json.optString("messageId")
                // Only echoes of messages sent by this account, with a recipient, a payload and an
                // id, are stored. Storing runs in its own coroutine.
                if (from == PreferenceManager.getUsername() && to.isNotBlank() && payload.isNotBlank() && messageId.isNotBlank()) {
                    scope.launch {
                        storeMessageEcho(this@WebSocketService, messageId, payload, from, to, timestamp)
                    }
                }
            }

            "message_sent" -> {
                val messageId = json.optString("messageId")
                // The three receipts below update a message found by its id, and each ignores a
                // blank id.
                if (messageId.isNotBlank()) messageRepo.markServerAck(messageId)
            }

            "message_delivered" -> {
                val messageId = json.optString("messageId")
                if (messageId.isNotBlank()) messageRepo.markDelivered(messageId)
            }

            "read_receipt" -> {
                val messageId = json.optString("messageId")
                if (messageId.isNotBlank()) messageRepo.markRead(messageId)
            }

            "conversation_read" -> {
                // The peer's name is read from "with", falling back to "to".
                val from = json.optString("with").ifBlank { json.optString("to") }
                if (from.isNotBlank()) {
                    scope.launch { markUserRead(this@WebSocketService, from) }
                }
            }

            "message_deleted" -> {
                val messageId = json.optString("messageId")
                if (messageId.isNotBlank()) messageRepo.markDeleted(messageId)
            }

            "account_wiped" -> {
                // Calls are ended before local data is cleared.
                endActiveCalls()
                // The local wipe reads the picture and banner paths, so the preferences go after it.
                clearLocalAccountData()
                withContext(Dispatchers.Main) { PreferenceManager.clearAll() }
                withContext(Dispatchers.Main) {
                    sendBroadcast(Intent("com.ralvavex.ACCOUNT_WIPED").setPackage(packageName))
                }
                // Only account_wiped sends the user back to identity creation. The wipe_complete
                // branch below performs the same wipe and broadcast but stays where it is.
                redirectToCreateIdentityWiped()
            }

            "wipe_complete" -> {
                endActiveCalls()
                // The local wipe reads the picture and banner paths, so the preferences go after it.
                clearLocalAccountData()
                withContext(Dispatchers.Main) { PreferenceManager.clearAll() }
                withContext(Dispatchers.Main) {
                    sendBroadcast(Intent("com.ralvavex.ACCOUNT_WIPED").setPackage(packageName))
                }
            }

            "profile_updated" -> {
                val from = json.optString("name")
                if (from.isNotBlank()) {
                    // Update display name / handle immediately
                    val displayName = json.optString("displayName", "")
                    // A blank display name leaves the stored one unchanged. A non-blank one is
                    // saved and announced for this contact only.
                    if (displayName.isNotBlank()) {
                        PreferenceManager.setContactDisplayName(from, displayName)
                        PreferenceManager.notifyNamesChanged(from)
                    }
                    if (json.has("avatarShape") && !json.isNull("avatarShape")) {
                        val avatarShape = json.optString("avatarShape", "").trim()
                        if (avatarShape.isNotBlank()) {
                            PreferenceManager.setContactAvatarShape(from, avatarShape)
                            // Update bubble avatar in ChatHeadService if this is our own shape
                            if (from == PreferenceManager.getUsername()) {
                                // When the update is for our own account, the server's shape is
                                // also converted into the chat-head preference key.
                                PreferenceManager.setChatHeadShape(AvatarShape.fromServer(avatarShape).prefKey())
                            }
                            // Refresh the chat head avatar and notify open screens of the new shape.
                            ChatHeadService.refreshContactAvatar(this@WebSocketService, from)
                            sendBroadcast(Intent("com.ralvavex.PROFILE_UPDATED").apply {
                                putExtra("username", from)
                                putExtra("avatarShape", avatarShape)
                                setPackage(packageName)
                            })
                        }
                    }
                    // The profile picture is fetched on every profile_updated event, whichever
                    // fields the event carried.
                    scope.launch { fetchProfilePic(this@WebSocketService, from) }
                }
            }

            "public_key_response" -> {
                val name = json.optString("name")
                // A blank key is turned into null, so a response with no key never overwrites a
                // stored one.
                val pk = json.optString("publicKey").let { if (it.isBlank()) null else it }
                if (name.isNotBlank() && pk != null)
                    RalvavexApp.database.contactDao().updatePublicKey(name, pk)
            }

            "file_shared" -> {
                val from = json.optString("from")
                val fileName = json.optString("fileName")
                if (from.isNotBlank() && fileName.isNotBlank()) {
                    // Only a notification is shown. Nothing is stored, and the notification is not
                    // suppressed even when the sender's chat is open.
                    NotificationHelper.showMessageNotification(this, from, "📎 $fileName")
                }
            }

            "group_created" -> {
                val groupId = json.optString("groupId")
                val groupName = json.optString("name")
                val createdBy = json.optString("createdBy")
                // This fallback time is computed even when the event carries a timestamp, and it
                // is used only when that key is missing.
                val fallbackSdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                fallbackSdf.timeZone = TimeZone.getTimeZone("UTC")
                val timestamp = json.optString("timestamp", fallbackSdf.format(Date()))
                val members = json.optJSONArray("members") ?: JSONArray()
                // The check comes after the fallback is prepared, so a blank groupId ends handling
                // before anything is stored.
                if (groupId.isBlank()) return
                // Members are read one by one and written back as a JSON array string, which is
                // the form stored in Group.
                val memberList = (0 until members.length()).map { members.getString(it) }
                groupRepo.upsertGroup(Group(groupId, groupName, JSONArray(memberList).toString(), createdBy, timestamp))
                // A conversation row with the group's name and the preview "Group created" is
                // added next to the group, and the group's history is then requested in the
                // background.
                RalvavexApp.database.conversationDao().insertConversation(
                    Conversation(groupId, "Group created", timestamp, 0, groupName)
                )
                scope.launch { requestGroupHistory(groupId) }
            }

            "history_response" -> {
                // The peer name is read from "with", falling back to "withUser". A missing
                // messages array or a blank peer ends handling.
                val with = json.optString("with").ifBlank { json.optString("withUser") }
                val msgs = json.optJSONArray("messages") ?: return
                if (with.isBlank()) return
                val username = PreferenceManager.getUsername()
                scope.launch { syncHistory(msgs, username, with, json) }
            }

            "call_offer", "call_accept", "call_reject", "call_end" -> {
                val from = json.optString("from")
                if (from.isNotBlank()) {
                    // The call manager sees the signal before any UI starts, so the call screen
                    // finds the call state already set.
                    CallManager.handleSignal(type, from)
                    when (type) {
                        "call_offer" -> {
                            NotificationHelper.showIncomingCallNotification(this, from)
                            // If starting the call screen throws, the incoming-call notification
                            // shown above is still there.
                            try { startActivity(CallActivity.incomingIntent(this, from)) }
                            catch (_: Exception) {}
                        }
                        "call_reject", "call_end" -> NotificationHelper.cancelCallNotification(this)
                    }
                }
            }

            "online_status" -> {
                val name = json.optString("name")
                val online = json.optBoolean("online")
                val lastSeen = if (json.has("lastSeen")) json.optString("lastSeen") else null
                // presenceProvided is true when either key is present, even as JSON null, while
                // modeRaw stays null in that case. For example, {"presence": null} gives true and
                // null.
                val presenceProvided = json.has("presence") || json.has("mode")
                val modeRaw = when {
                    json.has("presence") && !json.isNull("presence") -> json.optString("presence")
                    json.has("mode") && !json.isNull("mode") -> json.optString("mode")
                    else -> null
                }
                if (name.isNotBlank()) {
                    contactRepo.setOnlineStatus(name, online)
                    OnlineStatusManager.setStatus(name, online, lastSeen, modeRaw, presenceProvided)
                }
            }

            "presence_ok" -> {
                val raw = json.optString("presence").ifBlank { json.optString("mode") }
                // A value that normalizePresenceMode does not recognise returns null and is
                // ignored.
                val mode = OnlineStatusManager.normalizePresenceMode(raw)
                if (mode != null) withContext(Dispatchers.Main) { applyRemotePresenceMode(mode) }
            }

            "banner_updated" -> {
                val name = json.optString("name")
                if (name.isNotBlank()) {
                    scope.launch { fetchBannerPic(this@WebSocketService, name) }
                }
            }

            // ── Group events ─────────────────────────────────────────────────
            "group_message" -> {
                val groupId = json.optString("groupId")
                val from    = json.optString("from")
                val payload = json.optString("payload")
                val ts      = json.optString("timestamp")
                val msgId   = json.optString("messageId")
                if (groupId.isBlank() || msgId.isBlank()) return
                // Messages for groups not stored locally are dropped, because the group's name is
                // needed to store and notify.
                val group = groupRepo.getGroup(groupId) ?: return
                // Skip our own messages and duplicates
                if (from.isNotBlank() && from == PreferenceManager.getUsername()) return
                // A message whose id is already stored is skipped, so a repeated delivery adds no
                // row and no second notification.
                if (messageRepo.getMessageById(msgId) != null) return
                messageRepo.insertGroupIncoming(from, groupId, group.name, payload, ts, msgId)
                // Attachments that are videos start caching after the message row is stored. A
                // payload that is not JSON is simply skipped.
                try {
                    val att = JSONObject(payload).optJSONObject("_att")
                    if (att != null) precacheVideo(att.optString("fileId"), att.optString("mime"))
                } catch (_: Exception) {}
                // The preview body is the _sys text, or the attachment name ("file" when unnamed),
                // or the plain text cut to 40 characters. For example, a 50-character text becomes
                // 40 characters plus "…".
                val body = try {
                    val j = JSONObject(payload)
                    when {
                        j.has("_sys") -> j.optString("_sys", "")
                        j.has("_att") -> "📎 " + j.getJSONObject("_att").optString("name", "file")
                        payload.length > 40 -> payload.take(40) + "…"
                        else -> payload
                    }
                } catch (_: Exception) {
                    if (payload.length > 40) payload.take(40) + "…" else payload
                }
                val preview = if (from.isNotBlank()) "$from: $body" else body
                // A message with a blank sender is stored but produces no notification and no chat
                // head.
                if (from.isNotBlank()) {
                    val overlayOpen = ChatHeadService.overlayContactId == groupId
                    val atBottom = ChatHeadService.overlayAtBottom
                    val viewingChat = ChatActivity.activeChatContact == groupId
                    val suppressNotif = viewingChat || (overlayOpen && atBottom)
                    if (!suppressNotif) {
                        NotificationHelper.showGroupMessageNotification(this, groupId, group.name, from, body)
                    }
                    // Same chat-head rule as private messages, keyed by groupId instead of the
                    // sender.
                    if (PreferenceManager.getChatHeads() && canDrawOverlay() && ChatActivity.activeChatContact != groupId) {
                        ChatHeadService.showGroup(this, groupId, group.name, preview)
                    } else if (overlayOpen && !atBottom) {
                        ChatHeadService.showGroup(this, groupId, group.name, preview)
                    }
                }
            }

            "group_updated" -> {
                val groupId      = json.optString("groupId")
                // A missing members array or a blank groupId ends handling. The array is passed on
                // as its JSON string.
                val memberArr    = json.optJSONArray("members") ?: return
                if (groupId.isBlank()) return
                val memberJson   = memberArr.toString()
                scope.launch { updateGroupMembers(this@WebSocketService, groupId, memberJson) }
            }

            "group_history_response" -> {
                val groupId = json.optString("groupId")
                val msgs    = json.optJSONArray("messages") ?: return
                if (groupId.isBlank()) return
                // History for a group that is not stored locally is ignored.
                val group = groupRepo.getGroup(groupId) ?: return
                val me = PreferenceManager.getUsername()
                scope.launch { saveGroupMessages(msgs, me, groupId, group) }
            }

            // ── Contacts list ────────────────────────────────────────────────
            "contacts_list" -> {
                val arr = json.optJSONArray("contacts") ?: return
                val me = PreferenceManager.getUsername()
                val deleted = PreferenceManager.getDeletedContacts()
                val pkMap = json.optJSONObject("publicKeys")
                val picMap = json.optJSONObject("contactPics")
                val bannerMap = json.optJSONObject("contactBanners")
                val namesMap = json.optJSONObject("displayNames")
                val shapeMap = json.optJSONObject("contactAvatarShapes")
                // Every listed name except our own goes into serverContacts, including names
                // deleted on this device. The pruning below therefore keeps those names, and
                // history is requested for them too.
                val serverContacts = LinkedHashSet<String>()
                val contactsWithPics = ArrayList<String>()
                val contactsWithBanners = ArrayList<String>()
                for (i in 0 until arr.length()) {
                    val name = arr.getString(i)
                    if (name == me) continue
                    serverContacts.add(name)
                    // A name deleted on this device gets a removal sent to the server instead of
                    // being added back.
                    if (deleted.contains(name)) {
                        // Removed on this device: ask the server to drop it as well
                        WebSocketManager.sendRemoveContact(name)
                        continue
                    }
                    // The contact row is created or updated before its key, name and shape are
                    // written.
                    contactRepo.insertOrUpdateContact(name)
                    val pk = pkMap?.optString(name)?.ifBlank { null }
                    if (pk != null) RalvavexApp.database.contactDao().updatePublicKey(name, pk)
                    val hasPic = picMap?.optBoolean(name, false) ?: false
                    val hasBanner = bannerMap?.optBoolean(name, false) ?: false
                    if (hasPic) contactsWithPics.add(name)
                    if (hasBanner) contactsWithBanners.add(name)
                    val dn = namesMap?.optString(name, "") ?: ""
                    if (dn.isNotBlank()) PreferenceManager.setContactDisplayName(name, dn)
                    val avatarShape = shapeMap?.optString(name, "") ?: ""
                    if (avatarShape.isNotBlank()) PreferenceManager.setContactAvatarShape(name, avatarShape)
                }
                PreferenceManager.notifyNamesChanged()
                // Drop confirmed contacts the server no longer lists
                for (contact in contactRepo.getAllConfirmedContacts()) {
                    if (!serverContacts.contains(contact.username)) {
                        contactRepo.deleteContact(contact.username)
                    }
                }
                // Each history request, the group request and each picture or banner download runs
                // in its own coroutine, so one failure does not stop the others.
                for (contactName in serverContacts) {
                    scope.launch { WebSocketManager.requestHistory(contactName) }
                }
                scope.launch { WebSocketManager.requestGroups() }
                for (name in contactsWithPics) {
                    scope.launch { fetchProfilePic(this@WebSocketService, name) }
                }
                for (name in contactsWithBanners) {
                    scope.launch { prefetchContactBanner(name) }
                }
            }

            // ── Contact removed by peer ──────────────────────────────────────
            "contact_removed_by_peer" -> {
                val name = json.optString("name")
                if (name.isNotBlank()) {
                    // Calls with this peer end first. Marking the name deleted makes a later
                    // contacts_list send a removal for it rather than re-adding it.
                    endCallsWith(name)
                    withContext(Dispatchers.Main) { PreferenceManager.addDeletedContact(name) }
                    scope.launch { deleteConversationAndContact(name) }
                    withContext(Dispatchers.Main) { broadcastContactRemoved(name) }
                }
            }

            // ── Account deleted by the server ────────────────────────────────
            "account_deleted" -> {
                val msg = json.optString("message", "Your account has been deleted by the server administrator.")
                // Unlike account_wiped, this branch clears no local data. It ends calls,
                // broadcasts the message and redirects.
                endActiveCalls()
                withContext(Dispatchers.Main) { sendAccountDeletedBroadcast(msg) }
                redirectToCreateIdentity()
            }

            // ── Contact renamed ───────────────────────────────────────────────
            "contact_renamed" -> {
                val oldName = json.optString("oldName")
                val newName = json.optString("newName")
                if (oldName.isNotBlank() && newName.isNotBlank()) {
                    // The rename runs in the background, and blank old or new names are ignored.
                    scope.launch { contactRepo.renameContact(oldName, newName) }
                }
            }

            "public_key_updated" -> {
                val name = json.optString("name")
                val pk = json.optString("publicKey").ifBlank { null }
                if (name.isNotBlank() && pk != null) {
                    RalvavexApp.database.contactDao().updatePublicKey(name, pk)
                    Log.d("WebSocketService", "Updated public key for $name after key rotation")
                }
            }

            // ── Video-call signalling ─────────────────────────────────────────
            "video_call_offer", "video_call_accept", "video_call_reject", "video_call_end" -> {
                val from = json.optString("from")
                if (from.isNotBlank()) {
                    // Same flow as voice signalling, handled by VideoCallManager and its own
                    // screen and notification.
                    VideoCallManager.handleSignal(type, from)
                    when (type) {
                        "video_call_offer" -> {
                            NotificationHelper.showIncomingVideoCallNotification(this, from)
                            try { startActivity(VideoCallActivity.incomingIntent(this, from)) }
                            catch (_: Exception) {}
                        }
                        "video_call_reject", "video_call_end" -> NotificationHelper.cancelCallNotification(this)
                    }
                }
            }

            // ── Incoming audio frame (voice call) ─────────────────────────────
            "audio_frame" -> {
                val data = json.optString("data")
                // Frames with blank data are dropped. Otherwise the string is handed to the call
                // manager unchanged.
                if (data.isNotBlank()) CallManager.handleAudioFrame(data)
            }

            // ── Incoming video frame (video call) ─────────────────────────────
            "video_frame" -> {
                val data = json.optString("data")
                if (data.isNotBlank()) VideoCallManager.handleVideoFrame(data)
            }

            // ── Incoming video audio frame (video call) ────────────────────────
            "video_audio_frame" -> {
                val data = json.optString("data")
                if (data.isNotBlank()) VideoCallManager.handleAudioFrame(data)
            }
        }
    }

    /**
     * Wipe ALL local data for this account from the current device:
     *  • Disconnect the WebSocket
     *  • Cancel the watchdog
     *  • Clear every row from the local Room database
     *  • Remove all cached files on disk (profile picture, banner, contact pics)
     */
    private suspend fun clearLocalAccountData() {
        // 1. Disconnect WS and cancel the watchdog.
        WebSocketManager.disconnect()
        // Disconnecting and cancelling the watchdog come first, before any table or file is
        // cleared.
        WatchdogReceiver.cancel(this)

        // 2. Delete all local database rows.
        messageRepo.deleteAll()
        // Each repository clears its own table, and conversations are cleared through their DAO
        // directly.
        contactRepo.deleteAll()
        RalvavexApp.database.conversationDao().deleteAll()
        groupRepo.deleteAll()

        // 3. Remove cached image files from disk.
        PreferenceManager.getProfilePicturePath().takeIf { it.isNotBlank() }
            ?.let { runCatching { File(it).delete() } }
        // Each delete is wrapped in runCatching, so a file that cannot be removed does not stop
        // the rest of the wipe. Blank paths are skipped.
        PreferenceManager.getBannerPicPath().takeIf { it.isNotBlank() }
            ?.let { runCatching { File(it).delete() } }
        runCatching { File(filesDir, "contact_pics").listFiles()?.forEach { it.delete() } }

        // Presence state is cleared on the main thread last.
        withContext(Dispatchers.Main) { OnlineStatusManager.clear() }
    }

    /**
     * Downloads an incoming video into the cache in the background so that it
     * can later be played from local storage. Non-video files are skipped.
     */
    private fun precacheVideo(fileId: String, mime: String) {
        // Only non-blank ids with a video MIME type are cached.
        if (fileId.isBlank() || !mime.startsWith("video/")) return
        // "video/webm" gives ".webm", and any other video type, for example "video/quicktime",
        // gives ".mp4".
        val ext  = if (mime.contains("mp4")) ".mp4" else if (mime.contains("webm")) ".webm" else ".mp4"
        val dest = File(cacheDir, "viewer_${fileId}${ext}")
        // A fileId whose path resolves outside cacheDir, for example one containing "../"
        // segments, is rejected before anything is written.
        if (!dest.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) return
        // Already cached — skip the download entirely
        if (dest.exists() && dest.length() > 0) return
        scope.launch { precacheVideo(this@WebSocketService, fileId, ext, dest) }
    }

    /** Returns true if no process of this app runs with foreground importance. */
    private fun isAppInBackground(): Boolean {
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        // A null process list is treated as being in the background.
        val procs = am.runningAppProcesses ?: return true
        return procs.none {
            it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
            it.processName == packageName
        }
    }

    private fun canDrawOverlay(): Boolean {
        return Settings.canDrawOverlays(this)
    }

    /**
     * Binding is not supported; clients interact through broadcasts and the shared managers.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Called when the user swipes the app out of the recents list.
     * Schedules a quick watchdog restart before the default handling runs.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Exceptions from scheduling are ignored, so the default handling in super always runs.
        try { WatchdogReceiver.scheduleSoon(this) } catch (_: Exception) {}
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // The listener is removed first, so no new settings push can be launched while the scope
        // is being cancelled.
        PreferenceManager.unregisterListener(prefsListener)
        try { networkCallback?.let { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) } } catch (_: Exception) {}
        networkCallback = null
        // Cancelling the scope stops the event listener, the connection observer and all pending
        // jobs. The call-end callbacks set in onCreate remain assigned, but their launches no
        // longer run.
        scope.cancel()
        super.onDestroy()
    }
}
