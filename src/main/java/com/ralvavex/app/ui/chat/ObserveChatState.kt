/*
 * Starts one child coroutine per chat observer in the given scope, so each stream is collected
 * concurrently and stops when the scope is cancelled.
 */
package com.ralvavex.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.observeChatState(activity: ChatActivity) {
    launch {
        activity.observeMessages()
    }
    launch {
        activity.observeTyping()
    }
    launch {
        activity.observeConnectionState()
    }
    launch {
        activity.observeUploadState()
    }
    launch {
        activity.observeDownloadEvent()
    }
    // Online status only applies to one-to-one chats
    if (activity.viewModel.groupId == null) {
        launch {
            activity.observeOnlineStatus()
        }
    }
}
