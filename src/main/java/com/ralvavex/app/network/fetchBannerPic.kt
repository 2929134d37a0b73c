/*
 * Downloads a contact's banner picture and, when that succeeds, broadcasts its saved local path to
 * this app.
 */
package com.ralvavex.app.network

import android.content.Intent
import com.ralvavex.app.repository.FileRepository

internal suspend fun fetchBannerPic(svc: WebSocketService, updatedUser: String?) {
    // A null username throws here, and a null download result ends the function with no broadcast.
    val localPath = FileRepository.downloadContactBannerPic(svc, updatedUser!!)
        ?: return
    svc.sendBroadcast(Intent("com.ralvavex.BANNER_UPDATED").apply {
        putExtra("username", updatedUser)
        putExtra("bannerPath", localPath)
        setPackage(svc.packageName)
    })
}
