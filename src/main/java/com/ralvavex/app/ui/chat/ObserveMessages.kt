package com.ralvavex.app.ui.chat

import android.util.Log
import android.view.View
import com.ralvavex.app.model.Message
import com.ralvavex.app.utils.PreferenceManager
import kotlinx.coroutines.flow.collect

internal suspend fun ChatActivity.observeMessages() {
    try {
    viewModel.messages.collect { msgs ->
        val searchOpen = binding.searchBar.visibility == View.VISIBLE
        // Counts as at the bottom when the list is empty or cannot scroll further down.
        val atBottom = adapter.itemCount == 0 || !binding.rvMessages.canScrollVertically(1)
                val newest = msgs.lastOrNull()
                // Only a new newest id counts as the user's own send; a re-emitted list does not.
                val newestIsMine = newest?.isSent == true && newest.messageId != lastSeenNewestId
                // Count incoming (not sent by the user) messages that come after the
                // previously newest one; without a baseline newest id there is nothing to count.
                val newIncomingCount = if (lastSeenNewestId == null) 0
                    else msgs.takeLastWhile { it.messageId != lastSeenNewestId }
                        .count { !it.isSent }
                // The first emission always scrolls, unless search is open, since
                // hasAutoScrolledOnce is still false.
                val scrollToNewest = !searchOpen && msgs.isNotEmpty() &&
                        (!hasAutoScrolledOnce || atBottom ||
                                (newestIsMine && PreferenceManager.getJumpToBottomOnSend()))
                // Becomes the baseline for counting on the next emission, before this list is
                // shown.
                lastSeenNewestId = newest?.messageId
                adapter.submitSearchableList(msgs) {
                    if (scrollToNewest) {
                        hasAutoScrolledOnce = true
                        binding.rvMessages.scrollToPosition(msgs.size - 1)
                        // Reaching the newest message clears the unread badge.
                        updateFabUnreadBadge(0)
                    } else if (newIncomingCount > 0) {
                        // Not jumping to the newest message, so the new incoming messages
                        // are added to the badge of the jump-to-bottom button instead.
                        updateFabUnreadBadge(fabUnreadCount + newIncomingCount)
                        binding.fabScrollBottom.visibility = View.VISIBLE
                    }
                }
    }
    } catch (e: Exception) { Log.e("ChatActivity", "messages observer crashed", e) }
}
