package com.ralvavex.app.network

import android.content.Intent

/** Tell the app's own receivers that login failed, with the error message. */
internal fun WebSocketService.broadcastLoginError(message: String) {
    // setPackage limits delivery to receivers inside this app's own package.
    sendBroadcast(Intent("com.ralvavex.LOGIN_ERROR").apply {
        putExtra("message", message); setPackage(packageName)
    })
}
