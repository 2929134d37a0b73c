/*
 * Copies a chat attachment to the clipboard as a content URI clip. An existing viewer copy in the
 * cache is reused; otherwise the attachment is downloaded into a separate clip copy in the cache.
 * The file is shared through FileProvider. Only the clipboard and toast calls switch to the main
 * thread, while the file work runs in the caller's context. Every failure ends in the same failure
 * toast.
 */
package com.ralvavex.app.ui.chat

import android.content.ClipData
import androidx.core.content.FileProvider
import com.ralvavex.app.repository.FileRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Copy a chat attachment to the clipboard as a URI clip. */
internal suspend fun copyAttachmentToClipboard(
    activity: ChatActivity,
    fileId: String,
    fileName: String,
    mimeType: String
) {
    try {
        // The first matching substring wins, so "video/mp4" gives ".mp4" and "image/jpeg" gives
        // ".jpg"; unknown types get no extension.
        val ext = when {
            mimeType.contains("mp4") -> ".mp4"
            mimeType.contains("webm") -> ".webm"
            mimeType.contains("jpeg") || mimeType.contains("jpg") -> ".jpg"
            mimeType.contains("png") -> ".png"
            mimeType.contains("gif") -> ".gif"
            else -> ""
        }
        val viewerFile = File(activity.cacheDir, "viewer_$fileId$ext")
        // A cached viewer copy with the same id and extension skips the download.
        val target = if (viewerFile.exists()) viewerFile else {
            val tmp = File(activity.cacheDir, "clip_$fileId$ext")
            // Null or zero-length bytes count as a failure: the toast is shown on Main, then the
            // function returns without touching the clipboard.
            val bytes = FileRepository.downloadFile(fileId)?.takeIf { it.isNotEmpty() } ?: run {
                withContext(Dispatchers.Main) { copyFailedToast(activity) }
                return
            }
            tmp.writeBytes(bytes)
            tmp
        }
        // This throws unless the authority matches a FileProvider declared for this package and
        // the file lies under its configured paths.
        val uri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.provider", target
        )
        val clip = ClipData.newUri(activity.contentResolver, fileName, uri)
        withContext(Dispatchers.Main) { setClipboardClip(activity, clip) }
    } catch (_: Exception) {
        // Any exception, including one from writing the file or looking up the URI, shows the same
        // toast.
        withContext(Dispatchers.Main) {
            copyFailedToast(activity)
        }
    }
}
