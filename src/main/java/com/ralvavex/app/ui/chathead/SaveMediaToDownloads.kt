/*
 * Fetches an attachment by id, writes it to Downloads when bytes came back, and shows the outcome
 * in the media snackbar.
 */
package com.ralvavex.app.ui.chathead

import android.widget.TextView
import com.ralvavex.app.repository.FileRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ================================================================
// MEDIA DOWNLOAD — save an attachment to the device Downloads folder.
// ================================================================

internal suspend fun ChatHeadService.saveMediaToDownloads(
        fileId: String, fileName: String, mimeType: String, mediaSnackbar: TextView?) {
        val bytes = FileRepository.downloadFile(fileId)
        val saved = if (bytes != null) {
            FileRepository.saveToDownloads(applicationContext, fileName, mimeType, bytes)
        } else false
        // The snackbar is a view, so it is updated on the main dispatcher, while the download and
        // save run in the caller's context.
        withContext(Dispatchers.Main) {
            showMediaSnackbar(mediaSnackbar,
                if (saved) "Saved: $fileName" else "Download failed")
        }
    }
