/*
 * Broadcasts the account-deleted intent with the given message; setPackage limits delivery to this
 * app's own receivers.
 */
package com.ralvavex.app.network

import android.content.Intent

internal fun WebSocketService.sendAccountDeletedBroadcast(message: String) {
    sendBroadcast(
        Intent("com.ralvavex.ACCOUNT_DELETED").apply {
            putExtra("message", message)
            setPackage(packageName)
        }
    )
}
