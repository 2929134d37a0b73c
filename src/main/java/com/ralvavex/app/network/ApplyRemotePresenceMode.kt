package com.ralvavex.app.network

import com.ralvavex.app.utils.PreferenceManager

internal fun WebSocketService.applyRemotePresenceMode(incomingMode: String) {
    // Mark the presence mode change as coming from remote settings while it is applied.
    PreferenceManager.isApplyingRemoteSettings = true
    try {
        PreferenceManager.setPresenceMode(incomingMode)
    } finally {
        // Cleared even if setPresenceMode throws, so later changes aren't treated as remote.
        PreferenceManager.isApplyingRemoteSettings = false
    }
}
