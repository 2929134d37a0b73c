package com.ralvavex.app.ui.chat

import android.util.Log
import com.ralvavex.app.network.WebSocketManager
import com.ralvavex.app.utils.hide
import com.ralvavex.app.utils.show
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.collect

internal suspend fun ChatActivity.observeConnectionState() {
    // Collection runs until the scope is cancelled, which is passed on; failures are logged instead of rethrown.
    try {
    WebSocketManager.state.collect { state ->
        if (state is WebSocketManager.ConnectionState.Connected) {
            binding.bannerDisconnected.hide()
        } else {
            binding.bannerDisconnected.show()
        }
    }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { Log.e("ChatActivity", "connection state observer crashed", e) }
}
