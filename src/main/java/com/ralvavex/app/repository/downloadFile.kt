package com.ralvavex.app.repository

/**
 * Reads the whole body into memory. Returns null on a non-2xx status or any exception.
 */
suspend fun downloadFile(fileId: String): ByteArray? {
    return try {
        val url = "${FileRepository.httpBase()}/file/$fileId"
        val request = okhttp3.Request.Builder().url(url).get().build()
        val response = FileRepository.client.newCall(request).execute()
        if (!response.isSuccessful) {
            android.util.Log.e("FileRepo", "Download failed HTTP ${response.code}")
            null
        } else {
            response.body?.bytes()
        }
    } catch (e: Exception) {
        android.util.Log.e("FileRepo", "Download exception: ${e.message}")
        null
    }
}
