package com.ralvavex.app.network

/**
 * Keeps the service notification in step with the WebSocket connection state.
 * Never returns, since the state flow never completes.
 */
suspend fun observeConnectionForNotification(service: WebSocketService) {
    // Cancelling the calling coroutine is the only way to stop this.
    WebSocketManager.state.collect(
        ConnectionStateCollector(service)
    )
}
