package com.ralvavex.app.ui.chathead

import com.ralvavex.app.model.Message

/**
 * This is local only; deleteForEveryone also sends a socket message.
 */
internal suspend fun ChatHeadService.deleteMessage(msg: Message) {
    // "Delete for me": marks the message deleted without notifying the peer.
    messageRepo.markDeleted(msg.messageId)
}
