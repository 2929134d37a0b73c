package com.ralvavex.app.network

import com.ralvavex.app.notifications.NotificationHelper
import kotlinx.coroutines.flow.FlowCollector

/**
 * Updates the service status label and the foreground notification
 * whenever the WebSocket connection state changes.
 */
class ConnectionStateCollector(private val service: WebSocketService) : FlowCollector<WebSocketManager.ConnectionState> {
    override suspend fun emit(value: WebSocketManager.ConnectionState) {
        // Any state other than Connected or Connecting, including ones added later, shows
        // "Reconnecting…".
        service.serviceStatusLabel = when (value) {
            WebSocketManager.ConnectionState.Connected -> "Connected and secure"
            WebSocketManager.ConnectionState.Connecting -> "Connecting…"
            else -> "Reconnecting…"
        }
        // Failures are swallowed so a posting error never ends the state collection.
        try {
            val nm = service.getSystemService(android.app.NotificationManager::class.java)
            // Reusing the foreground id replaces the earlier notification instead of adding another.
            nm?.notify(WebSocketService.SERVICE_ID,
                NotificationHelper.buildServiceNotification(service, service.serviceStatusLabel))
        } catch (_: Exception) {}
    }
}
