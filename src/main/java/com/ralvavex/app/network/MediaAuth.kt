package com.ralvavex.app.network

import com.ralvavex.app.utils.PreferenceManager
import okhttp3.Request

/**
 * Shared auth helpers for media HTTP requests.
 * Identity is sent in request headers.
 */
object MediaAuth {

    /** Convert ws(s):// server URL → http(s):// base for HTTP endpoints. */
    fun httpBase(): String =
        PreferenceManager.getServerUrl()
            .replace("ws://", "http://")
            .replace("wss://", "https://")
            .trimEnd('/')

    /** Full /file/:id URL for an attachment. */
    fun fileUrl(fileId: String): String = "${httpBase()}/file/$fileId"

    /** Headers (x-username, x-password), each only when non-blank. */
    fun headers(): Map<String, String> {
        val out = mutableMapOf<String, String>()
        val user = PreferenceManager.getUsername()
        val pass = PreferenceManager.getServerPassword()
        if (user.isNotBlank()) out["x-username"] = user
        if (pass.isNotBlank()) out["x-password"] = pass
        return out
    }

    /** Convenience: apply headers onto an OkHttp Request.Builder. */
    fun apply(builder: Request.Builder): Request.Builder {
        // header() replaces any existing value under the same name.
        headers().forEach { (k, v) -> builder.header(k, v) }
        return builder
    }
}
