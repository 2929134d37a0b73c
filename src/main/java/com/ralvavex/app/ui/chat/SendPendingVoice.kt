/*
 * Uploads a recorded voice file's bytes as an m4a message, then removes the file.
 */
package com.ralvavex.app.ui.chat

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun ChatActivity.sendPendingVoice(file: File) {
    try {
        val bytes = file.readBytes()
        val fileName = "voice_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.m4a"
        viewModel.uploadAndSendBytes(fileName, "audio/mp4", bytes)
    } finally {
        // Runs even when reading or the upload call throws, so the file is removed on failure too.
        file.delete()
    }
}
