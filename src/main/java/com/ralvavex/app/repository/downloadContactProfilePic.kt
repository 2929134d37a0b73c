package com.ralvavex.app.repository

import android.content.Context

/**
 * Returns the saved picture's absolute path. Returns null on an HTTP failure, an empty body or any
 * exception.
 */
suspend fun downloadContactProfilePic(
    context: Context,
    contactUsername: String
): String? {
    return try {
        val encoded = FileRepository.encode(contactUsername)
        val url = "${FileRepository.httpBase()}/profile_pic/$encoded"
        val request = okhttp3.Request.Builder()
            .url(url).get().build()

        val response = FileRepository.client.newCall(request).execute()
        if (!response.isSuccessful) {
            // Only a 404 deletes this contact's cached picture. Other failures keep the local
            // copy.
            if (response.code == 404)
                FileRepository.contactPicFile(context, contactUsername).delete()
            return null
        }

        val bytes = response.body?.bytes() ?: return null
        val mime = response.header("Content-Type")
        val dir = java.io.File(context.filesDir, "contact_pics")
        val final = FileRepository.writeMediaFile(dir, contactUsername, bytes, mime)
        android.util.Log.d("FileRepo", "Downloaded profile pic for $contactUsername → ${final.absolutePath}")
        final.absolutePath
    } catch (e: Exception) {
        android.util.Log.e("FileRepo", "Profile pic download exception for $contactUsername: ${e.message}")
        null
    }
}
