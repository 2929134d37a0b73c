/*
 * Toggles the scroll-to-bottom button on every scroll, depending on whether the list is at or near
 * its end.
 */
package com.ralvavex.app.ui.chat

import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ChatScrollListener(
    private val layoutManager: LinearLayoutManager,
    private val activity: ChatActivity
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        val lastVisible = layoutManager.findLastCompletelyVisibleItemPosition()
        val total = activity.adapter.itemCount
        // Treat the last two items as still being at the bottom
        val isAtBottom = total <= 0 || lastVisible >= total - 2
        activity.binding.fabScrollBottom.isVisible = !isAtBottom
        if (isAtBottom && activity.fabUnreadCount > 0) {
            activity.updateFabUnreadBadge(0)
        }
    }
}
