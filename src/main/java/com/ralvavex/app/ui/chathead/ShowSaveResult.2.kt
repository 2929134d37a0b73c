package com.ralvavex.app.ui.chathead

import com.ralvavex.app.model.Message

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on Dispatchers.Main so callers may invoke it from any dispatcher.
 */
internal suspend fun ChatHeadService.showSaveResult(ok: Boolean, msg: Message) = withContext(Dispatchers.Main) {
    showOverlaySnackbar(if (ok) "Saved: ${msg.attachmentName}" else "Download failed")
}
