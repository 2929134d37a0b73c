/*
 * Stores and reads one-to-one and group chat data through the app database's message and
 * conversation DAOs. Insert methods build a Message row with a short preview, then write a
 * Conversation row for the same conversation id with that preview, its timestamp and an
 * unreadCount of 0, unless told not to. The conversation id is the other party: the recipient for
 * sent messages, the sender for received ones, and the group id for group messages. History
 * imports can skip the per-message conversation write and call applyHistoryConversationPreview
 * once per conversation instead, which only moves the preview forward in time. Status methods set
 * ack, delivery, read, delete and upload flags, and delivery and read on a sent message spread
 * across its conversation by timestamp.
 */
package com.ralvavex.app.repository

import com.ralvavex.app.database.AppDatabase
import com.ralvavex.app.model.Conversation
import com.ralvavex.app.model.Message
import kotlinx.coroutines.flow.Flow

/**
 * Holds only the database handle. Every method goes straight to messageDao() or conversationDao(),
 * and methods with several steps make their DAO calls one after another in the order written.
 */
class MessageRepository(private val db: AppDatabase) {

    // ─── Queries ─────────────────────────────────────────────────────────────

    fun getMessages(conversationId: String): Flow<List<Message>> =
        db.messageDao().getMessagesForConversation(conversationId)

    /**
     * Returns Message rows, not a separate attachment type; the DAO query decides which rows of
     * the conversation count as attachments.
     */
    fun getAttachments(conversationId: String): Flow<List<Message>> =
        db.messageDao().getAttachmentsForConversation(conversationId)

    fun getConversations(): Flow<List<Conversation>> =
        db.conversationDao().getConversations()

    // ─── Message writes ──────────────────────────────────────────────────────

    suspend fun insertOutgoing(from: String, to: String, plaintext: String, timestamp: String, messageId: String) {
        // Previews keep at most 60 characters: a 75-character text becomes its first 60 characters
        // plus "…" (61 in all), while a text of exactly 60 characters is kept unchanged.
        val preview = if (plaintext.length > 60) plaintext.take(60) + "…" else plaintext
        db.messageDao().insertMessage(Message(
            messageId      = messageId,
            conversationId = to,
            fromUser       = from,
            toUser         = to,
            encryptedPayload = plaintext,
            plaintextPreview = preview,
            timestamp      = timestamp,
            isSent         = true
        ))
        // The conversation for a sent message is keyed by the recipient, so its row shows this
        // message's preview and timestamp with unreadCount 0.
        db.conversationDao().insertConversation(Conversation(
            contactUsername      = to,
            lastMessagePreview   = preview,
            lastMessageTimestamp = timestamp,
            unreadCount          = 0
        ))
    }

    suspend fun insertIncoming(from: String, to: String, payload: String, timestamp: String, messageId: String) {
        val preview = if (payload.length > 60) payload.take(60) + "…" else payload

        // A received message is filed under the sender's conversation, and the payload is stored
        // as given, with the truncated copy used only as the preview.
        db.messageDao().insertMessage(Message(
            messageId      = messageId,
            conversationId = from,
            fromUser       = from,
            toUser         = to,
            encryptedPayload = payload,
            plaintextPreview = preview,
            timestamp      = timestamp,
            isSent         = false
        ))

        // unreadCount is passed as 0 here too, the same as in every other direct insert in this
        // class.
        db.conversationDao().insertConversation(Conversation(
            contactUsername      = from,
            lastMessagePreview   = preview,
            lastMessageTimestamp = timestamp,
            unreadCount          = 0
        ))
    }

