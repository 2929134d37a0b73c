/*
 * Stores an outgoing overlay message locally, then sends it over the WebSocket through
 * sendWithRetry. A non-null group selects the group path, which sends the text as is. Otherwise
 * the text is encrypted for the contact first.
 */
package com.ralvavex.app.ui.chathead

import android.util.Log
import com.ralvavex.app.network.WebSocketManager
import com.ralvavex.app.utils.PreferenceManager

internal suspend fun sendOverlayMessage(
    group: Pair<String, String>?,
    service: ChatHeadService,
    contactId: String,
    displayName: String,
    finalText: String,
    ts: String,
    mid: String
) {
    // Any exception from storing, encrypting or sending is logged and swallowed here, so the
    // caller's coroutine carries on.
    try {
        // Only whether group is null matters; its values are never read.
        if (group != null) {
            service.messageRepo
                .insertGroupOutgoing(
                    PreferenceManager.getUsername(),
                    contactId,
                    displayName,
                    finalText,
                    ts,
                    mid
                )
            // The retry label combines the path and the message id, so group and private sends of
            // one id stay distinct.
            service.sendWithRetry("overlay_group/$mid") {
                WebSocketManager.sendGroupMessage(contactId, finalText, mid, ts)
            }
        } else {
            // The row is stored before encryption, so it exists even when encryption returns null.
            service.messageRepo
                .insertOutgoing(PreferenceManager.getUsername(), contactId, finalText, ts, mid)
            // Without a key the row stays unsent, for the resend at the next login.
            val encrypted = service.encryptForContactOverlay(contactId, finalText) ?: return
            service.sendWithRetry("overlay_private/$mid") {
                WebSocketManager.sendPrivateMessage(
                    PreferenceManager.getUsername(),
                    contactId,
                    encrypted,
                    mid,
                    ts
                )
            }
        }
    } catch (e: Exception) {
        Log.e("ChatHead", "overlay send failed: ${e.message}", e)
    }
}
