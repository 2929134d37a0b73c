/*
 * Sends the user from the service to the identity-creation screen.
 */
package com.ralvavex.app.network

import android.content.Intent
import com.ralvavex.app.ui.identity.CreateIdentityActivity

internal fun WebSocketService.redirectToCreateIdentity() {
    // Open CreateIdentityActivity in a new, cleared task.
    val intent = Intent(this, CreateIdentityActivity::class.java)
    // NEW_TASK is required to start an activity from a service context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    startActivity(intent)
}
