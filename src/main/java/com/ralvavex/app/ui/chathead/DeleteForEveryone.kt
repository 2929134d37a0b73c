package com.ralvavex.app.ui.chathead

import com.ralvavex.app.model.Message
import com.ralvavex.app.network.WebSocketManager

import org.json.JSONObject

internal suspend fun ChatHeadService.deleteForEveryone(msg: Message, contactId: String) {
    // Deletes locally first, whether or not the send below succeeds.
    messageRepo.markDeleted(msg.messageId)
    // Tell the peer to delete the message on their side as well.
    val payload = JSONObject().apply {
        put("type", "delete_message")
        put("to", contactId)
        put("messageId", msg.messageId)
        put("deleteForEveryone", true)
    }
    // Sent once, without sendWithRetry.
    WebSocketManager.sendRaw(payload.toString())
}
