package com.ralvavex.app.ui.chats

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.ralvavex.app.databinding.ItemConversationBinding
import com.ralvavex.app.model.Conversation
import com.ralvavex.app.network.OnlineStatusManager
import com.ralvavex.app.utils.AvatarShapeHelper
import com.ralvavex.app.utils.FontHelper
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.ProfileMediaHelper
import com.ralvavex.app.utils.formatTimestamp
import com.ralvavex.app.utils.toAvatarColor
import com.ralvavex.app.utils.toInitials

/**
 * Rows of the Chats tab. Names, pictures and online state are looked up at bind time, so a
 * notifyDataSetChanged redraws them after presence or profile changes.
 */
class ConversationAdapter(
    private val onClick: (Conversation) -> Unit,
    private val onLongClick: (Conversation) -> Unit
) : ListAdapter<Conversation, ConversationAdapter.VH>(DIFF) {

    // The item is read at click time, so the listeners follow the list after diffs.
    inner class VH(val binding: ItemConversationBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener {
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION) onClick(getItem(pos))
            }
            binding.root.setOnLongClickListener {
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION) onLongClick(getItem(pos))
                true
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemConversationBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = getItem(position)
        val b = holder.binding
        val id = c.contactUsername
        val name = if (c.isGroupChat) c.groupName else PreferenceManager.displayNameFor(id)
        b.tvContactName.text = name
        b.tvLastMessage.text = c.lastMessagePreview
        b.tvTimestamp.text = if (c.lastMessageTimestamp.isBlank()) "" else formatTimestamp(c.lastMessageTimestamp)
        b.tvUnreadCount.isVisible = c.unreadCount > 0
        b.tvUnreadText.text = if (c.unreadCount > 99) "99+" else c.unreadCount.toString()

        // Groups have no presence: no dot, and a plain "Group" label.
        b.onlineDot.isVisible = !c.isGroupChat
        if (c.isGroupChat) {
            b.tvOnlineStatus.text = "Group"
            b.tvOnlineStatus.setTextColor(b.tvLastMessage.currentTextColor)
        } else {
            val online = OnlineStatusManager.isOnline(id)
            val color = OnlineStatusManager.statusColor(id)
            b.onlineDot.setCardBackgroundColor(color)
            b.tvOnlineStatus.text = OnlineStatusManager.statusLabel(id).ifBlank { if (online) "Online" else "Offline" }
            b.tvOnlineStatus.setTextColor(color)
        }
        AvatarShapeHelper.applyClip(b.avatarCircle, AvatarShapeHelper.forUser(id))

        // Picture (a group's is its chat-head image in contact_pics), a video's first frame, or
        // the initials on the name's colour when there is neither.
        val pic = ProfileMediaHelper.contactPic(holder.itemView.context, id)
        val frame = pic?.takeIf { ProfileMediaHelper.isVideoPath(it.path) }
            ?.let { ProfileMediaHelper.videoFrameBitmap(it.absolutePath) }
        val hasPic = pic != null && (frame != null || !ProfileMediaHelper.isVideoPath(pic.path))
        b.ivContactPic.isVisible = hasPic
        b.tvInitials.isVisible = !hasPic
        when {
            frame != null -> b.ivContactPic.setImageBitmap(frame)
            hasPic -> b.ivContactPic.load(pic)
            else -> {
                b.tvInitials.text = name.toInitials()
                b.avatarCircle.setCardBackgroundColor(id.toAvatarColor())
            }
        }
        FontHelper.apply(holder.itemView, PreferenceManager.getFontFamily())
    }

    companion object {
        /** Rows match by conversation id and rebind when any stored field differs. */
        val DIFF = object : DiffUtil.ItemCallback<Conversation>() {
            override fun areItemsTheSame(old: Conversation, new: Conversation) = old.contactUsername == new.contactUsername
            override fun areContentsTheSame(old: Conversation, new: Conversation) = old == new
        }
    }
}
