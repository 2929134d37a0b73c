package com.ralvavex.app.model

/**
 * Represents a chat conversation with a contact (1:1 or group by name).
 */
data class Conversation(
    val contactUsername: String,
    val lastMessagePreview: String = "",
    val lastMessageTimestamp: String = "",
    val unreadCount: Int = 0,
    val groupName: String = ""  // Non-blank if this is a group chat with this name
) {
    /**
     * A whitespace-only group name counts as blank, so such a conversation is treated as 1:1.
     */
    val isGroupChat: Boolean
        get() = groupName.isNotBlank()
}