    /**
     * Insert a placeholder bubble for a file currently being uploaded.
     * The body is "📎 filename" and the message is flagged as uploading.
     */
    suspend fun insertUploadingPlaceholder(
        from: String, to: String,
        fileName: String, mimeType: String, fileSize: Long,
        timestamp: String, messageId: String,
        groupName: String = ""
    ) {
        // The bubble text is built from the file name only, e.g. "report.pdf" gives "📎
        // report.pdf"; the MIME type and size go into their own attachment columns.
        val preview = "📎 $fileName"
        // Use the placeholder text as both body and preview.
        db.messageDao().insertMessage(Message(
            messageId         = messageId,
            conversationId    = to,
            fromUser          = from,
            toUser            = to,
            encryptedPayload  = preview,
            plaintextPreview  = preview,
            timestamp         = timestamp,
            isSent            = true,
            attachmentId      = null,
            attachmentName    = fileName,
            attachmentMime    = mimeType,
            attachmentSize    = fileSize,
            isUploading       = true
        ))
        // groupName defaults to "" and is forwarded unchanged, so callers sending to a group must
        // pass it for the row to carry the group's name.
        db.conversationDao().insertConversation(Conversation(
            contactUsername      = to,
            lastMessagePreview   = preview,
            lastMessageTimestamp = timestamp,
            unreadCount          = 0,
            groupName            = groupName
        ))
    }

    /**
     * Insert a fully-formed sent attachment message.
     */
    suspend fun insertOutgoingAttachment(
        from: String, to: String,
        fileId: String, fileName: String, mimeType: String, fileSize: Long,
        timestamp: String, messageId: String,
        groupName: String = ""
    ) {
        // Used when the server fileId is already known, so the row is written with attachmentId
        // set and without the uploading flag that the placeholder path sets.
        val preview = "📎 $fileName"
        db.messageDao().insertMessage(Message(
            messageId         = messageId,
            conversationId    = to,
            fromUser          = from,
            toUser            = to,
            encryptedPayload  = preview,          // same as preview
            plaintextPreview  = preview,
            timestamp         = timestamp,
            isSent            = true,
            attachmentId      = fileId,
            attachmentName    = fileName,
            attachmentMime    = mimeType,
            attachmentSize    = fileSize
        ))
        db.conversationDao().insertConversation(Conversation(
            contactUsername      = to,
            lastMessagePreview   = preview,
            lastMessageTimestamp = timestamp,
            unreadCount          = 0,
            groupName            = groupName
        ))
    }

    /**
     * Insert a fully-formed received attachment message.
     */
    suspend fun insertIncomingAttachment(
        from: String, to: String,
        fileId: String, fileName: String, mimeType: String, fileSize: Long,
        timestamp: String, messageId: String
    ) {
        // Mirrors insertOutgoingAttachment but files the row under the sender and marks it as not
        // sent; no groupName is passed for the conversation row.
        val preview = "📎 $fileName"
        db.messageDao().insertMessage(Message(
            messageId         = messageId,
            conversationId    = from,
            fromUser          = from,
            toUser            = to,
            encryptedPayload  = preview,          // same as preview
            plaintextPreview  = preview,
            timestamp         = timestamp,
            isSent            = false,
            attachmentId      = fileId,
            attachmentName    = fileName,
            attachmentMime    = mimeType,
            attachmentSize    = fileSize
        ))
        db.conversationDao().insertConversation(Conversation(
            contactUsername      = from,
            lastMessagePreview   = preview,
            lastMessageTimestamp = timestamp,
            unreadCount          = 0
        ))
    }

    suspend fun insertCallMessage(
        from: String, to: String, isSent: Boolean,
        direction: String, durationSecs: Int, timestamp: String
    ) {
        // Missed and rejected calls get fixed labels whatever their duration; otherwise 0 seconds
        // gives "📞 Voice call" and 125 seconds gives "📞 Voice call · 2m 5s".
        val label = when {
            direction == "missed"   -> "📞 Missed call"
            direction == "rejected" -> "📞 Call declined"
            durationSecs == 0       -> "📞 Voice call"
            else                    -> "📞 Voice call · ${formatCallDuration(durationSecs)}"
        }
        // The call belongs to the other party's conversation. The row's messageId combines the
        // current milliseconds with a random number from 0 to 9998, and the direction, the
        // "ralvavex/call" MIME type and the duration in seconds go into attachmentName,
        // attachmentMime and attachmentSize. Sent calls are stored already acked and read.
        val convId = if (isSent) to else from
        // Call details are stored in the attachment columns.
        db.messageDao().insertMessage(Message(
            messageId         = "call_${System.currentTimeMillis()}_${(Math.random() * 9999).toInt()}",
            conversationId    = convId,
            fromUser          = from,
            toUser            = to,
            encryptedPayload  = label,
            plaintextPreview  = label,
            timestamp         = timestamp,
            isSent            = isSent,
            isServerAck       = isSent,
            isRead            = isSent,
            attachmentId      = "call_${System.currentTimeMillis()}",
            attachmentName    = direction,
            attachmentMime    = "ralvavex/call",
            attachmentSize    = durationSecs.toLong()
        ))
        // The conversation preview becomes the call label, so a call moves its conversation's
        // last-message text and time like a chat message.
        db.conversationDao().insertConversation(Conversation(
            contactUsername      = convId,
            lastMessagePreview   = label,
            lastMessageTimestamp = timestamp,
            unreadCount          = 0
        ))
    }

