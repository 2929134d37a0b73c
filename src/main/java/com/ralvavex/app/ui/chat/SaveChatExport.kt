/*
 * Saves chat export bytes to Downloads as text/plain and returns the repository's success flag.
 */
package com.ralvavex.app.ui.chat

import com.ralvavex.app.repository.FileRepository

internal suspend fun saveChatExport(activity: ChatActivity, fileName: String, bytes: ByteArray): Boolean =
    FileRepository.saveToDownloads(activity, fileName, "text/plain", bytes)
