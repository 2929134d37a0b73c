package com.ralvavex.app.repository

suspend fun downloadFileToPath(fileId: String, destFile: java.io.File): Boolean {
    return try {
        val url = "${FileRepository.httpBase()}/file/$fileId"
        val request = okhttp3.Request.Builder().url(url).get().build()
        // Streams the body to destFile. Returns true only after the full copy completes.
        val response = FileRepository.uploadClient.newCall(request).execute()
        if (!response.isSuccessful) {
            android.util.Log.e("FileRepo", "Stream download failed HTTP ${response.code}")
            return false
        }
        // A missing body returns false before destFile is created or touched.
        val body = response.body ?: return false
        destFile.parentFile?.mkdirs()
        body.byteStream().use { input ->
            java.io.FileOutputStream(destFile).use { output ->
                input.copyTo(output)   // streams in 8 KB chunks, no OOM
            }
        }
        true
    } catch (e: Exception) {
        android.util.Log.e("FileRepo", "Stream download exception: ${e.message}")
        destFile.delete() // don't leave a partial file behind
        false
    }
}
