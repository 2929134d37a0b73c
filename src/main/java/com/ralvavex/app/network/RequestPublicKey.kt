package com.ralvavex.app.network

import com.ralvavex.app.utils.PreferenceManager

import org.json.JSONObject

/** Ask the server for the public key of the given user. */
internal fun requestPublicKey(from: String) {
    val ws = JSONObject().apply {
        put("type", "get_public_key")
        // "from" carries our own username. The parameter named from goes in "target".
        put("from", PreferenceManager.getUsername())
        put("target", from)
    }
    WebSocketManager.sendRaw(ws.toString())
}
