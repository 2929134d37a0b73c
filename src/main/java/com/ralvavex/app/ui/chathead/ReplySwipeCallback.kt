/*
 * Turns a rightward swipe on a message row into starting a reply. The swiped message goes to
 * ChatHeadService.startOverlayReply together with the reply bar views and the shared reply holder.
 * The row is then redrawn so it slides back into place.
 */
package com.ralvavex.app.ui.chathead

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.ralvavex.app.model.Message
import com.ralvavex.app.ui.chat.MessageAdapter
import kotlin.jvm.internal.Ref

internal class ReplySwipeCallback(
    private val adapter         : MessageAdapter,
    private val replyToMessage  : Ref.ObjectRef<Message?>,
    private val contactId       : String,
    private val tvReplyLabel    : TextView,
    private val tvReplyPreview  : TextView,
    private val replyBar        : View,
    private val inputField      : EditText
) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {

    override fun onMove(
        rv: RecyclerView,
        vh: RecyclerView.ViewHolder,
        t: RecyclerView.ViewHolder
    ) = false

    override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
        val pos = vh.adapterPosition
        // A holder whose item was removed or not yet bound reports no position, and indexing
        // currentList with it would throw.
        if (pos == RecyclerView.NO_POSITION) return
        val msg = adapter.currentList[pos]
        // Reuse the same reply bar logic
        ChatHeadService.startOverlayReply(
            replyToMessage, contactId,
            tvReplyLabel, tvReplyPreview, replyBar, inputField, msg
        )
        // The item is never removed, so without this rebind the row would stay swiped off screen.
        adapter.notifyItemChanged(pos)   // snap back
    }

    /**
     * A quarter of the row width counts as a swipe, half the library default of 0.5.
     */
    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder) = 0.25f
}
