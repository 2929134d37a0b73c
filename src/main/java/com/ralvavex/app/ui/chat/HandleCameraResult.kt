/*
 * Reads a captured photo fully into memory, names it photo_<millis>.jpg and applies it as an image
 * draft on the main thread. A null stream returns without a draft.
 */
package com.ralvavex.app.ui.chat

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleCameraResult(activity: ChatActivity, uri: Uri, mimeType: String) {
    val stream = activity.contentResolver.openInputStream(uri) ?: return
    val bytes = stream.use { it.readBytes() }
    val fileName = "photo_${System.currentTimeMillis()}.jpg"
    withContext(Dispatchers.Main) {
        applyCameraImageDraft(activity, fileName, mimeType, bytes, uri)
    }
}
