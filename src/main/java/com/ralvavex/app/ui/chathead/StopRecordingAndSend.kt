/*
 * Reads a finished voice recording, uploads it, saves it as an outgoing group or direct message,
 * and for a direct message encrypts it and sends it over the socket with retry. The attachment
 * details are wrapped under an "_att" key. That packed JSON becomes both the stored group body and
 * the encrypted direct payload. Any exception is logged.
 */
package com.ralvavex.app.ui.chathead

import android.util.Log

import com.ralvavex.app.network.WebSocketManager
import com.ralvavex.app.repository.FileRepository
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.nowIso

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import org.json.JSONObject

internal suspend fun ChatHeadService.stopRecordingAndSend(
    file: File, group: Pair<String, String>?,
    contactId: String, displayName: String
) {
    try {
        val bytes = file.readBytes()
        // Locale.US keeps the digits in the upload name ASCII whatever the device locale is.
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
            .format(Date())
        val name = "voice_$ts.m4a"
        // Group uploads are filed under the first value of the group pair, direct uploads under
        // the contact id.
        val convKey = group?.first ?: contactId
        // A null file id ends here silently.
        val fileId = FileRepository.uploadFile(convKey, name, "audio/mp4", bytes) ?: return

        // localId links the stored row to the socket send and also names the retry task.
        val localId = UUID.randomUUID().toString()
        val localTs = nowIso()
        val json = JSONObject().apply {
            put("fileId", fileId); put("name", name)
            put("mime", "audio/mp4"); put("size", bytes.size.toLong())
        }
        val packed = JSONObject().apply { put("_att", json) }.toString()

        if (group != null) {
            // Persist the group voice message locally.
            messageRepo.insertGroupOutgoing(
                PreferenceManager.getUsername(), group.first, displayName,
                packed, localTs, localId
            )
        } else {
            // Persist DM voice locally before the socket roundtrip.
            messageRepo.insertOutgoingAttachment(
                PreferenceManager.getUsername(), contactId, fileId, name,
                "audio/mp4", bytes.size.toLong(), localTs, localId
            )
            // Only direct messages are encrypted and sent here.
            // Without a key the stored row stays unsent.
            val ct = encryptForContactOverlay(contactId, packed) ?: return
            sendWithRetry("overlay_voice/$localId") {
                WebSocketManager.sendPrivateMessage(
                    PreferenceManager.getUsername(), contactId, ct, localId, localTs
                )
            }
        }
    } catch (e: Exception) {
        Log.e("ChatHead", "Voice upload failed: ${e.message}")
    } finally {
        // Runs on every exit, including the early returns after a failed upload or a missing key,
        // so the recording is always deleted.
        file.delete()
    }
}