    private fun formatCallDuration(secs: Int): String {
        // Splits seconds into whole minutes and the remainder: 125 gives "2m 5s", 60 gives "1m
        // 0s", and 59 gives "59s" with the minutes part left out.
        val m = secs / 60; val s = secs % 60
        return if (m > 0) "${m}m ${s}s" else "${s}s"
    }

    /**
     * Fetch the unread incoming messages of a conversation, mark the conversation
     * as read and return their messageIds so the caller can send read receipts.
     */
    suspend fun markAllReadAndGetUnread(conversationId: String): List<String> {
        // The unread list is fetched before the marking calls, so the returned ids reflect the
        // messages as they were when this call began.
        val unread = db.messageDao().getUnreadIncoming(conversationId)
        db.messageDao().markAllRead(conversationId)
        db.conversationDao().clearUnread(conversationId)
        return unread.map { it.messageId }
    }

    // ─── Status updates ──────────────────────────────────────────────────────

    suspend fun markAllRead(conversationId: String) {
        // Same as markAllReadAndGetUnread without collecting ids, for callers that send no read
        // receipts.
        db.messageDao().markAllRead(conversationId)
        db.conversationDao().clearUnread(conversationId)
    }

    /** Marks the message as stored by the server. */
    suspend fun markServerAck(messageId: String) {
        // Passes straight through to the DAO; only the single message with this id is affected.
        db.messageDao().markServerAck(messageId)
    }

    /**
     * Marks a message as delivered. For a sent message this cascades to all
     * sent messages in the same conversation up to its timestamp.
     */
    suspend fun markDelivered(messageId: String) {
        // The stored row is looked up first because its direction, conversation and timestamp
        // decide between a per-message update and a cascade.
        val msg = db.messageDao().getMessageById(messageId)
        // For a sent message every sent message in the conversation up to its timestamp is marked
        // delivered. A received message, or an id with no stored row, falls through to the
        // single-message update.
        if (msg != null && msg.isSent) {
            db.messageDao().markDeliveredUpTo(msg.conversationId, msg.timestamp)
        } else {
            db.messageDao().markDelivered(messageId)
        }
    }

    /** Bulk mark-delivered — cascades to all messages at or before upToTs. */
    suspend fun markDeliveredUpTo(conversationId: String, upToTs: String) {
        // Used when a batch acknowledgement names a conversation and a cut-off timestamp rather
        // than one message id.
        db.messageDao().markDeliveredUpTo(conversationId, upToTs)
    }

    /**
     * Marks a message as read. For a sent message this cascades to all
     * sent messages in the same conversation up to its timestamp.
     */
    suspend fun markRead(messageId: String) {
        // Same branching as markDelivered: a sent message cascades through markReadUpTo by
        // conversation and timestamp, anything else, including an unknown id, updates only that
        // id.
        val msg = db.messageDao().getMessageById(messageId)
        if (msg != null && msg.isSent) {
            db.messageDao().markReadUpTo(msg.conversationId, msg.timestamp)
        } else {
            db.messageDao().markRead(messageId)
        }
    }

    /** Bulk mark-read — cascades to all messages at or before upToTs. */
    suspend fun markOutgoingReadUpTo(conversationId: String, upToTs: String) {
        // Calls the same DAO method as the cascade in markRead, taking the conversation and
        // cut-off directly from the caller.
        db.messageDao().markReadUpTo(conversationId, upToTs)
    }

