/*
 * Sends the login-ok broadcast, limited by setPackage to this app.
 */
package com.ralvavex.app.network

import android.content.Intent

internal fun WebSocketService.broadcastLoginOk() {
    sendBroadcast(Intent("com.ralvavex.LOGIN_OK").apply { setPackage(packageName) })
}
