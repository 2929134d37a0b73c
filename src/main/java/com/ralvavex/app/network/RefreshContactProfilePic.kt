/*
 * Downloads a contact's profile picture and, only when a path comes back, refreshes the chat-head
 * avatar and broadcasts that path.
 */
package com.ralvavex.app.network

import android.content.Intent
import com.ralvavex.app.repository.FileRepository
import com.ralvavex.app.ui.chathead.ChatHeadService

internal suspend fun WebSocketService.refreshContactProfilePic(from: String) {
    // Download profile picture
    val picPath = FileRepository.downloadContactProfilePic(this, from)
    if (picPath != null) {
        ChatHeadService.refreshContactAvatar(this, from)
        val picIntent = Intent("com.ralvavex.PROFILE_UPDATED")
        picIntent.putExtra("username", from)
        picIntent.putExtra("picPath", picPath)
        // setPackage keeps this broadcast inside the app.
        picIntent.setPackage(packageName)
        sendBroadcast(picIntent)
    }
}
