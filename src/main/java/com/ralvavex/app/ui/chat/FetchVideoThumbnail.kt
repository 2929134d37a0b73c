/*
 * Downloads the start of a video on the IO dispatcher, with a Range header and MediaAuth headers
 * added to the request. It writes the bytes to a temp file in the cache directory and asks
 * MediaMetadataRetriever for a frame at time zero. An empty body, or any exception from the
 * network, file or retriever, gives null.
 */
package com.ralvavex.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.ralvavex.app.network.MediaAuth
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun fetchVideoThumbnail(url: String, adapter: MessageAdapter, context: Context): Bitmap? =
    withContext(Dispatchers.IO) {
        try {
            // A server that ignores Range sends the whole file, and all of it is read into memory.
            val req = Request.Builder().url(url)
                .header("Range", "bytes=0-2097151") // fetch first 2 MB only
                .apply { MediaAuth.apply(this) }
                .build()
            val response = adapter.thumbHttpClient.newCall(req).execute()
            val bytes = response.body?.bytes()
            response.close()
            if (bytes == null || bytes.isEmpty()) return@withContext null
            // A file path is handed to setDataSource, so the bytes are written to disk first.
            val tmpFile = File.createTempFile("vt_", ".mp4", context.cacheDir)
            try {
                tmpFile.writeBytes(bytes)
                MediaMetadataRetriever().run {
                    try {
                        setDataSource(tmpFile.absolutePath)
                        // Try the exact frame first, then fall back to sync frames
                        getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST)
                            ?: getFrameAtTime(0L, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC)
                            ?: getFrameAtTime(0L, MediaMetadataRetriever.OPTION_NEXT_SYNC)
                            ?: getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                    } finally {
                        // The retriever is released even when frame extraction throws.
                        release()
                    }
                }
            } finally {
                // The temp file is deleted whether or not a frame was found.
                tmpFile.delete()
            }
        } catch (e: Exception) {
            null
        }
    }
