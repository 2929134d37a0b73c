/*
 * Stores history group messages that are not already saved, then updates the group's conversation
 * preview once, using the preview of the newest inserted message.
 */
package com.ralvavex.app.network

import com.ralvavex.app.model.Group
import org.json.JSONArray

/** Persist + preview wiring for historical group-message list. */
internal suspend fun WebSocketService.saveGroupMessages(msgs: JSONArray, me: String, groupId: String, group: Group) {
    var latestTs: String? = null
    var latestPreview: String? = null
    var insertedAny = false
    for (j in 0 until msgs.length()) {
        val msg = msgs.getJSONObject(j)
        val messageId = msg.optString("messageId")
        // Entries lacking an id, sender or text are skipped.
        if (messageId.isBlank()) continue
        val from = msg.optString("from"); val text = msg.optString("payload")
        val ts = msg.optString("timestamp"); if (text.isBlank() || from.isBlank()) continue
        // Skipping known ids avoids inserting the same message twice.
        if (messageRepo.getMessageById(messageId) != null) continue
        val preview = messageRepo.insertGroupHistorical(
            from, groupId, group.name, text,
            ts, messageId,
            from == me, false
        ); insertedAny = true
        // Timestamps compare as strings, and on a tie the later entry in the array wins, so two
        // equal timestamps keep the last one's preview.
        if (latestTs == null || ts >= latestTs) { latestTs = ts; latestPreview = preview }
    }
    if (insertedAny && latestTs != null && latestPreview != null)
        messageRepo.applyHistoryConversationPreview(groupId, latestPreview,
            latestTs, group.name)
}
