/*
 * Downloads an attachment and saves it to Downloads, emitting the file name paired with success; a
 * failed download skips saving and reports false.
 */
package com.ralvavex.app.ui.chat

import android.content.Context
import com.ralvavex.app.repository.FileRepository

internal suspend fun saveAttachmentToDownloads(fileId: String, context: Context, fileName: String, mimeType: String, model: ChatViewModel) {
    val bytes = FileRepository.downloadFile(fileId)
    val ok = bytes != null && FileRepository.saveToDownloads(context, fileName, mimeType, bytes)
    model._downloadEvent.emit(fileName to ok)
}