    /** Mark message as deleted. */
    suspend fun markDeleted(messageId: String) {
        // Only flags the row; deleteMessage is the call that removes it.
        db.messageDao().markDeleted(messageId)
    }

    /** Store the server-assigned fileId once the upload has finished. */
    suspend fun markUploadComplete(messageId: String, fileId: String) {
        // Completes the placeholder made by insertUploadingPlaceholder, so it must be called with
        // that same messageId once the server returns the fileId.
        db.messageDao().markUploadComplete(messageId, fileId)
    }

    suspend fun deleteMessage(messageId: String) {
        // Removes the row itself, unlike markDeleted, which keeps it with a flag.
        db.messageDao().deleteMessage(messageId)
    }

    suspend fun deleteConversation(username: String) {
        // Messages are removed before the conversation row, both keyed by the same username or
        // group id.
        db.messageDao().deleteConversation(username)
        db.conversationDao().deleteConversation(username)
    }

    suspend fun deleteAll() {
        // Clears every message and every conversation row.
        db.messageDao().deleteAll()
        db.conversationDao().deleteAll()
    }

    /**
     * Returns null when no row has this id; markDelivered and markRead rely on that to fall back
     * to per-id updates.
     */
    suspend fun getMessageById(messageId: String): Message? =
        db.messageDao().getMessageById(messageId)

    // ─── Group messaging ─────────────────────────────────────────────────────

    suspend fun insertGroupOutgoing(
        from: String, groupId: String, groupName: String, text: String,
        timestamp: String, messageId: String
    ) {
        // A group payload may be JSON with an "_att" object; when parsing finds one, the bubble
        // text becomes "📎 name" in place of the raw JSON.
        val att   = parseAttachment(text)
        val displayText = att?.let { "📎 ${it.name}" } ?: text
        // Sent group previews carry no sender prefix and use the same 60-character cut as
        // one-to-one messages.
        val preview = if (displayText.length > 60) displayText.take(60) + "…" else displayText
        // Attachment payloads are stored as the "📎 name" text rather than the JSON. Missing
        // attachment fields are null, with size -1, and the row is saved already acked and read.
        db.messageDao().insertMessage(Message(
            messageId         = messageId,
            conversationId    = groupId,
            fromUser          = from,
            toUser            = groupId,
            encryptedPayload  = if (att != null) displayText else text,
            plaintextPreview  = preview,
            timestamp         = timestamp,
            isSent            = true,
            isServerAck       = true,
            isRead            = true,
            attachmentId      = att?.fileId,
            attachmentName    = att?.name,
            attachmentMime    = att?.mime,
            attachmentSize    = att?.size ?: -1L,
            groupId           = groupId
        ))
        // The group id is used as the conversation key, and groupName is written on each message.
        db.conversationDao().insertConversation(Conversation(
            contactUsername      = groupId,
            lastMessagePreview   = preview,
            lastMessageTimestamp = timestamp,
            unreadCount          = 0,
            groupName            = groupName
        ))
    }

    suspend fun insertGroupIncoming(
        from: String, groupId: String, groupName: String, text: String,
        timestamp: String, messageId: String
    ) {
        val att    = parseAttachment(text)
        // A "_sys" text takes precedence over an attachment, and both take precedence over the raw
        // text.
        val system = parseSystem(text)
        val displayText = system ?: att?.let { "📎 ${it.name}" } ?: text
        // Chat previews get a sender prefix and a 50-character cut, e.g. sender "u1" with an
        // 80-character text gives "u1: " plus 50 characters plus "…". System texts are used whole,
        // without a prefix.
        val preview = system ?: "$from: ${if (displayText.length > 50) displayText.take(50) + "…" else displayText}"
        // The message row's plaintextPreview is the display text without the sender prefix; only
        // the conversation preview carries it.
        db.messageDao().insertMessage(Message(
            messageId         = messageId,
            conversationId    = groupId,
            fromUser          = from,
            toUser            = groupId,
            encryptedPayload  = if (att != null) displayText else text,
            plaintextPreview  = displayText,
            timestamp         = timestamp,
            isSent            = false,
            isServerAck       = false,
            attachmentId      = att?.fileId,
            attachmentName    = att?.name,
            attachmentMime    = att?.mime,
            attachmentSize    = att?.size ?: -1L,
            groupId           = groupId
        ))
        db.conversationDao().insertConversation(Conversation(
            contactUsername      = groupId,
            lastMessagePreview   = preview,
            lastMessageTimestamp = timestamp,
            unreadCount          = 0,
            groupName            = groupName
        ))
    }

