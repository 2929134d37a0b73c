/*
 * Feeds upload state changes to UploadStateCollector; an exception stops collection and is only
 * logged.
 */
package com.ralvavex.app.ui.chat

import android.util.Log

suspend fun ChatActivity.observeUploadState() {
    try {
    viewModel.uploadState.collect(UploadStateCollector(this))
    } catch (e: Exception) {
        Log.e("ChatActivity", "upload state observer crashed", e)
    }
}
