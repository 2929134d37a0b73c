package com.ralvavex.app.repository

import com.ralvavex.app.utils.AppUpdateHelper
import okhttp3.Request
import org.json.JSONObject

/**
 * Returns null on a non-2xx status, malformed JSON or a network error.
 */
suspend fun fetchAppVersion(): AppUpdateHelper.VersionInfo? {
    return try {
        val base = FileRepository.httpBase()
        val req = Request.Builder()
            .url("$base/api/version")
            .get()
            .build()
        val resp = FileRepository.client.newCall(req).execute()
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
        android.util.Log.e("FileRepo", "fetchAppVersion: ${e.message}")
        null
    }
}
