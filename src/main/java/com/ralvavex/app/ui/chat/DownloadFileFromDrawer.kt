/*
 * Fetches a shared file's bytes and writes them to Downloads, then reports the outcome with a
 * toast on the main thread.
 */
package com.ralvavex.app.ui.chat

import com.ralvavex.app.repository.FileRepository
import com.ralvavex.app.repository.SharedFileInfo
import com.ralvavex.app.utils.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatActivity.downloadFileFromDrawer(info: SharedFileInfo) {
    val data = FileRepository.downloadFile(info.fileId)
    // A null download skips saving and counts as a failure.
    val ok = data?.let { FileRepository.saveToDownloads(this@downloadFileFromDrawer, info.fileName, info.mimeType, it) } ?: false
    withContext(Dispatchers.Main) {
        if (ok) this@downloadFileFromDrawer.toast("Saved: ${info.fileName}")
        else this@downloadFileFromDrawer.toast("Download failed")
    }
}
