/*
 * Shows the typing indicator while the view model reports that the contact is typing and hides it
 * otherwise; failures during collection are logged instead of rethrown.
 */
package com.ralvavex.app.ui.chat

import android.util.Log
import com.ralvavex.app.utils.hide
import com.ralvavex.app.utils.show
import kotlinx.coroutines.flow.collect

internal suspend fun ChatActivity.observeTyping() {
    try {
    viewModel.isContactTyping.collect { typing ->
        if (typing) binding.tvTypingIndicator.show() else binding.tvTypingIndicator.hide()
    }
    } catch (e: Exception) { Log.e("ChatActivity", "typing observer crashed", e) }
}
