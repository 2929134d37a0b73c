package com.ralvavex.app.ui.chathead

import com.ralvavex.app.repository.SharedFileInfo

/**
 * Called on Main by saveSharedFile; the failure message omits the file name.
 */
internal fun showSaveResult(ok: Boolean, fileInfo: SharedFileInfo, service: ChatHeadService) {
    val msg = if (ok) "Saved: ${fileInfo.fileName}" else "Download failed"
    service.showOverlaySnackbar(msg)
}
