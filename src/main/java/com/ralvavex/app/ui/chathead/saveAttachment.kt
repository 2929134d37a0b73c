/*
 * Downloads a message's attachment and saves it to Downloads, then reports success or failure in
 * an overlay snackbar.
 */
package com.ralvavex.app.ui.chathead

import com.ralvavex.app.model.Message
import com.ralvavex.app.repository.FileRepository

internal suspend fun ChatHeadService.saveAttachment(msg: Message) {
    // No attachment id means no download and no snackbar.
    val fid = msg.attachmentId ?: return
    val bytes = FileRepository.downloadFile(fid)
    val ok = if (bytes != null) {
        FileRepository.saveToDownloads(applicationContext,
            msg.attachmentName ?: "file",
            msg.attachmentMime ?: "application/octet-stream", bytes)
    } else false
    showSaveResult(ok, msg)
}
