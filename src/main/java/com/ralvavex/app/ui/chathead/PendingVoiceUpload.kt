package com.ralvavex.app.ui.chathead

import android.util.Log
import com.ralvavex.app.network.WebSocketManager
import com.ralvavex.app.repository.FileRepository
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.nowIso
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

// ================================================================
// PENDING VOICE UPLOAD — upload a recorded voice note, store it as an
// outgoing message and, for a direct contact, send it encrypted.
// The recording file is deleted afterwards in every case.
// ================================================================

internal suspend fun ChatHeadService.sendPendingVoice(
        outFile: File, pendingGroup: Pair<String, String>?, pendingContact: String, pendingName: String) {
        try {
            val audioBytes = outFile.readBytes()
            // Seconds-resolution timestamp, so two notes recorded in the same second get the same
            // name. Locale.US keeps the digits ASCII on any device locale.
            val attName = "voice_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".m4a"
            // A group note is filed under the group id and a direct note under the contact.
            val fileConvId = pendingGroup?.first ?: pendingContact
            val attFileId = FileRepository.uploadFile(fileConvId, attName, "audio/mp4", audioBytes)
            // A null file id means the upload failed: nothing is stored or sent, but the recording
            // is still deleted below.
            if (attFileId != null) {
                val voiceMsgId = UUID.randomUUID().toString()
                val voiceTs = nowIso()
                val voiceAttJson = JSONObject().apply {
                    put("fileId", attFileId)
                    put("name", attName)
                    put("mime", "audio/mp4")
                    put("size", audioBytes.size.toLong())
                }
                val voicePayload = JSONObject().put("_att", voiceAttJson).toString()

                if (pendingGroup != null) {
                    messageRepo.insertGroupOutgoing(PreferenceManager.getUsername(), pendingGroup.first, pendingName,
                        voicePayload, voiceTs, voiceMsgId)
                } else {
                    messageRepo.insertOutgoingAttachment(PreferenceManager.getUsername(), pendingContact, attFileId,
                        attName, "audio/mp4", audioBytes.size.toLong(), voiceTs, voiceMsgId)
                    // Encrypted once, outside the retry block, so every retry resends the same
                    // ciphertext under the same message id.
                    // Without a key the stored row stays unsent.
                    val encAtt = encryptForContactOverlay(pendingContact, voicePayload) ?: return
                    sendWithRetry("overlay_pending_voice/$voiceMsgId") {
                        WebSocketManager.sendPrivateMessage(PreferenceManager.getUsername(), pendingContact,
                            encAtt, voiceMsgId, voiceTs)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ChatHead", "Pending voice upload failed: ${e.message}")
        } finally {
            // Deleted on success, on a failed upload and after any caught exception.
            outFile.delete()
        }
    }
