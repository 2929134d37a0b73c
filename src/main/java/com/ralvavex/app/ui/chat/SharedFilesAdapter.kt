/*
 * Shows the files shared in a chat as list rows with name, size and uploader, plus a thumbnail for
 * images and videos or an emoji icon for any other type, and a download button that passes the
 * row's item to the callback. Images load through Coil with the headers from MediaAuth. Video
 * thumbnails are looked up first in an in-memory LRU cache keyed by URL, then in a PNG file under
 * the app cache's "thumbs" folder, and only then extracted from the stream on an IO thread. Each
 * holder keeps its own extraction job so a rebind cancels the old one, and all jobs share one
 * adapter scope that is cancelled on detach.
 */
package com.ralvavex.app.ui.chat

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.dispose
import coil.load
import com.ralvavex.app.databinding.ItemSharedFileBinding
import com.ralvavex.app.network.MediaAuth
import com.ralvavex.app.repository.FileRepository
import com.ralvavex.app.repository.SharedFileInfo
import com.ralvavex.app.ui.media.MediaViewerActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Rows come from submitList and are diffed with DIFF; onDownload is called with the row's item
 * when its download button is tapped.
 */
class SharedFilesAdapter(
    private val onDownload: (SharedFileInfo) -> Unit
) : ListAdapter<SharedFileInfo, SharedFilesAdapter.FileVH>(DIFF) {

    // Adapter-scoped coroutine scope: cancelled when the adapter is detached from
    // the RecyclerView, preventing async thumbnail loads from leaking.
    private val adapterScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // In-memory LRU cache for video thumbnails, max 40 entries.
    internal val thumbCache = LruCache<String, Bitmap>(40)

    /**
     * Cancelling the shared scope stops the pending thumbnail jobs of every holder at once.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        adapterScope.cancel()
    }

    inner class FileVH(val binding: ItemSharedFileBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Job started by this holder's latest bind; kept so the next bind can stop it before the
         * recycled view shows a different file.
         */
        private var thumbJob: Job? = null

        fun bind(info: SharedFileInfo) {
            // Cancel any in-flight thumbnail extraction from a previous bind call.
            thumbJob?.cancel()
            thumbJob = null

            binding.tvFileName.text = info.fileName
            binding.tvFileSize.text = FileRepository.formatSize(info.size)
            binding.tvFileUploader.text = info.uploadedBy

            // Only the MIME prefix picks the layout: "video/mp4" takes the video path, while
            // "application/pdf" falls through to the emoji branch.
            val isImage = info.mimeType.startsWith("image/")
            val isVideo = info.mimeType.startsWith("video/")
            val isMedia = isImage || isVideo

            if (isMedia) {
                binding.tvFileIcon.visibility = View.GONE
                binding.ivFileThumbnail.visibility = View.VISIBLE

                // The same URL is used for loading and as the in-memory cache key.
                val url = buildUrl(info.fileId)

                if (isImage) {
                    binding.ivFileThumbnail.load(url) {
                        crossfade(true)
                        // Each header pair from MediaAuth.headers() is added to the Coil request.
                        MediaAuth.headers().forEach { (k, v) -> addHeader(k, v) }
                    }
                } else {
                    // Drop a pending image load of an earlier bind, then show a dark placeholder
                    // while the thumbnail loads.
                    binding.ivFileThumbnail.dispose()
                    binding.ivFileThumbnail.setImageResource(android.R.color.darker_gray)

                    // A memory hit is shown at once and no coroutine is launched.
                    val cached = thumbCache[url]
                    if (cached != null) {
                        binding.ivFileThumbnail.setImageBitmap(cached)
                    } else {
                        // Runs on Main so the result can be set on the view directly; decoding and
                        // network work move to IO below.
                        thumbJob = adapterScope.launch {
                            val context = binding.root.context
                            val bmp = withContext(Dispatchers.IO) {
                                // String.hashCode depends only on content, so the same URL maps to
                                // the same PNG name in later sessions.
                                val cacheKey = url.hashCode().toString()
                                val thumbDir = File(context.cacheDir, "thumbs")
                                thumbDir.mkdirs()
                                val diskFile = File(thumbDir, "$cacheKey.png")

                                // Check disk cache first — avoids re-decoding video on every scroll.
                                if (diskFile.exists()) {
                                    // Returns early with the decoded disk copy, or with null if
                                    // decoding throws, so the retriever is not used.
                                    return@withContext try {
                                        android.graphics.BitmapFactory.decodeFile(diskFile.absolutePath)
                                    } catch (_: Exception) {
                                        null
                                    }
                                }

                                val mmr = MediaMetadataRetriever()
                                try {
                                    mmr.setDataSource(url, MediaAuth.headers())
                                    // Tries three seek options at time 0 in order; the first
                                    // non-null frame wins.
                                    val frame: Bitmap? = mmr.getFrameAtTime(
                                        0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                                    )
                                        ?: mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC)
                                        ?: mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_NEXT_SYNC)

                                    // Save to disk for future sessions.
                                    if (frame != null) {
                                        // A failed disk write is ignored; the frame is still
                                        // returned and shown.
                                        try {
                                            diskFile.outputStream()
                                                .use { frame.compress(Bitmap.CompressFormat.PNG, 85, it) }
                                        } catch (_: Exception) {
                                        }
                                    }
                                    frame
                                } catch (_: Exception) {
                                    null
                                } finally {
                                    // Runs on both the success and error paths, so the retriever
                                    // is freed either way.
                                    mmr.release()
                                }
                            }
                            // Only non-null bitmaps enter the memory cache, so a failed extraction
                            // is tried again on the next bind.
                            if (bmp != null) {
                                thumbCache.put(url, bmp)
                                binding.ivFileThumbnail.setImageBitmap(bmp)
                            } else {
                                binding.ivFileThumbnail.setImageResource(android.R.drawable.ic_media_play)
                            }
                        }
                    }
                }

                // Tap opens full-screen viewer
                binding.ivFileThumbnail.setOnClickListener {
                    // The URL is rebuilt when tapped rather than captured from bind.
                    MediaViewerActivity.start(
                        binding.root.context,
                        info.fileId,
                        info.fileName,
                        info.mimeType,
                        buildUrl(info.fileId)
                    )
                }
            } else {
                // Hiding the thumbnail view keeps a holder recycled from a media row from showing
                // its old image.
                binding.tvFileIcon.text = emojiForMime(info.mimeType)
                binding.tvFileIcon.visibility = View.VISIBLE
                binding.ivFileThumbnail.visibility = View.GONE
            }

            // Set on every bind so the listener captures the current item.
            binding.btnDownloadFile.setOnClickListener { onDownload(info) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileVH {
        val binding = ItemSharedFileBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return FileVH(binding)
    }

    override fun onBindViewHolder(holder: FileVH, position: Int) = holder.bind(getItem(position))

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<SharedFileInfo>() {
            // Rows match by fileId; their content is compared with equals, so any field change
            // rebinds the row.
            override fun areItemsTheSame(a: SharedFileInfo, b: SharedFileInfo) = a.fileId == b.fileId
            override fun areContentsTheSame(a: SharedFileInfo, b: SharedFileInfo) = a == b
        }

        // Checks run top to bottom and the first match wins, e.g. "application/zip" gives the
        // package icon. In bind only non-media types reach this function, so its image and video
        // cases apply only to other callers.
        fun emojiForMime(mime: String): String = when {
            mime.startsWith("image/") -> "🖼"
            mime.startsWith("video/") -> "🎬"
            mime.startsWith("audio/") -> "🎵"
            mime == "application/pdf" -> "📄"
            mime.startsWith("text/") -> "📝"
            mime.contains("zip") || mime.contains("rar") || mime.contains("7z") -> "📦"
            mime.contains("apk") -> "📱"
            else -> "📎"
        }

        // Any exception from MediaAuth.fileUrl is swallowed and an empty string is returned
        // instead.
        private fun buildUrl(fileId: String): String {
            return try {
                MediaAuth.fileUrl(fileId)
            } catch (_: Exception) {
                ""
            }
        }
    }
}