    /**
     * Holds the fields read from a payload's "_att" object for the group insert methods.
     */
    private data class AttachmentData(
        val fileId: String,
        val name: String,
        val mime: String,
        val size: Long
    )

    /** Reads the "_att" object of a JSON payload; null if absent, without fileId or not JSON. */
    private fun parseAttachment(payload: String): AttachmentData? {
        return try {
            // Plain text such as "hi" is not JSON, so the constructor throws and the catch returns
            // null.
            val j = org.json.JSONObject(payload)
            val att = j.optJSONObject("_att") ?: return null
            // ifBlank is inline, so this return leaves parseAttachment itself: a missing or blank
            // fileId gives null even when "_att" is present.
            val fileId = att.optString("fileId").ifBlank { return null }
            // Absent fields take defaults, e.g. {"_att":{"fileId":"f1"}} gives name "file", mime
            // "application/octet-stream" and size -1.
            AttachmentData(
                fileId = fileId,
                name = att.optString("name", "file"),
                mime = att.optString("mime", "application/octet-stream"),
                size = att.optLong("size", -1L)
            )
        } catch (_: Exception) {
            // Any parse failure is treated as "no attachment", so a malformed payload is stored as
            // ordinary text.
            null
        }
    }

    /** Reads the "_sys" text of a JSON payload; null if blank or not JSON. */
    private fun parseSystem(payload: String): String? =
        try {
            // optString returns "" for a missing "_sys" key, so takeIf turns both absent and blank
            // values into null.
            org.json.JSONObject(payload).optString("_sys").takeIf { it.isNotBlank() }
        } catch (_: Exception) { null }

    /**
     * Insert a group message from history. The message is stored as delivered
     * and read. Returns the conversation preview text.
     */
    suspend fun insertGroupHistorical(
        from: String, groupId: String, groupName: String, text: String,
        timestamp: String, messageId: String, isSent: Boolean,
        updateConversation: Boolean = true,
    ): String {
        val att    = parseAttachment(text)
        val system = parseSystem(text)
        val displayText = system ?: att?.let { "📎 ${it.name}" } ?: text
        // Sent history previews have no prefix and use the 60-character cut; received ones get
        // "sender: " and the 50-character cut, matching insertGroupOutgoing and
        // insertGroupIncoming.
        val preview = system ?: if (isSent) {
            if (displayText.length > 60) displayText.take(60) + "…" else displayText
        } else {
            "$from: ${if (displayText.length > 50) displayText.take(50) + "…" else displayText}"
        }
        db.messageDao().insertMessage(Message(
            messageId         = messageId,
            conversationId    = groupId,
            fromUser          = from,
            toUser            = groupId,
            encryptedPayload  = if (att != null) displayText else text,
            plaintextPreview  = displayText,
            timestamp         = timestamp,
            isSent            = isSent,
            isServerAck       = true,
            isRead            = true,
            attachmentId      = att?.fileId,
            attachmentName    = att?.name,
            attachmentMime    = att?.mime,
            attachmentSize    = att?.size ?: -1L,
            groupId           = groupId
        ))
        // Callers that pass false should keep the returned preview and apply the newest one per
        // group through applyHistoryConversationPreview.
        if (updateConversation) {
            db.conversationDao().insertConversation(Conversation(
                contactUsername      = groupId,
                lastMessagePreview   = preview,
                lastMessageTimestamp = timestamp,
                unreadCount          = 0,
                groupName            = groupName
            ))
        }
        // The preview is returned whether or not the conversation row was written.
        return preview
    }

