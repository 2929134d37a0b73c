/*
 * Refreshes the toolbar's status subtitle on each emission of the shared status flow; failures are
 * logged and end collection.
 */
package com.ralvavex.app.ui.chat

import android.util.Log
import com.ralvavex.app.network.OnlineStatusManager

suspend fun ChatActivity.observeOnlineStatus() {
    try {
    OnlineStatusManager.statusFlow.collect(OnlineStatusCollector(this))
    } catch (e: Exception) {
        Log.e("ChatActivity", "online status observer crashed", e)
    }
}
