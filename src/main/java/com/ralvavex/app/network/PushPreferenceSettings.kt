package com.ralvavex.app.network

import com.ralvavex.app.utils.PreferenceManager

/**
 * Sends the current preference settings as JSON over the WebSocket.
 */
internal fun WebSocketService.pushPreferenceSettings() {
    // Goes through the shared WebSocketManager object, not through this service instance.
    WebSocketManager.sendSettings(PreferenceManager.toSettingsJson())
}
