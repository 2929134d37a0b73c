/*
 * Downloads a contact's profile picture, refreshes their chat-head avatar, then broadcasts the
 * saved local path to receivers in this app's own package.
 */
package com.ralvavex.app.network

import android.content.Intent
import com.ralvavex.app.repository.FileRepository
import com.ralvavex.app.ui.chathead.ChatHeadService

internal suspend fun fetchProfilePic(svc: WebSocketService, updatedUser: String?) {
    // A null username throws here, and a null download result returns before the avatar refresh or
    // the broadcast.
    val localPath = FileRepository.downloadContactProfilePic(svc, updatedUser!!)
        ?: return
    // Refresh bubble + broadcast the new picture path
    ChatHeadService.refreshContactAvatar(svc, updatedUser)
    svc.sendBroadcast(Intent("com.ralvavex.PROFILE_UPDATED").apply {
        putExtra("username", updatedUser)
        putExtra("picPath", localPath)
        setPackage(svc.packageName)
    })
}
