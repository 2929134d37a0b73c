package com.ralvavex.app.ui.chathead

import com.ralvavex.app.model.Message
import com.ralvavex.app.repository.FileRepository

private suspend fun saveAttachment(msg: Message, service: ChatHeadService) {
    // Returns silently when there is no attachment id or the download yields null.
    val attId = msg.attachmentId ?: return
    val bytes = FileRepository.downloadFile(attId) ?: return
    FileRepository.saveToDownloads(
        service.applicationContext,
        msg.attachmentName ?: "file",
        msg.attachmentMime ?: "application/octet-stream",
        bytes
    )
}
