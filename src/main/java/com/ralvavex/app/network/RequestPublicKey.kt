package com.ralvavex.app.network

import com.ralvavex.app.utils.PreferenceManager

import org.json.JSONObject

/** Ask the server for the public key of the given user. */
internal fun requestPublicKey(target: String) {
    val request = JSONObject().apply {
        put("type", "get_public_key")
        // "from" carries our own username; the user whose key is asked for goes in "target".
        put("from", PreferenceManager.getUsername())
        put("target", target)
    }
    WebSocketManager.sendRaw(request.toString())
}
