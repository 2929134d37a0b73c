package com.ralvavex.app.network

/** Ends any voice or video call that is not idle. */
internal fun WebSocketService.endAllCalls() {
    // Ends calls no matter who the remote user is.
    if (CallManager.state != CallManager.State.IDLE) {
        CallManager.endCall()
    }
    if (VideoCallManager.state != VideoCallManager.State.IDLE) {
        VideoCallManager.endCall()
    }
}
