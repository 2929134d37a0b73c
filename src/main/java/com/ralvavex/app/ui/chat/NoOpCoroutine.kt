/*
 * A suspend function that does nothing and returns at once.
 */
package com.ralvavex.app.ui.chat

internal suspend fun noOpCoroutine() {}
