/*
 * Renders pending invites in a RecyclerView, one row per Contact, showing initials, an avatar
 * colour and the username. Each row has accept and decline buttons that pass that row's Contact to
 * callbacks supplied by the caller. DiffUtil matches rows by username and rebinds a row when the
 * Contact is no longer equal.
 */
package com.ralvavex.app.ui.contacts

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.ralvavex.app.databinding.ItemInviteBinding
import com.ralvavex.app.model.Contact
import com.ralvavex.app.utils.toAvatarColor
import com.ralvavex.app.utils.toInitials

class InviteAdapter(
    private val onAccept:  (Contact) -> Unit,
    private val onDecline: (Contact) -> Unit
) : ListAdapter<Contact, InviteAdapter.VH>(DIFF) {

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<Contact>() {
            override fun areItemsTheSame(a: Contact, b: Contact) = a.username == b.username
            override fun areContentsTheSame(a: Contact, b: Contact) = a == b
        }
    }

    inner class VH(val binding: ItemInviteBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.btnAccept.setOnClickListener {
                // adapterPosition is NO_POSITION while a row is being removed or has not been laid
                // out yet, so such a click is dropped instead of reading an invalid index.
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION) onAccept(getItem(pos))
            }
            binding.btnDecline.setOnClickListener {
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION) onDecline(getItem(pos))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(ItemInviteBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = getItem(position)
        holder.binding.apply {
            // Initials and avatar colour both come from the username, so one username always gets
            // the same colour.
            tvInitials.text = c.username.toInitials()
            avatarCircle.setCardBackgroundColor(c.username.toAvatarColor())
            tvContactName.text = c.username
        }
    }
}
