/*
 * List adapter for contacts: rows are matched by username and redrawn when the Contact objects
 * differ. Each bind shows the display name, a status label and colour from OnlineStatusManager,
 * and an avatar clipped to a per-user shape. The avatar is a photo loaded by Coil, a frame taken
 * from a video file, or coloured initials when there is no file or no frame. Click listeners are
 * attached once per holder and resolve the contact at click time. The chosen font family is
 * applied to the whole row on every bind.
 */
package com.ralvavex.app.ui.contacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.util.CoilUtils
import com.ralvavex.app.databinding.ItemContactBinding
import com.ralvavex.app.model.Contact
import com.ralvavex.app.network.OnlineStatusManager
import com.ralvavex.app.utils.AvatarShapeHelper
import com.ralvavex.app.utils.FontHelper
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.ProfileMediaHelper
import com.ralvavex.app.utils.toAvatarColor
import com.ralvavex.app.utils.toInitials

class ContactAdapter(
    private val onClick: (Contact) -> Unit,
    private val onLongPress: (Contact) -> Unit = {}
) : ListAdapter<Contact, ContactAdapter.VH>(DIFF) {

    inner class VH(val binding: ItemContactBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener {
                // The holder is reused for other items, so the contact is looked up by its current
                // position. NO_POSITION means the item was removed or the layout is pending, and
                // the click is then ignored.
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION) onClick(getItem(pos))
            }
            binding.root.setOnLongClickListener {
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION) onLongPress(getItem(pos))
                // Returning true consumes the long press, so onClick does not also fire.
                true
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        return VH(ItemContactBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = getItem(position)
        val b = holder.binding
        val displayName = PreferenceManager.displayNameFor(c.username)
        b.tvContactName.text = displayName
        val isOnline = OnlineStatusManager.isOnline(c.username)
        // A blank custom label falls back to plain "Online" or "Offline".
        b.tvOnlineStatus.text = OnlineStatusManager.statusLabel(c.username).ifBlank {
            if (isOnline) "Online" else "Offline"
        }
        // Offline status text is dimmed to half opacity.
        b.tvOnlineStatus.alpha     = if (isOnline) 1.0f else 0.5f
        b.tvOnlineStatus.setTextColor(OnlineStatusManager.statusColor(c.username))
        b.onlineIndicator.setCardBackgroundColor(OnlineStatusManager.statusColor(c.username))

        val shape = AvatarShapeHelper.forUser(c.username)
        // Clip both the circle-colour view AND the photo ImageView
        AvatarShapeHelper.applyClip(b.avatarCircle, shape)
        AvatarShapeHelper.applyClip(b.ivContactPic, shape)

        val contactPicFile = ProfileMediaHelper.contactPic(holder.itemView.context, c.username)
        // Holders are recycled, so every branch sets the visibility of both the photo and the
        // initials, and a photo load still running for the previous contact is cancelled.
        CoilUtils.dispose(b.ivContactPic)
        // A null or missing file falls through to the initials branch.
        if (contactPicFile != null && contactPicFile.exists()) {
            b.ivContactPic.visibility = View.VISIBLE
            b.tvInitials.visibility   = View.GONE
            if (ProfileMediaHelper.isVideoPath(contactPicFile.absolutePath)) {
                // The frame is extracted directly inside the bind call, not through Coil.
                val bmp = ProfileMediaHelper.videoFrameBitmap(contactPicFile.absolutePath)
                if (bmp != null) b.ivContactPic.setImageBitmap(bmp)
                else {
                    // If no frame can be read from the video, the row falls back to initials, just
                    // as when there is no file.
                    b.ivContactPic.visibility = View.GONE
                    b.tvInitials.visibility   = View.VISIBLE
                    b.tvInitials.text         = displayName.toInitials()
                    b.avatarCircle.setCardBackgroundColor(c.username.toAvatarColor())
                }
            } else {
                // Coil sets the image on the view when loading finishes. The dispose call above
                // cancels it if the holder is bound again first.
                val loader  = Coil.imageLoader(b.ivContactPic.context)
                val request = ImageRequest.Builder(b.ivContactPic.context)
                    .data(contactPicFile).target(b.ivContactPic).build()
                loader.enqueue(request)
            }
        } else {
            b.ivContactPic.visibility = View.GONE
            b.tvInitials.visibility   = View.VISIBLE
            b.tvInitials.text         = displayName.toInitials()
            b.avatarCircle.setCardBackgroundColor(c.username.toAvatarColor())
        }

        // This runs after all text is set, so the font covers every view in the row.
        FontHelper.apply(holder.itemView, PreferenceManager.getFontFamily())
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<Contact>() {
            // Matching on username lets a changed contact update in place instead of being removed
            // and reinserted.
            override fun areItemsTheSame(old: Contact, new: Contact) = old.username == new.username
            // Contents are compared with Contact's own equals, so any differing field triggers a
            // rebind.
            override fun areContentsTheSame(old: Contact, new: Contact) = old == new
        }
    }
}
