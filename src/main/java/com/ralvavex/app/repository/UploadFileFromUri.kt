package com.ralvavex.app.repository

import android.content.ContentResolver
import android.net.Uri
import android.util.Log
import com.ralvavex.app.utils.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import org.json.JSONObject

/**
 * Streams the file at [uri] to the /upload endpoint with a PUT request.
 * Returns the server's file id, or null on failure.
 */
suspend fun FileRepository.uploadFileFromUri(
    knownFileSize: Long,
    contentResolver: ContentResolver,
    uri: Uri,
    conversationWith: String,
    fileName: String,
    mimeType: String
): String? = withContext(Dispatchers.IO) {
    try {
        val username = PreferenceManager.getUsername()
        val password = PreferenceManager.getServerPassword()
        val url      = "${httpBase()}/upload"

        // Unknown size (-1) when the descriptor can't be opened or read
        val fileSize = if (knownFileSize >= 0) knownFileSize else {
            // A negative knownFileSize means unknown, so the size is read from the descriptor,
            // falling back to -1.
            try {
                contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
            } catch (_: Exception) { -1L }
        }
        val body = object : RequestBody() {
            override fun contentType(): MediaType? = mimeType.toMediaTypeOrNull()

            // A length of -1 tells OkHttp the size is unknown, so the body is sent chunked.
            override fun contentLength(): Long = fileSize

            // The stream is opened each time OkHttp writes the body, so a repeated write reopens
            // it from the start.
            override fun writeTo(sink: BufferedSink) {
                contentResolver.openInputStream(uri)?.use { input ->
                    sink.writeAll(input.source())
                }
            }
        }

        // The file name goes through encode because OkHttp rejects non-ASCII header values.
        val request = Request.Builder()
            .url(url)
            .put(body)
            .header("x-password",             password)
            .header("x-username",             username)
            .header("x-conversation-with",    conversationWith)
            .header("x-filename",             encode(fileName))
            .header("x-mime-type",            mimeType)
            .build()

        val resp = uploadClient.newCall(request).execute()
        if (!resp.isSuccessful) {
            Log.e("FileRepo", "Streaming upload failed HTTP ${resp.code}")
            return@withContext null
        }
        // A missing body or a blank fileId both yield null, like a failed request.
        val json = JSONObject(resp.body?.string() ?: return@withContext null)
        json.optString("fileId").takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        Log.e("FileRepo", "Streaming upload exception: ${e.message}")
        null
    }
}
