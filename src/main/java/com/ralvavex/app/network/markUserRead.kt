package com.ralvavex.app.network

import com.ralvavex.app.notifications.NotificationHelper
import com.ralvavex.app.ui.chathead.ChatHeadService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun markUserRead(svc: WebSocketService, withUser: String?) {
    // Mark all messages as read in local DB
    svc.messageRepo.markAllRead(withUser!!)
    // Dismiss chat bubble + notification for this contact
    withContext(Dispatchers.Main) {
        // Notification and bubble changes run on the main thread, after the database update.
        NotificationHelper.cancelMessageNotifications(svc, withUser)
        ChatHeadService.dismiss(svc, withUser)
    }
}
