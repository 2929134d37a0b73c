package com.ralvavex.app.ui.chat

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.crypto.CryptoManager
import com.ralvavex.app.model.Message
import com.ralvavex.app.network.WebSocketManager
import com.ralvavex.app.repository.FileRepository
import com.ralvavex.app.repository.MessageRepository
import com.ralvavex.app.repository.SharedFileInfo
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.formatTimestamp
import com.ralvavex.app.utils.nowIso
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Backs a private chat or, when groupId is set, a group chat.
class ChatViewModel(val contactUsername: String) : ViewModel() {

    val currentUser: String = PreferenceManager.getUsername()
    internal val repo = MessageRepository(RalvavexApp.database)

    // For group chat: holds the group's display name
    var groupName: String = ""
    // When non-null, sendMessage routes to sendGroupTextMessage(groupId) instead of sendPrivateTextMessage
    var groupId: String? = null

    /** Messages with this contact/group */
    val messages: Flow<List<Message>> =
        repo.getMessages(contactUsername)

    /** Live gallery of all attachments in this conversation */
    val attachments: Flow<List<Message>> =
        repo.getAttachments(contactUsername)

    // -- Typing indicator --
    internal val _isContactTyping = MutableStateFlow(false)
    val isContactTyping: StateFlow<Boolean> = _isContactTyping
    internal var typingTimeoutJob: Job? = null

    // -- Upload state --
    internal val _uploadState = MutableStateFlow<UploadState>(UploadState.Idle)
    val uploadState: StateFlow<UploadState> = _uploadState

    // -- Shared files --
    private val _sharedFiles = MutableStateFlow<List<SharedFileInfo>>(emptyList())
    val sharedFiles: StateFlow<List<SharedFileInfo>> = _sharedFiles

    // -- Download events: (fileName, saved) --
    internal val _downloadEvent = MutableSharedFlow<Pair<String, Boolean>>(extraBufferCapacity = 8)
    val downloadEvent: SharedFlow<Pair<String, Boolean>> = _downloadEvent

    private val pendingReceiptIds = mutableListOf<String>()

    // Active upload jobs by messageId, so they can be cancelled
    internal val activeUploadJobs = mutableMapOf<String, Job>()

    @Volatile internal var chatVisible = false

    init {
        // Mark all unread incoming messages as read, but keep receipt sending
        // gated on whether the chat screen is actually visible.
        viewModelScope.launch {
            val unreadIds = repo.markAllReadAndGetUnread(contactUsername)
            pendingReceiptIds += unreadIds
            if (chatVisible) flushPendingReceipts()
        }
        // Listen for incoming WS events
        viewModelScope.launch {
            WebSocketManager.events.collect(WebSocketEventCollector(this@ChatViewModel))
        }
    }

    fun setChatVisible(visible: Boolean) {
        chatVisible = visible
        if (visible) {
            viewModelScope.launch {
                val ids = repo.markAllReadAndGetUnread(contactUsername)
                for (id in ids) if (id !in pendingReceiptIds) pendingReceiptIds += id
                flushPendingReceipts()
                // Tell the server the whole conversation has been read (only with read receipts on).
                if (PreferenceManager.getReadReceipts()) WebSocketManager.sendConversationRead(currentUser, contactUsername)
            }
        }
    }

    internal fun flushPendingReceipts() {
        if (!chatVisible) return
        if (!PreferenceManager.getReadReceipts()) {
            pendingReceiptIds.clear()
            return
        }
        val ids = pendingReceiptIds.toList()
        pendingReceiptIds.clear()
        for (id in ids) sendReadReceipt(id)
    }

    internal fun sendReadReceipt(messageId: String) {
        if (!PreferenceManager.getReadReceipts()) return
        WebSocketManager.sendRaw(
            JSONObject().apply {
                put("type", "read_receipt")
                put("messageId", messageId)
                put("from", currentUser)
                put("to", contactUsername)
            }.toString()
        )
    }

    /** Clear typing indicator immediately. */
    fun clearContactTyping() {
        typingTimeoutJob?.cancel()
        _isContactTyping.value = false
    }

    // ----------------------------------------------------------------
    // Messaging
    // ----------------------------------------------------------------

