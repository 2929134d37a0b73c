package com.ralvavex.app.ui.chathead

import com.ralvavex.app.model.Message
import com.ralvavex.app.repository.SharedFileInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Called on Main by saveSharedFile; the failure message omits the file name.
 */
internal fun showSaveResult(ok: Boolean, fileInfo: SharedFileInfo, service: ChatHeadService) {
    val msg = if (ok) "Saved: ${fileInfo.fileName}" else "Download failed"
    service.showOverlaySnackbar(msg)
}

/**
 * Runs on Dispatchers.Main so callers may invoke it from any dispatcher. A nameless attachment is
 * reported under "file", the name it was saved as.
 */
internal suspend fun ChatHeadService.showSaveResult(ok: Boolean, msg: Message) = withContext(Dispatchers.Main) {
    showOverlaySnackbar(if (ok) "Saved: ${msg.attachmentName ?: "file"}" else "Download failed")
}
