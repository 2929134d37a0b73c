package com.ralvavex.app.network

import com.ralvavex.app.crypto.CryptoManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores the history rows of a conversation that are not stored yet (or were stored without their
 * attachment), updates the conversation preview with the newest inserted row and applies the
 * peer's delivered/read cutoffs carried in [json].
 */
internal suspend fun WebSocketService.syncHistory(msgs: JSONArray, me: String, withUser: String, json: JSONObject) {
    var insertedAny = false
    var latestTs: String? = null
    var latestPreview: String? = null
    for (i in 0 until msgs.length()) {
        val m = msgs.getJSONObject(i)
        val messageId = m.optString("messageId")
        if (messageId.isBlank()) continue
        val from = m.optString("from")
        val payload = m.optString("payload")
        val ts = m.optString("timestamp")
        if (from.isBlank() || payload.isBlank()) continue
        val fromMe = from == me
        val convUser = if (fromMe) withUser else me
        // Decrypt E2E payloads when an RSA key pair is present.
        val displayPayload = if (CryptoManager.hasRsaKeyPair()) {
            // A payload that fails to decrypt is stored as a fixed placeholder text, which never
            // parses as an attachment.
            CryptoManager.decryptIfE2E(payload) ?: "[Encrypted message]"
        } else payload
        // A payload carrying an _att descriptor is stored as an attachment.
        val attJson = try {
            JSONObject(displayPayload).optJSONObject("_att")
        } catch (_: Exception) { null }
        val existing = messageRepo.getMessageById(messageId)
        if (existing != null) {
            // A row stored earlier as plain text is stored again as an attachment once its payload
            // carries _att.
            val needReclassify = attJson != null && existing.attachmentId == null
            if (!needReclassify) continue // already correctly stored
        }
        val lastPreview = if (attJson != null) {
            messageRepo.insertHistoricalAttachment(
                from,
                convUser,
                attJson.optString("fileId"),
                attJson.optString("name"),
                attJson.optString("mime"),
                attJson.optLong("size"),
                ts,
                messageId,
                fromMe,
                false
            )
        } else {
            messageRepo.insertHistorical(
                from,
                convUser,
                displayPayload,
                ts,
                messageId,
                fromMe,
                false
            )
        }
        insertedAny = true
        // Timestamps compare as strings, so this order is only chronological when they sort
        // lexically (e.g. fixed-width ISO). On equal values the later row in the batch wins.
        if (latestTs == null || ts >= latestTs) {
            latestTs = ts
            latestPreview = lastPreview
        }
    }
    val pv = latestPreview; val pts = latestTs
    // The preview changes only when this batch inserted at least one row.
    if (insertedAny && pts != null && pv != null) {
        messageRepo.applyHistoryConversationPreview(withUser, pv, pts)
    }

    // Peer's delivered/read cutoffs: each is given as a timestamp, or as a message id whose
    // stored timestamp is used. Blank, absent or "null" values mean no cutoff.
    fun peerField(vararg keys: String): String {
        for (k in keys) {
            val v = json.optString(k)
            // optString returns the text "null" for a JSON null, so it is skipped like a blank
            // value.
            if (v.isNotBlank() && v != "null") return v
        }
        return ""
    }
    // The camelCase key is checked before the snake_case one.
    val pDeliveredId = peerField("peerLastDeliveredId", "peer_last_delivered_id")
    val pDeliveredTs = peerField("peerLastDeliveredTs", "peer_last_delivered_ts")
    val pReadId = peerField("peerLastReadId", "peer_last_read_id")
    val pReadTs = peerField("peerLastReadTs", "peer_last_read_ts")
    suspend fun resolveCutoffTs(id: String, ts: String): String? = when {
        // An explicit timestamp wins over an id. An id with no stored row or a blank timestamp
        // gives no cutoff.
        ts.isNotBlank() -> ts
        id.isNotBlank() -> messageRepo.getMessageById(id)?.timestamp?.takeIf { it.isNotBlank() }
        else -> null
    }
    resolveCutoffTs(pDeliveredId, pDeliveredTs)?.let { messageRepo.markDeliveredUpTo(withUser, it) }
    resolveCutoffTs(pReadId, pReadTs)?.let { messageRepo.markOutgoingReadUpTo(withUser, it) }
}