    /**
     * Runs [send]; if it fails, forces a reconnect and retries up to 12 times,
     * 350 ms apart. Returns whether any attempt succeeded.
     */
    internal suspend fun sendWithRetry(label: String, send: () -> Boolean): Boolean {
        if (send()) return true
        Log.w("ChatViewModel", "$label: send failed; force reconnect and retry")
        WebSocketManager.reconnectNow(true)
        repeat(12) {
            delay(350)
            if (send()) {
                Log.i("ChatViewModel", "$label: retry succeeded")
                return true
            }
        }
        Log.e("ChatViewModel", "$label: send failed after reconnect retries; keeping message (isServerAck=false)")
        return false
    }

    fun sendMessage(text: String) {
        val gid = groupId
        if (gid != null) {
            // Group chat: route through sendGroupMessage
            sendGroupTextMessage(gid, text)
        } else {
            // Private chat
            sendPrivateTextMessage(text)
        }
    }

    private fun sendGroupTextMessage(gid: String, text: String) {
        val messageId = UUID.randomUUID().toString()
        val timestamp = nowIso()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repo.insertGroupOutgoing(
                    from = currentUser,
                    groupId = gid,
                    groupName = groupName,
                    text = text,
                    timestamp = timestamp,
                    messageId = messageId
                )
                sendWithRetry("group_message/$messageId") {
                    WebSocketManager.sendGroupMessage(gid, text, messageId, timestamp)
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "sendGroupMessage failed: ${e.message}", e)
            }
        }
    }

    private fun sendPrivateTextMessage(text: String) {
        val messageId = UUID.randomUUID().toString()
        val timestamp = nowIso()

        viewModelScope.launch(Dispatchers.IO) {
            try {
                repo.insertOutgoing(
                    from   = currentUser,
                    to     = contactUsername,
                    plaintext = text,
                    timestamp = timestamp,
                    messageId = messageId
                )

                // Without a key the row stays unsent, for the resend at the next login.
                val payload = encryptForContact(text) ?: return@launch
                sendWithRetry("private_message/$messageId") {
                    WebSocketManager.sendPrivateMessage(
                        from = currentUser,
                        to = contactUsername,
                        payload = payload,
                        messageId = messageId,
                        timestamp = timestamp
                    )
                }
            } catch (e: Exception) {
                Log.e("ChatViewModel", "sendMessage failed for $messageId: ${e.message}", e)
            }
        }
    }

    /**
     * Encrypt plaintext for the current contact if (a) we have their RSA public key
     * and (b) we have our own keypair. Returns the ciphertext on success, or null
     * (nothing may be sent) if either is missing or encryption throws.
     */
    internal suspend fun encryptForContact(plaintext: String): String? {
        return try {
            val row = RalvavexApp.database.contactDao().getContact(contactUsername)
            val pubKeyB64 = row?.publicKey?.takeIf { it.isNotBlank() }
            if (pubKeyB64 == null || !CryptoManager.hasRsaKeyPair()) {
                Log.w("ChatViewModel",
                    "E2E: not sending to $contactUsername - " +
                    if (pubKeyB64 == null) "no public key cached for this contact"
                    else "own RSA key pair missing")
                // Ask the server for the contact's public key.
                if (pubKeyB64 == null) requestPublicKey()
                null
            } else CryptoManager.encryptE2E(plaintext, pubKeyB64)
        } catch (e: Exception) {
            Log.w("ChatViewModel",
                "E2E encrypt failed (not sending): ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    private fun requestPublicKey() {
        WebSocketManager.sendRaw(JSONObject().apply {
            put("type", "get_public_key")
            put("target", contactUsername)
        }.toString())
    }

    /** Send a typing signal to the contact.
     *  Silenced when `typingIndicators` is turned off in settings. */
    fun sendTyping() {
        if (!PreferenceManager.getTypingIndicators()) return
        WebSocketManager.sendTyping(currentUser, contactUsername)
    }

    fun deleteForMe(msg: Message) {
        viewModelScope.launch { repo.markDeleted(msg.messageId) }
    }

    /** Delete for everyone - marks the message deleted locally and sends a
     *  delete signal so the contact's client can delete it too. */
    fun deleteForEveryone(msg: Message) {
        viewModelScope.launch {
            repo.markDeleted(msg.messageId)
            WebSocketManager.sendRaw(JSONObject().apply {
                put("type", "delete_message")
                put("to", contactUsername)
                put("messageId", msg.messageId)
                put("deleteForEveryone", true)
            }.toString())
        }
    }

    fun uploadAndSendFile(context: Context, uri: Uri) {
        val messageId = UUID.randomUUID().toString()
        val timestamp = nowIso()
        val job = viewModelScope.launch(Dispatchers.IO) {
            uploadAndSendFileJob(context, uri, timestamp, messageId)
        }
        activeUploadJobs[messageId] = job
    }

    /** Aborts an in-progress file upload for the given outgoing messageId
     *  and removes its message from the chat. */
    fun cancelUpload(messageId: String) {
        activeUploadJobs.remove(messageId)?.cancel()
        viewModelScope.launch(Dispatchers.IO) {
            repo.deleteMessage(messageId)
        }
    }

    fun uploadAndSendBytes(fileName: String, mimeType: String, bytes: ByteArray) {
        viewModelScope.launch(Dispatchers.IO) {
            _uploadState.value = UploadState.Uploading(fileName)
            sendBytesAsAttachment(fileName, mimeType, bytes)
        }
    }

    private suspend fun sendBytesAsAttachment(fileName: String, mimeType: String, bytes: ByteArray) {
        val key = groupId ?: contactUsername
        val fileId = FileRepository.uploadFile(key, fileName, mimeType, bytes) ?: run {
            _uploadState.value = UploadState.Error("Upload failed - check connection")
            return
        }
        val messageId = UUID.randomUUID().toString()
        val timestamp = nowIso()
        repo.insertOutgoingAttachment(
            from = currentUser, to = key, fileId = fileId,
            fileName = fileName, mimeType = mimeType,
            fileSize = bytes.size.toLong(),
            timestamp = timestamp, messageId = messageId,
            groupName = groupName
        )
        // Wrap _att so the recipient can parse it as an attachment
        val attPayload = JSONObject().apply {
            put("_att", JSONObject().apply {
                put("fileId", fileId)
                put("name", fileName)
                put("mime", mimeType)
                put("size", bytes.size.toLong())
            })
        }.toString()
        if (groupId == null) {
            val payload = encryptForContact(attPayload) ?: run {
                _uploadState.value = UploadState.Error("not sent - no encryption key for $contactUsername")
                return
            }
            sendWithRetry("private_bytes_attachment/$messageId") {
                WebSocketManager.sendPrivateMessage(
                    from = currentUser,
                    to = contactUsername,
                    payload = payload,
                    messageId = messageId,
                    timestamp = timestamp
                )
            }
        }
        _uploadState.value = UploadState.Success(fileName)
        delay(2000); _uploadState.value = UploadState.Idle
    }

    fun downloadAttachment(context: Context, msg: Message) {
        val fileId   = msg.attachmentId ?: return
        val fileName = msg.attachmentName ?: "file"
        val mimeType = msg.attachmentMime ?: "application/octet-stream"
        viewModelScope.launch(Dispatchers.IO) {
            saveAttachmentToDownloads(fileId, context, fileName, mimeType, this@ChatViewModel)
        }
    }

    /** Fetches the shared files of this conversation from the server. */
    fun loadSharedFiles() {
        viewModelScope.launch {
            _sharedFiles.value = FileRepository.getSharedFiles(contactUsername)
        }
    }

    /** Exports the full conversation as plain text.
     *  Returns the UTF-8 bytes. */
    suspend fun exportChatAsText(): ByteArray = withContext(Dispatchers.IO) {
        val msgs = repo.getMessages(contactUsername).first()
        buildString {
            append("Chat with $contactUsername - Bramblewood Lodge").appendLine()
            append("=".repeat(50)).appendLine()
            appendLine()
            msgs.forEach { m ->
                val who = if (m.isSent) "You" else contactUsername
                val ts  = formatTimestamp(m.timestamp)
                when {
                    m.isAttachment -> appendLine("[$ts] $who: [file] ${m.attachmentName}")
                    m.isDeleted    -> appendLine("[$ts] $who: [deleted]")
                    else           -> appendLine("[$ts] $who: ${m.encryptedPayload}")
                }
            }
        }.toByteArray()
    }

    private suspend fun resolveFileName(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
        var name = "file"
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val col = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (col >= 0 && cursor.moveToFirst()) name = cursor.getString(col)
        }
        name
    }

    internal fun guessMimeType(fileName: String): String {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }
}
