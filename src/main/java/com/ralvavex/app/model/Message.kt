/*
 * Holds one message's sender, recipient, encrypted payload, preview, timestamp and status flags,
 * with optional attachment fields and group id that default to null.
 */
package com.ralvavex.app.model

/**
 * Represents a single message.
 */
data class Message(
    val messageId: String,
    val conversationId: String,
    val fromUser: String,
    val toUser: String,
    val encryptedPayload: String,
    val plaintextPreview: String,
    val timestamp: String,
    val isSent: Boolean,
    val isRead: Boolean = false,
    val isDelivered: Boolean = false,
    val isServerAck: Boolean = false,
    val isDeleted: Boolean = false,
    val attachmentId: String? = null,
    val attachmentName: String? = null,
    val attachmentMime: String? = null,
    val attachmentSize: Long = 0,
    val isUploading: Boolean = false,
    val groupId: String? = null
) {
    /**
     * Only attachmentName decides this, so a message counts as an attachment even when
     * attachmentId or attachmentMime is null.
     */
    val isAttachment: Boolean
        get() = attachmentName != null
}
