package com.ralvavex.app.network

import java.io.File

/**
 * Downloads a video into a temporary cache file and renames it to the
 * target cache file only when the download produced a non-empty file.
 */
suspend fun precacheVideo(service: WebSocketService, fileId: String, ext: String, cacheFile: File) {
    try {
        val tmp = File(service.cacheDir, "viewer_${fileId}${ext}.precache.tmp")
        // Clears a leftover temp file from an interrupted run so the download starts empty.
        if (tmp.exists()) tmp.delete()
        val ok = com.ralvavex.app.repository.FileRepository.downloadFileToPath(fileId, tmp)
        // A failed, missing or zero-length download leaves cacheFile untouched.
        if (ok && tmp.exists() && tmp.length() > 0L) {
            // If the rename fails, the temp file stays until the next call for this fileId deletes
            // it.
            tmp.renameTo(cacheFile)
        } else {
            if (tmp.exists()) tmp.delete()
        }
    } catch (_: Exception) {}
}
