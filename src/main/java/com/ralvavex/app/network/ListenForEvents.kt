/*
 * Suspends collecting WebSocketManager events, passing each to this service's handleEvent.
 */
package com.ralvavex.app.network

internal suspend fun WebSocketService.listenForEvents() {
    WebSocketManager.events.collect(EventForwarder(this@listenForEvents))
}
