package com.ralvavex.app.network

import android.content.Intent

/**
 * Tell the app's own receivers that login failed, with the error [message]. Without a message
 * it reports the key error (the auth challenge could not be signed).
 */
internal fun WebSocketService.broadcastLoginError(
    message: String? = "Authentication failed: key error. You may need to create a new account."
) {
    // setPackage limits delivery to receivers inside this app's own package.
    sendBroadcast(Intent("com.ralvavex.LOGIN_ERROR").apply {
        putExtra("message", message); setPackage(packageName)
    })
}
