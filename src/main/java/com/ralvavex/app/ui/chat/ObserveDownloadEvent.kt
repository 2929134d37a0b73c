/*
 * Collects download results into toasts; any exception ends collection and is logged, not
 * rethrown.
 */
package com.ralvavex.app.ui.chat

import android.util.Log

suspend fun ChatActivity.observeDownloadEvent() {
    try {
    viewModel.downloadEvent.collect(DownloadEventCollector(this))
    } catch (e: Exception) {
        Log.e("ChatActivity", "download event observer crashed", e)
    }
}
