/*
 * Uploads a recorded voice file as an m4a message named by local time, then deletes it.
 */
package com.ralvavex.app.ui.chat

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun ChatActivity.stopRecordingAndSend(file: File) {
    val bytes = file.readBytes()
    val fileName = "voice_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.m4a"
    viewModel.uploadAndSendBytes(fileName, "audio/mp4", bytes)
    // Reached only when reading and the upload call return normally.
    file.delete()
}
