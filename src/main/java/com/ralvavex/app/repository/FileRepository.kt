package com.ralvavex.app.repository

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.ralvavex.app.network.MediaAuth
import com.ralvavex.app.utils.AppUpdateHelper
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.ProfileMediaHelper
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import okio.source
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP file transfers with the app's server (uploads, downloads, profile pictures and banners,
 * the shared-files list) and saving files to Downloads. The transfer functions run blocking
 * calls, so callers keep them off the main thread.
 */
object FileRepository {

    /** Short requests: pictures, version checks, whole-file downloads. */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Streaming uploads and downloads of large files. */
    val uploadClient: OkHttpClient = client.newBuilder()
        .writeTimeout(10, TimeUnit.MINUTES)
        .readTimeout(10, TimeUnit.MINUTES)
        .build()

    /** The server's HTTP base URL (server_url without a trailing slash). */
    fun httpBase(): String = MediaAuth.httpBase()

    /** The base URL for links handed to other apps (downloads); the same server address. */
    fun publicHttpBase(): String = MediaAuth.httpBase()

    /** Percent-encodes a path segment or header value; spaces become %20. */
    fun encode(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** File extension (without the dot) for a Content-Type, as ProfileMediaHelper maps it. */
    fun extFromContentType(mime: String?): String = ProfileMediaHelper.extForMime(mime)

    /** Human-readable size: 512 B, 1.5 KB, 2.3 MB, 1.1 GB. */
    fun formatSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024L * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
        else -> String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024))
    }

    /** The stored picture of a contact, or where it would be (contact_pics/<username>.jpg). */
    fun contactPicFile(context: Context, username: String): File =
        ProfileMediaHelper.contactPic(context, username) ?: File(File(context.filesDir, "contact_pics"), "$username.jpg")

    /**
     * Writes [bytes] as dir/<baseName>.<ext for mime>, removing the other extension variants of
     * the same name, and returns the file.
     */
    fun writeMediaFile(dir: File, baseName: String, bytes: ByteArray, mime: String?): File {
        dir.mkdirs()
        val ext = extFromContentType(mime)
        ProfileMediaHelper.clearSiblings(dir, baseName, ext)
        return File(dir, "$baseName.$ext").also { it.writeBytes(bytes) }
    }

    /**
     * Downloads a contact's banner into contact_banners/. Returns its absolute path, or null on a
     * failure; a 404 deletes the stored banner.
     */
    suspend fun downloadContactBannerPic(context: Context, contactUsername: String): String? {
        return try {
            val url = "${httpBase()}/banner_pic/${encode(contactUsername)}"
            val response = client.newCall(Request.Builder().url(url).get().build()).execute()
            val dir = File(context.filesDir, "contact_banners")
            if (!response.isSuccessful) {
                if (response.code == 404) ProfileMediaHelper.clearSiblings(dir, contactUsername, null)
                return null
            }
            val bytes = response.body?.bytes() ?: return null
            writeMediaFile(dir, contactUsername, bytes, response.header("Content-Type")).absolutePath
        } catch (e: Exception) {
            Log.e("FileRepo", "Banner download exception for $contactUsername: ${e.message}")
            null
        }
    }

    /**
     * Uploads [bytes] as a file shared with [conversationWith] (a username or a group id).
     * Returns the server's file id, or null on failure.
     */
    suspend fun uploadFile(conversationWith: String, fileName: String, mimeType: String, bytes: ByteArray): String? =
        withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url("${httpBase()}/upload")
                    .put(bytes.toRequestBody(mimeType.toMediaTypeOrNull()))
                    .header("x-password", PreferenceManager.getServerPassword())
                    .header("x-username", PreferenceManager.getUsername())
                    .header("x-conversation-with", conversationWith)
                    .header("x-filename", encode(fileName))
                    .header("x-mime-type", mimeType)
                    .build()
                val resp = uploadClient.newCall(request).execute()
                if (!resp.isSuccessful) return@withContext null
                JSONObject(resp.body?.string() ?: return@withContext null).optString("fileId").takeIf { it.isNotBlank() }
            } catch (e: Exception) {
                Log.e("FileRepo", "Upload exception: ${e.message}")
                null
            }
        }

    /** Streams the file at [uri] (size unknown) through uploadFileFromUri. */
    suspend fun uploadFile(context: Context, uri: Uri, conversationWith: String, fileName: String, mimeType: String): String? =
        uploadFileFromUri(-1L, context.contentResolver, uri, conversationWith, fileName, mimeType)

    /** The files shared with a contact or in a group, newest as the server orders them. */
    suspend fun getSharedFiles(with: String): List<SharedFileInfo> = withContext(Dispatchers.IO) {
        try {
            val request = MediaAuth.apply(Request.Builder().url("${httpBase()}/files?with=${encode(with)}")).get().build()
            val resp = client.newCall(request).execute()
            if (!resp.isSuccessful) return@withContext emptyList()
            val arr = JSONArray(resp.body?.string() ?: "[]")
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                SharedFileInfo(o.optString("fileId"), o.optString("fileName"), o.optString("mimeType"),
                    o.optLong("size"), o.optString("uploadedBy"), o.optString("uploadedAt"))
            }
        } catch (e: Exception) {
            Log.e("FileRepo", "Shared files exception: ${e.message}")
            emptyList()
        }
    }

    /**
     * Saves [bytes] in the public Downloads folder as [fileName] (MediaStore from Android 10 on).
     * Returns false when it could not be written.
     */
    suspend fun saveToDownloads(context: Context, fileName: String, mimeType: String, bytes: ByteArray): Boolean =
        withContext(Dispatchers.IO) {
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    val values = ContentValues().apply {
                        put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                        put(MediaStore.Downloads.MIME_TYPE, mimeType)
                    }
                    val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                        ?: return@withContext false
                    context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: return@withContext false
                } else {
                    @Suppress("DEPRECATION")
                    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    dir.mkdirs()
                    File(dir, fileName).writeBytes(bytes)
                }
                true
            } catch (e: Exception) {
                Log.e("FileRepo", "Save to Downloads failed: ${e.message}")
                false
            }
        }

    /**
     * Streams the file at [uri] to the /upload endpoint with a PUT request.
     * Returns the server's file id, or null on failure.
     */
    suspend fun uploadFileFromUri(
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

    /**
     * Uploads a profile picture to the /profile_pic endpoint.
     * Videos up to 12 MB are allowed; images up to 5 MB.
     */
    suspend fun uploadProfilePic(mime: String, bytes: ByteArray): Boolean = withContext(Dispatchers.IO) {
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

    /**
     * Returns the saved picture's absolute path. Returns null on an HTTP failure, an empty body or any
     * exception.
     */
    suspend fun downloadContactProfilePic(
        context: Context,
        contactUsername: String
    ): String? {
        return try {
            val encoded = encode(contactUsername)
            val url = "${httpBase()}/profile_pic/$encoded"
            val request = Request.Builder()
                .url(url).get().build()

            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                // Only a 404 deletes this contact's cached picture. Other failures keep the local
                // copy.
                if (response.code == 404)
                    contactPicFile(context, contactUsername).delete()
                return null
            }

            val bytes = response.body?.bytes() ?: return null
            val mime = response.header("Content-Type")
            val dir = File(context.filesDir, "contact_pics")
            val final = writeMediaFile(dir, contactUsername, bytes, mime)
            Log.d("FileRepo", "Downloaded profile pic for $contactUsername → ${final.absolutePath}")
            final.absolutePath
        } catch (e: Exception) {
            Log.e("FileRepo", "Profile pic download exception for $contactUsername: ${e.message}")
            null
        }
    }

    /**
     * Reads the whole body into memory. Returns null on a non-2xx status or any exception.
     */
    suspend fun downloadFile(fileId: String): ByteArray? {
        return try {
            val url = "${httpBase()}/file/$fileId"
            val request = Request.Builder().url(url).get().build()
            val response = client.newCall(request).execute()
            if (!response.isSuccessful) {
                Log.e("FileRepo", "Download failed HTTP ${response.code}")
                null
            } else {
                response.body?.bytes()
            }
        } catch (e: Exception) {
            Log.e("FileRepo", "Download exception: ${e.message}")
            null
        }
    }

    suspend fun downloadFileToPath(fileId: String, destFile: File): Boolean {
        return try {
            val url = "${httpBase()}/file/$fileId"
            val request = Request.Builder().url(url).get().build()
            // Streams the body to destFile. Returns true only after the full copy completes.
            val response = uploadClient.newCall(request).execute()
            if (!response.isSuccessful) {
                Log.e("FileRepo", "Stream download failed HTTP ${response.code}")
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
            Log.e("FileRepo", "Stream download exception: ${e.message}")
            destFile.delete() // don't leave a partial file behind
            false
        }
    }

    suspend fun downloadOwnBannerPic(context: Context): String? {
        return try {
            val encoded = encode(PreferenceManager.getUsername())
            val url = "${httpBase()}/banner_pic/$encoded"
            val request = Request.Builder().url(url).get().build()

            val response = client.newCall(request).execute()
            // Any non-2xx status returns null and leaves the existing local banner files in place.
            if (!response.isSuccessful) return null

            val bytes = response.body?.bytes() ?: return null
            val mime = response.header("Content-Type")
            // The extension follows Content-Type, so the file name can differ between downloads.
            // Siblings are cleared before the new file is written.
            val ext = extFromContentType(mime)
            ProfileMediaHelper.clearSiblings(context.filesDir, "banner_pic", ext)

            val destFile = File(context.filesDir, "banner_pic.$ext")
            destFile.writeBytes(bytes)
            Log.d("FileRepo", "Restored own banner pic from server → ${destFile.absolutePath}")
            destFile.absolutePath
        } catch (e: Exception) {
            Log.e("FileRepo", "Own banner pic download exception: ${e.message}")
            null
        }
    }

    suspend fun downloadOwnProfilePic(context: Context): String? {
        return try {
            val encoded = encode(PreferenceManager.getUsername())
            val url = "${httpBase()}/profile_pic/$encoded"
            val request = Request.Builder().url(url).get().build()

            val response = client.newCall(request).execute()
            // Any non-2xx status returns null and leaves the existing local profile files in place.
            if (!response.isSuccessful) return null

            val bytes = response.body?.bytes() ?: return null
            val mime = response.header("Content-Type")
            // The extension follows Content-Type, so the file name can differ between downloads.
            // Siblings are cleared before the new file is written.
            val ext = extFromContentType(mime)
            ProfileMediaHelper.clearSiblings(context.filesDir, "profile_pic", ext)

            val destFile = File(context.filesDir, "profile_pic.$ext")
            destFile.writeBytes(bytes)
            Log.d("FileRepo", "Restored own profile pic from server → ${destFile.absolutePath}")
            destFile.absolutePath
        } catch (e: Exception) {
            Log.e("FileRepo", "Own profile pic download exception: ${e.message}")
            null
        }
    }

    /**
     * Returns null on a non-2xx status, malformed JSON or a network error.
     */
    suspend fun fetchAppVersion(): AppUpdateHelper.VersionInfo? {
        return try {
            val base = httpBase()
            val req = Request.Builder()
                .url("$base/api/version")
                .get()
                .build()
            val resp = client.newCall(req).execute()
            if (!resp.isSuccessful) null
            else {
                // A missing body parses as an empty object, so every field below takes its default,
                // such as versionCode 0.
                val json = JSONObject(resp.body?.string() ?: "{}")
                AppUpdateHelper.VersionInfo(
                    versionCode = json.optInt("versionCode", 0),
                    versionName = json.optString("versionName", ""),
                    apkUrl      = json.optString("apkUrl", "/download/silvershire-inn.apk"),
                    apkMtime    = json.optLong("apkMtime", 0L)
                )
            }
        } catch (e: Exception) {
            Log.e("FileRepo", "fetchAppVersion: ${e.message}")
            null
        }
    }
}
