package com.ralvavex.app.network

/**
 * Records an ended call as a chat message. For a missed call the remote
 * user is stored as the sender and the local user as the receiver.
 */
internal suspend fun WebSocketService.insertCallEndedMessage(
    isMissed: Boolean,
    me: String,
    remoteUser: String,
    direction: String,
    durationSecs: Int,
) {
    val sender = if (!isMissed) me else remoteUser
    val receiver = if (!isMissed) remoteUser else me
    // A missed call is never marked as sent by the local user, whatever its direction.
    val sentByMe = !isMissed
    // The timestamp is taken when the message is inserted, which is when the call ended, not when
    // it started.
    val timestamp = WebSocketService.makeTimestamp()
    messageRepo.insertCallMessage(
        sender,
        receiver,
        sentByMe,
        direction,
        durationSecs,
        timestamp
    )
}
