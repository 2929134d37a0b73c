package com.ralvavex.app.network

import com.ralvavex.app.crypto.CryptoManager
import org.json.JSONObject

/** Stores the server's echo of a message sent by this account as a sent message. */
internal suspend fun storeMessageEcho(svc: WebSocketService, messageId: String?, payload: String?, from: String?, to: String?, timestamp: String?) {
    // A message whose id is already stored is skipped, so a redelivered message is never inserted
    // twice.
    val existing = svc.messageRepo.getMessageById(messageId!!)
    if (existing != null) return

    val decrypted = if (CryptoManager.hasRsaKeyPair()) {
        // A payload that cannot be decrypted is stored as placeholder text instead.
        CryptoManager.decryptIfE2E(payload!!) ?: "🔒 Encrypted message"
    } else payload

    // Attachments arrive as a JSON payload carrying an "_att" object
    val attJson = try {
        // Text that isn't JSON, or has no "_att" object, is stored as plain text below.
        JSONObject(decrypted).optJSONObject("_att")
    } catch (_: Exception) { null }

    if (attJson != null) {
        svc.messageRepo.insertHistoricalAttachment(
            from!!, to!!,
            attJson.optString("fileId"),
            attJson.optString("name"),
            attJson.optString("mime"),
            attJson.optLong("size"),
            timestamp!!, messageId, true
        )
    } else {
        svc.messageRepo.insertHistorical(from!!, to!!, decrypted!!, timestamp!!, messageId, true)
    }
}
