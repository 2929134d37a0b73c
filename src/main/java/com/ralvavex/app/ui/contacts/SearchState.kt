/*
 * Search outcomes: idle, in progress, a found username, or not found.
 */
package com.ralvavex.app.ui.contacts

sealed class SearchState {
    object Idle      : SearchState()
    object Searching : SearchState()
    data class Found(val username: String) : SearchState()
    object NotFound  : SearchState()
}
