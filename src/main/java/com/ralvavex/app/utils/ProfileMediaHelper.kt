/*
 * Finds profile, banner and contact media under the app's files directory, sorts paths and MIME
 * types into video or image, and extracts cached first frames from videos. Each lookup tries the
 * extensions in EXTS in order and returns the first non-empty match, so when several variants
 * exist the earlier extension wins. clearSiblings deletes the other extension variants of a base
 * name and keeps the one given.
 */
package com.ralvavex.app.utils

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.LruCache
import java.io.File
import java.util.Locale

object ProfileMediaHelper {

    /**
     * Search and delete order for every lookup below.
     */
    private val EXTS = listOf("jpg", "jpeg", "png", "gif", "webp", "mp4", "webm")

    /**
     * Entries are measured in kilobytes of bitmap memory, so the cache's size limit counts
     * kilobytes, not entries.
     */
    private val frameCache = object : LruCache<String, Bitmap>(24) {
        override fun sizeOf(key: String, value: Bitmap): Int {
            return value.byteCount / 1024
        }
    }

    /**
     * Decides by extension alone, ignoring case; the file's contents are not checked.
     */
    fun isVideoPath(path: String?): Boolean {
        if (path.isNullOrBlank()) return false
        val lower = path.lowercase(Locale.ROOT)
        return lower.endsWith(".mp4") || lower.endsWith(".webm") || lower.endsWith(".mov")
    }

    fun isVideoMime(mime: String?): Boolean {
        return mime?.lowercase(Locale.ROOT)?.startsWith("video/") == true
    }

    fun extForMime(mime: String?): String {
        // Parameters after ';' are dropped, so "Video/MP4; codecs=avc1" gives "mp4". An unlisted
        // video type such as "video/quicktime" also gives "mp4", and null or any other type gives
        // "jpg".
        return when (mime?.lowercase(Locale.ROOT)?.substringBefore(';')?.trim()) {
            "video/mp4" -> "mp4"
            "video/webm" -> "webm"
            "image/gif" -> "gif"
            "image/png" -> "png"
            "image/jpeg", "image/jpg" -> "jpg"
            "image/webp" -> "webp"
            else -> if (isVideoMime(mime)) "mp4" else "jpg"
        }
    }

    fun findOwnProfilePic(context: Context): File? {
        // The stored path wins whenever its file exists, even if empty; only the fallback names
        // require a non-zero length.
        PreferenceManager.getProfilePicturePath().takeIf { it.isNotBlank() }?.let { path ->
            File(path).takeIf { it.exists() }?.let { return it }
        }
        for (ext in EXTS) {
            File(context.filesDir, "profile_pic.$ext").takeIf { it.exists() && it.length() > 0 }?.let { return it }
        }
        return null
    }

    fun findOwnBanner(context: Context): File? {
        PreferenceManager.getBannerPicPath().takeIf { it.isNotBlank() }?.let { path ->
            File(path).takeIf { it.exists() }?.let { return it }
        }
        for (ext in EXTS) {
            File(context.filesDir, "banner_pic.$ext").takeIf { it.exists() && it.length() > 0 }?.let { return it }
        }
        return null
    }

    fun contactPic(context: Context, username: String): File? =
        findInDir(File(context.filesDir, "contact_pics"), username)

    fun contactBanner(context: Context, username: String): File? =
        findInDir(File(context.filesDir, "contact_banners"), username)

    /**
     * Example: baseName "user1" returns user1.png only when no non-empty user1.jpg or user1.jpeg
     * exists.
     */
    fun findInDir(dir: File, baseName: String): File? {
        if (!dir.exists()) return null
        for (ext in EXTS) {
            File(dir, "$baseName.$ext").takeIf { it.exists() && it.length() > 0 }?.let { return it }
        }
        return null
    }

    fun videoFrameBitmap(path: String?): Bitmap? {
        if (path.isNullOrBlank() || !isVideoPath(path)) return null
        // Cached by path string, so a repeat call returns the earlier bitmap without opening the
        // file.
        frameCache.get(path)?.let { return it }
        val f = File(path)
        if (!f.exists()) return null
        var bmp: Bitmap? = null
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(f.absolutePath)
            // Takes the sync frame nearest to time zero, which decodes faster than an exact frame;
            // on failure bmp stays null and nothing is cached.
            bmp = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (_: Exception) {
        } finally {
            // Released in finally, so the native retriever is freed even when reading fails.
            try { retriever.release() } catch (_: Exception) {}
        }
        if (bmp != null) frameCache.put(path, bmp)
        return bmp
    }

    fun clearSiblings(dir: File, baseName: String, keepExt: String?) {
        if (!dir.exists()) return
        for (ext in EXTS) {
            // Example: keepExt "jpg" keeps .jpg and .jpeg and deletes the png, gif, webp, mp4 and
            // webm variants; a null keepExt deletes all seven.
            if (keepExt != null && (ext.equals(keepExt, true) ||
                    (keepExt == "jpg" && ext == "jpeg") ||
                    (keepExt == "jpeg" && ext == "jpg"))) continue
            // Deleting a file that does not exist just returns false, so absent variants are
            // skipped silently.
            try { File(dir, "$baseName.$ext").delete() } catch (_: Exception) {}
        }
    }
}