    /**
     * Insert a message from history. With updateConversation = false the
     * conversation list is left untouched; call [applyHistoryConversationPreview]
     * afterwards to reflect the newest message per conversation.
     */
    // Returns the preview text so callers can track per-conversation newest preview.
    suspend fun insertHistorical(
        from: String, to: String, payload: String,
        timestamp: String, messageId: String, isSent: Boolean,
        updateConversation: Boolean = true,
    ): String {
        // History rows are filed under the other party, the same rule as the live insert methods.
        val convUser = if (isSent) to else from
        val preview  = if (payload.length > 60) payload.take(60) + "…" else payload

        // Flags follow direction: a sent row is stored delivered but not acked or read, and a
        // received row is stored acked and read but not delivered.
        db.messageDao().insertMessage(Message(
            messageId         = messageId,
            conversationId    = convUser,
            fromUser          = from,
            toUser            = to,
            encryptedPayload  = payload,
            plaintextPreview  = preview,
            timestamp         = timestamp,
            isSent            = isSent,
            isServerAck       = !isSent,
            isRead            = !isSent,
            isDelivered       = isSent,
        ))

        // Skipping this write lets a batch import avoid writing the conversation row for every
        // message.
        if (updateConversation) {
            db.conversationDao().insertConversation(Conversation(
                contactUsername      = convUser,
                lastMessagePreview   = preview,
                lastMessageTimestamp = timestamp,
                unreadCount          = 0,
            ))
        }
        return preview
    }

    suspend fun insertHistoricalAttachment(
        from: String, to: String,
        fileId: String, fileName: String, mimeType: String, fileSize: Long,
        timestamp: String, messageId: String, isSent: Boolean,
        updateConversation: Boolean = true,
    ): String {
        // Uses the same "📎 file name" preview, conversation key and flag mapping as
        // insertHistorical, adding the four attachment columns.
        val preview  = "📎 $fileName"
        val convUser = if (isSent) to else from
        db.messageDao().insertMessage(Message(
            messageId         = messageId,
            conversationId    = convUser,
            fromUser          = from,
            toUser            = to,
            encryptedPayload  = preview,
            plaintextPreview  = preview,
            timestamp         = timestamp,
            isSent            = isSent,
            isServerAck       = !isSent,
            isRead            = !isSent,
            isDelivered       = isSent,
            attachmentId      = fileId,
            attachmentName    = fileName,
            attachmentMime    = mimeType,
            attachmentSize    = fileSize,
        ))
        if (updateConversation) {
            db.conversationDao().insertConversation(Conversation(
                contactUsername      = convUser,
                lastMessagePreview   = preview,
                lastMessageTimestamp = timestamp,
                unreadCount          = 0,
            ))
        }
        return preview
    }

    /**
     * Update a conversation row after a history batch. Only advances
     * [Conversation.lastMessageTimestamp] / preview if [timestamp] is newer than
     * the stored timestamp. Keeps the stored unreadCount.
     */
    suspend fun applyHistoryConversationPreview(
        conversationId: String,
        preview: String,
        timestamp: String,
        groupName: String = "",
    ) {
        // The stored row is read first so its unread count and group name can be carried into the
        // new row.
        val existing = db.conversationDao().getConversation(conversationId)
        val keepUnread = existing?.unreadCount ?: 0

        // Returns without writing when the stored timestamp is the same or later. Timestamps are
        // compared as Strings, so this follows time order only when their text sorts in time
        // order; with no stored row, the write always happens.
        if (existing != null && existing.lastMessageTimestamp >= timestamp) return

        // A blank groupName keeps the stored name, and with no stored row the name falls back to
        // "".
        val name = groupName.ifBlank { existing?.groupName ?: "" }
        // The new row takes the batch's newest preview and timestamp but keeps the unread count
        // read above, unlike the direct inserts that pass 0.
        db.conversationDao().insertConversation(Conversation(
            contactUsername      = conversationId,
            lastMessagePreview   = preview,
            lastMessageTimestamp = timestamp,
            unreadCount          = keepUnread,
            groupName            = name,
        ))
    }
}
