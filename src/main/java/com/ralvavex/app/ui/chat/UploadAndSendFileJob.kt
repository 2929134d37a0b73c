package com.ralvavex.app.ui.chat

import android.content.Context
import android.net.Uri
import android.util.Log
import com.ralvavex.app.network.WebSocketManager
import com.ralvavex.app.repository.FileRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * The upload + send job for a single file.
 * Failures are logged with their cause and the placeholder is removed.
 */
internal suspend fun ChatViewModel.uploadAndSendFileJob(
    context: Context, uri: Uri,
    timestamp: String, messageId: String
) {
    try {
        val cr = context.applicationContext.contentResolver

        val fileName = resolveFileName(context, uri)
        // If the resolver reports no type, the type is guessed from the file name.
        val mime = cr.getType(uri) ?: guessMimeType(fileName)
        val size = try {
            // A stat failure or missing descriptor yields -1, and that value goes into both the
            // placeholder and the attachment envelope.
            cr.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
        } catch (e: Exception) {
            -1L
        }

        // 1) Placeholder bubble for the file being uploaded
        repo.insertUploadingPlaceholder(currentUser, contactUsername, fileName, mime, size, timestamp, messageId, groupName = groupName)
        _uploadState.value = UploadState.Uploading(fileName)

        // 2) Upload the file; returns the server file id or null on failure
        val fileId = FileRepository.uploadFileFromUri(
            size,
            cr,
            uri,
            contactUsername,
            fileName,
            mime
        )
        // The job is removed from the active jobs whether or not the upload succeeded. The catch
        // block removes it too, so no path leaves it registered.
        activeUploadJobs.remove(messageId)

        if (fileId == null) {
            // Upload failed — remove the placeholder bubble
            repo.deleteMessage(messageId)
            _uploadState.value = UploadState.Error("Upload failed - check connection")
            return
        }

        // 3) Mark the placeholder as complete
        repo.markUploadComplete(messageId, fileId)

        // 4) Build the attachment envelope; in a direct chat encrypt it and send it via WebSocket
        val envelope = JSONObject().apply {
            put("_att", JSONObject().apply {
                put("fileId", fileId)
                put("name", fileName)
                put("mime", mime)
                put("size", size)
            })
        }.toString()
        // When groupId is set, nothing is sent from here. Only the placeholder is updated.
        if (groupId == null) {
            val encPayload = encryptForContact(envelope) ?: run {
                _uploadState.value = UploadState.Error("not sent - no encryption key for $contactUsername")
                return
            }
            sendWithRetry("private_attachment/$messageId") { WebSocketManager.sendPrivateMessage(currentUser, contactUsername, encPayload, messageId = messageId, timestamp = timestamp) }
        }
        _uploadState.value = UploadState.Success(fileName)
        // Success stays visible for two seconds before returning to Idle.
        delay(2000)
        _uploadState.value = UploadState.Idle
    } catch (e: CancellationException) {
        // Cancelled from its bubble: cancelUpload already removed the placeholder, so no failure is
        // shown; the state leaves Uploading.
        _uploadState.value = UploadState.Idle
        throw e
    } catch (e: Exception) {
        Log.e("ChatViewModel", "uploadAndSendFile failed: ${e.message}", e)
        activeUploadJobs.remove(messageId)
        // Clean up the placeholder
        try { repo.deleteMessage(messageId) } catch (_: Exception) {}
        _uploadState.value = UploadState.Error("Upload failed - ${e.message ?: "unexpected error"}")
    }
}
