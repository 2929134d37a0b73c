package com.ralvavex.app.network

internal fun WebSocketService.endCallsWith(from: String) {
    // If either call manager is active with this peer, tear it down
    if (CallManager.remoteUser == from &&
        CallManager.state != CallManager.State.IDLE) {
        CallManager.endCall()
    }
    // This is checked apart from the voice call, so both end if both involve this peer.
    if (VideoCallManager.remoteUser == from &&
        VideoCallManager.state != VideoCallManager.State.IDLE) {
        VideoCallManager.endCall()
    }
}
