/*
 * Opens identity creation from the service, passing an error that says the account was wiped.
 */
package com.ralvavex.app.network

import android.content.Intent
import com.ralvavex.app.ui.identity.CreateIdentityActivity

internal fun WebSocketService.redirectToCreateIdentityWiped() {
    startActivity(
        Intent(this, CreateIdentityActivity::class.java).apply {
            // A service needs NEW_TASK to start an activity; CLEAR_TASK discards the old back
            // stack.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            putExtra("error", "This account has been permanently wiped.")
        }
    )
}
