package com.ralvavex.app.ui.chat

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the camera photo's bytes and sets them as the image draft. */
internal suspend fun ChatActivity.savePhoto(uri: Uri) {
    // If the resolver gives no stream, return without setting any draft.
    val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
    val fileName = "photo_${System.currentTimeMillis()}.jpg"
    withContext(Dispatchers.Main) {
        setImageDraftBytes(fileName, "image/jpeg", bytes, uri)
    }
}
