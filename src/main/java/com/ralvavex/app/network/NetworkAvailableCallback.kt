package com.ralvavex.app.network

import android.net.ConnectivityManager
import android.net.Network

/**
 * Network callback: when a network becomes available, triggers a reconnect
 * if the socket is not already connected.
 */
internal class NetworkAvailableCallback : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // Only Connected is skipped, so a Connecting state still forces an immediate reconnect.
        if (WebSocketManager.state.value != WebSocketManager.ConnectionState.Connected) {
            WebSocketManager.reconnectNow()
        }
    }
}
