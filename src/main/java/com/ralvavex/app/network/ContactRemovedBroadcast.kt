/*
 * Broadcasts a contact-removed intent, limited to this app's package, carrying the peer's
 * username.
 */
package com.ralvavex.app.network

import android.content.Intent

internal fun WebSocketService.broadcastContactRemoved(from: String) {
    val intent = Intent("com.ralvavex.CONTACT_REMOVED")
    intent.putExtra("username", from)
    intent.setPackage(packageName)
    sendBroadcast(intent)
}
