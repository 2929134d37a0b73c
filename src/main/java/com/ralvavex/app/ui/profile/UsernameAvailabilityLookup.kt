package com.ralvavex.app.ui.profile

import com.ralvavex.app.network.WebSocketService
import kotlinx.coroutines.flow.first

/**
 * Waits for the server's username check result for [newName].
 * Returns `Pair(newName, isAvailable)`.
 */
suspend fun lookUpUsernameAvailability(newName: String): Pair<String, Boolean> {
    // Suspends until a result naming newName arrives; results for other names are skipped.
    return WebSocketService.usernameCheckResults.first { it.first == newName }
}
