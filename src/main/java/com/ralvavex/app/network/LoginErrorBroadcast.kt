package com.ralvavex.app.network

import android.content.Intent

private fun WebSocketService.sendLoginErrorBroadcast() {
    val intent = Intent("com.ralvavex.LOGIN_ERROR").apply {
        putExtra("message", "Authentication failed: key error. You may need to create a new account.")
        // Limits delivery to this app's own receivers, so other apps never get it.
        setPackage(packageName)
    }
    sendBroadcast(intent)
}
