package com.ralvavex.app.repository

import android.util.Log
import com.ralvavex.app.utils.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Uploads a profile picture to the /profile_pic endpoint.
 * Videos up to 12 MB are allowed; images up to 5 MB.
 */
suspend fun FileRepository.uploadProfilePic(mime: String, bytes: ByteArray): Boolean = withContext(Dispatchers.IO) {
    try {
        // Parameters are dropped, so "image/png; q=1" becomes "image/png". A blank type falls back
        // to image/jpeg.
        val cleanMime = mime.substringBefore(';').trim().ifBlank { "image/jpeg" }
        val isVideo = cleanMime.startsWith("video/")
        // 12 MB is 12,582,912 bytes and 5 MB is 5,242,880 bytes.
        val maxBytes = if (isVideo) 12L * 1024L * 1024L else 5L * 1024L * 1024L // 12 MB video, 5 MB image
        // The size is checked before any request is built, so oversized data is never sent.
        if (bytes.size > maxBytes) {
            Log.e("FileRepo", "Profile pic too large: ${bytes.size} > $maxBytes ($cleanMime)")
            return@withContext false
        }
        val username = PreferenceManager.getUsername()
        val password = PreferenceManager.getServerPassword()
        val url = "${httpBase()}/profile_pic"
        val body = bytes.toRequestBody(cleanMime.toMediaTypeOrNull())
        val request = Request.Builder()
            .url(url)
            .put(body)
            .header("x-password", password)
            .header("x-username", username)
            .header("x-mime-type", cleanMime)
            .header("Content-Type", cleanMime)
            .build()
        // Videos go through uploadClient, while images use the shared FileRepository.client.
        val client = if (isVideo) uploadClient else FileRepository.client
        val resp = client.newCall(request).execute()
        if (!resp.isSuccessful) {
            Log.e("FileRepo", "Profile pic upload failed HTTP ${resp.code}")
            return@withContext false
        }
        Log.d("FileRepo", "Profile pic uploaded successfully ($cleanMime)")
        true
    } catch (e: Exception) {
        Log.e("FileRepo", "Profile pic upload exception: ${e.message}")
        false
    }
}
