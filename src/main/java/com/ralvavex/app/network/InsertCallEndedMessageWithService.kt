package com.ralvavex.app.network

/**
 * Records an ended call as a chat message. For a missed call the remote
 * user is stored as the sender and the local user as the receiver.
 */
internal suspend fun insertCallEndedMessage(
    service: WebSocketService,
    isMissed: Boolean,
    me: String,
    remoteUser: String,
    direction: String,
    durationSecs: Int,
) {
    // Same mapping as the WebSocketService extension, with the service passed in explicitly.
    val sender = if (!isMissed) me else remoteUser
    val receiver = if (!isMissed) remoteUser else me
    val sentByMe = !isMissed
    // The timestamp marks when the call ended, not when it started.
    val timestamp = WebSocketService.makeTimestamp()
    service.messageRepo.insertCallMessage(sender, receiver, sentByMe, direction, durationSecs, timestamp)
}
