/*
 * Downloads a shared file by id, saves it to Downloads under its own name and type, and shows the
 * outcome in an overlay snackbar.
 */
package com.ralvavex.app.ui.chathead

import com.ralvavex.app.repository.FileRepository
import com.ralvavex.app.repository.SharedFileInfo

internal suspend fun saveSharedFile(fileInfo: SharedFileInfo, service: ChatHeadService) {
    val bytes = FileRepository.downloadFile(fileInfo.fileId)
    val ok = if (bytes != null) {
        FileRepository.saveToDownloads(
            service.applicationContext, fileInfo.fileName, fileInfo.mimeType, bytes
        )
    } else false
    // This showSaveResult overload does not switch threads itself, so the switch happens here.
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
        showSaveResult(ok, fileInfo, service)
    }
}
