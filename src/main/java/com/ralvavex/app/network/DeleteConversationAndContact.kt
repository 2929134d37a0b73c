package com.ralvavex.app.network

/** Deletes the local conversation and contact for the peer. Silent — no UI broadcasts. */
internal suspend fun WebSocketService.deleteConversationAndContact(from: String?) {
    // A null from throws here, before anything is deleted.
    messageRepo.deleteConversation(from!!)
    contactRepo.deleteContact(from)
}
