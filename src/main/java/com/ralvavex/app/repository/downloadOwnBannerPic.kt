package com.ralvavex.app.repository

import android.content.Context
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.ProfileMediaHelper

suspend fun downloadOwnBannerPic(context: Context): String? {
    return try {
        val encoded = FileRepository.encode(PreferenceManager.getUsername())
        val url = "${FileRepository.httpBase()}/banner_pic/$encoded"
        val request = okhttp3.Request.Builder().url(url).get().build()

        val response = FileRepository.client.newCall(request).execute()
        // Any non-2xx status returns null and leaves the existing local banner files in place.
        if (!response.isSuccessful) return null

        val bytes = response.body?.bytes() ?: return null
        val mime = response.header("Content-Type")
        // The extension follows Content-Type, so the file name can differ between downloads.
        // Siblings are cleared before the new file is written.
        val ext = FileRepository.extFromContentType(mime)
        ProfileMediaHelper.clearSiblings(context.filesDir, "banner_pic", ext)

        val destFile = java.io.File(context.filesDir, "banner_pic.$ext")
        destFile.writeBytes(bytes)
        android.util.Log.d("FileRepo", "Restored own banner pic from server → ${destFile.absolutePath}")
        destFile.absolutePath
    } catch (e: Exception) {
        android.util.Log.e("FileRepo", "Own banner pic download exception: ${e.message}")
        null
    }
}
