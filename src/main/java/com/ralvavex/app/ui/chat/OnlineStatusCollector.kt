/*
 * Updates the toolbar subtitle text and color from the contact's current status whenever the
 * status flow emits; the emitted value itself is ignored.
 */
package com.ralvavex.app.ui.chat

import android.widget.TextView
import androidx.appcompat.R
import com.ralvavex.app.network.OnlineStatusManager
import kotlinx.coroutines.flow.FlowCollector

class OnlineStatusCollector(
    private val activity: ChatActivity
) : FlowCollector<Long> {

    override suspend fun emit(value: Long) {
        val label = OnlineStatusManager.statusLabel(activity.contactName)
        // A blank label becomes null, which removes the subtitle.
        activity.supportActionBar?.subtitle = label.ifBlank { null }
        val subtitleView = activity.binding.toolbar.findViewById<TextView>(R.id.action_bar_subtitle)
        subtitleView?.setTextColor(OnlineStatusManager.statusColor(activity.contactName))
    }
}
