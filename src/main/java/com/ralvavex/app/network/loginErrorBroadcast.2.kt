package com.ralvavex.app.network

import android.content.Intent

internal fun loginErrorBroadcast(svc: WebSocketService, message: String?) {
    svc.sendBroadcast(Intent("com.ralvavex.LOGIN_ERROR").apply {
        // The message may be null; delivery stays within this app's package.
        putExtra("message", message); setPackage(svc.packageName)
    })
}
