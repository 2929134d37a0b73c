package com.ralvavex.app.ui.chat

/**
 * States of a file being shared through the conversation.
 */
sealed class UploadState {
    object Idle : UploadState()
    data class Uploading(val fileName: String) : UploadState()
    /**
     * Only Error carries a message instead of the file's name.
     */
    data class Success(val fileName: String) : UploadState()
    data class Error(val message: String) : UploadState()
}
