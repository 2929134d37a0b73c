/*
 * Shows one contact's profile in a bottom sheet, keyed by the username stored in the fragment
 * arguments by newInstance. onViewCreated reads the nickname, online status, avatar shape and
 * stored picture or banner through helper objects and fills the binding. It then wires rows and
 * buttons to open chat or chat settings, place voice or video calls, edit the nickname, or block
 * or delete the contact. The binding and the two video helpers live from view creation until
 * onDestroyView releases them. Block and delete send a remove_friend message over the WebSocket
 * and report the username through onContactRemoved.
 */
package com.ralvavex.app.ui.contacts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import coil.load

import com.ralvavex.app.databinding.BottomSheetContactProfileBinding
import com.ralvavex.app.network.CallManager
import com.ralvavex.app.network.OnlineStatusManager
import com.ralvavex.app.network.VideoCallManager
import com.ralvavex.app.network.WebSocketManager
import com.ralvavex.app.ui.call.CallActivity
import com.ralvavex.app.ui.call.VideoCallActivity
import com.ralvavex.app.ui.chat.ChatActivity
import com.ralvavex.app.ui.chat.ChatSettingsActivity
import com.ralvavex.app.util.HapticUtil
import com.ralvavex.app.utils.AvatarShapeHelper
import com.ralvavex.app.utils.CallConfirm
import com.ralvavex.app.utils.MutedLoopVideoHelper
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.ProfileMediaHelper
import com.ralvavex.app.utils.toAvatarColor
import com.ralvavex.app.utils.toInitials
import com.ralvavex.app.utils.toast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject

/**
 * Contact profile bottom sheet.
 * Shows: profile pic, banner, canonical name, online status, nickname,
 * Message / Voice / Video buttons, chat settings, Block and Delete contact.
 *
 * Nickname is editable here — tapping it shows a dialog to set/change it.
 */
class ContactProfileBottomSheet : BottomSheetDialogFragment() {

    /**
     * Nullable backing field so the view hierarchy can be dropped in onDestroyView while the
     * fragment itself lives on.
     */
    private var _binding: BottomSheetContactProfileBinding? = null
    /**
     * Non-null accessor; reading it before onCreateView or after onDestroyView throws a
     * NullPointerException, so click and dialog callbacks assume the sheet's view still exists.
     */
    private val binding get() = _binding!!

    /**
     * Set by the host after newInstance and invoked after block or delete, before dismiss. It is
     * not kept in arguments, so on a recreated fragment it is null and the safe call skips it.
     */
    var onContactRemoved: ((String) -> Unit)? = null  // called with username to remove from list

    /**
     * One helper per video view, created in onViewCreated and released and nulled in
     * onDestroyView.
     */
    private var picVideoHelper:    MutedLoopVideoHelper? = null
    private var bannerVideoHelper: MutedLoopVideoHelper? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment attaches the returned root itself.
        _binding = BottomSheetContactProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a username argument nothing below runs, so no labels are filled and no listener,
        // including the close button, is wired.
        val username = arguments?.getString(ARG_USERNAME) ?: return

        // ── Display name (nickname if set, else username) ─────────
        val displayName = PreferenceManager.displayNameFor(username)
        binding.tvContactUsername.text = displayName

        // Show canonical username always (so you know who they really are)
        binding.tvCanonicalUsername.text = "Username: $username"
        binding.tvCanonicalUsername.visibility = View.VISIBLE

        // ── Initials / avatar colour ──────────────────────────────
        binding.tvContactInitials.text = username.toInitials()
        binding.cvContactPic.setCardBackgroundColor(username.toAvatarColor())

        // ── Online status ─────────────────────────────────────────
        val online = OnlineStatusManager.isOnline(username)
        // A blank status label falls back to plain Online or Offline, chosen by isOnline.
        val statusLabel = OnlineStatusManager.statusLabel(username)
        binding.onlineIndicator.setCardBackgroundColor(
            OnlineStatusManager.statusColor(username)
        )
        binding.tvOnlineStatus.text = statusLabel.ifBlank {
            if (online) "Online" else "Offline"
        }
        binding.tvOnlineStatus.setTextColor(
            OnlineStatusManager.statusColor(username)
        )

        // ── Avatar shape ────────────────────────────────────────────
        val shape = AvatarShapeHelper.forUser(username)
        // Both the card and the image inside it get the same clip, so the picture follows the
        // avatar shape rather than the card's default outline.
        AvatarShapeHelper.applyClip(binding.cvContactPic, shape)
        AvatarShapeHelper.applyClip(binding.ivContactPic, shape)

        // ── Videos ─────────────────────────────────────────────────
        try {
            // If constructing a helper throws, that helper stays null and every later
            // picVideoHelper?. or bannerVideoHelper?. call is skipped, so only the still frame or
            // image is shown.
            picVideoHelper    = MutedLoopVideoHelper(requireContext(), binding.vvContactPic)
            bannerVideoHelper = MutedLoopVideoHelper(requireContext(), binding.vvContactBanner)
            // Clip the avatar video TextureView to the avatar shape
            AvatarShapeHelper.applyClip(binding.vvContactPic, shape)
        } catch (_: Exception) { }

        // ── Profile picture ───────────────────────────────────────
        val picFile = ProfileMediaHelper.contactPic(requireContext(), username)
        // The file must be both non-null and present on disk; otherwise the initials branch is
        // used.
        if (picFile != null && picFile.exists()) {
            binding.tvContactInitials.visibility = View.GONE
            if (ProfileMediaHelper.isVideoPath(picFile.absolutePath)) {
                // Show video frame thumbnail first, then play
                val frame = ProfileMediaHelper.videoFrameBitmap(picFile.absolutePath)
                // A still frame goes into the image view first so the avatar is not empty before
                // video playback starts; if no frame can be extracted the image view is hidden
                // instead.
                if (frame != null) {
                    binding.ivContactPic.setImageBitmap(frame)
                    binding.ivContactPic.visibility = View.VISIBLE
                } else {
                    binding.ivContactPic.visibility = View.GONE
                }
                picVideoHelper?.play(picFile.absolutePath, binding.ivContactPic)
            } else {
                // The video helper is cleared for a still image, and Coil loads the file with a
                // crossfade.
                picVideoHelper?.clear(binding.ivContactPic)
                binding.ivContactPic.visibility = View.VISIBLE
                binding.ivContactPic.load(picFile) {
                    crossfade(true)
                }
            }
        } else {
            // No profile picture — show initials instead
            picVideoHelper?.clear(binding.ivContactPic)
            binding.ivContactPic.visibility = View.GONE
            binding.tvContactInitials.visibility = View.VISIBLE
        }

        // ── Banner ────────────────────────────────────────────────
        val bannerFile = ProfileMediaHelper.contactBanner(requireContext(), username)
        // Unlike the avatar, the banner has no fallback, so a missing or absent file simply hides
        // it.
        if (bannerFile != null && bannerFile.exists()) {
            if (ProfileMediaHelper.isVideoPath(bannerFile.absolutePath)) {
                // Show frame first, then video
                val frame = ProfileMediaHelper.videoFrameBitmap(bannerFile.absolutePath)
                if (frame != null) {
                    binding.ivContactBanner.setImageBitmap(frame)
                    binding.ivContactBanner.visibility = View.VISIBLE
                } else {
                    binding.ivContactBanner.visibility = View.GONE
                }
                bannerVideoHelper?.play(bannerFile.absolutePath, binding.ivContactBanner)
            } else {
                bannerVideoHelper?.clear(binding.ivContactBanner)
                binding.ivContactBanner.visibility = View.VISIBLE
                binding.ivContactBanner.load(bannerFile) { crossfade(true) }
            }
        } else {
            bannerVideoHelper?.clear(binding.ivContactBanner)
            binding.ivContactBanner.visibility = View.GONE
        }

        // ── Nickname ──────────────────────────────────────────────
        val savedNick = PreferenceManager.getNickname(username)
        // A blank nickname is shown as None; the nickname dialog applies the same rule after
        // saving.
        binding.tvNickname.text = savedNick.ifBlank { "None" }

        // ── Wire nickname row ─────────────────────────────────────
        binding.rowNickname.setOnClickListener { HapticUtil.vibrate(requireContext())
            showNicknameDialog(username)
        }

        // ── Wire per-contact chat settings ───────────────────────────
        binding.rowChatSettings.setOnClickListener { HapticUtil.vibrate(requireContext())
            // The sheet is not dismissed here, unlike Message, so it is still open when the user
            // returns from settings.
            startActivity(
                Intent(requireContext(), ChatSettingsActivity::class.java)
                    .putExtra(ChatSettingsActivity.EXTRA_CONTACT, username)
            )
        }

        // ── Wire buttons ──────────────────────────────────────────
        binding.btnMessage.setOnClickListener { HapticUtil.vibrate(requireContext())
            dismiss()
            startActivity(
                Intent(requireContext(), ChatActivity::class.java)
                    .putExtra(ChatActivity.EXTRA_CONTACT, username)
            )
        }

        binding.btnAudioCall.setOnClickListener { HapticUtil.vibrate(requireContext())
            // A new voice call is refused while CallManager is in any state other than IDLE;
            // otherwise the lambda given to CallConfirm.voice dismisses the sheet, places the call
            // and opens the outgoing call screen.
            if (CallManager.state != CallManager.State.IDLE) {
                requireContext().toast("Already in a call"); return@setOnClickListener
            }
            CallConfirm.voice(requireContext(), username) {
                dismiss()
                CallManager.placeCall(username)
                startActivity(CallActivity.outgoingIntent(requireContext(), username))
            }
        }

        binding.btnVideoCall.setOnClickListener { HapticUtil.vibrate(requireContext())
            // Same flow as the voice button, but the guard reads VideoCallManager's state and
            // opens VideoCallActivity.
            if (VideoCallManager.state != VideoCallManager.State.IDLE) {
                requireContext().toast("Already in a call"); return@setOnClickListener
            }
            CallConfirm.video(requireContext(), username) {
                dismiss()
                VideoCallManager.placeCall(username)
                startActivity(VideoCallActivity.outgoingIntent(requireContext(), username))
            }
        }

        // ── Block ────────────────────────────────────────────────────
        binding.rowBlock.setOnClickListener { HapticUtil.vibrate(requireContext())
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Block $username?")
                .setMessage("They'll be removed from your contacts and won't be able to message you.")
                .setPositiveButton("Block") { _, _ ->
                    val prefs = requireContext()
                        .getSharedPreferences("blocked_users", Context.MODE_PRIVATE)
                    // The set returned by getStringSet must not be modified in place, so it is
                    // copied before adding. The !! relies on the non-null default, and blocking
                    // the same user twice leaves the set unchanged.
                    val set = prefs.getStringSet("list", mutableSetOf())!!
                        .toMutableSet().also { it.add(username) }
                    // apply writes the preference asynchronously without blocking the dialog
                    // callback.
                    prefs.edit().putStringSet("list", set).apply()
                    // Also remove from contacts
                    WebSocketManager.sendRaw(
                        JSONObject().apply {
                            put("type",   "remove_friend")
                            put("from",   PreferenceManager.getUsername())
                            put("target", username)
                        }.toString()
                    )
                    // The host is told before dismiss, while this fragment is still attached.
                    onContactRemoved?.invoke(username)
                    dismiss()
                    requireContext().toast("$username blocked")
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        binding.rowDelete.setOnClickListener { HapticUtil.vibrate(requireContext())
            MaterialAlertDialogBuilder(requireContext())
                .setTitle("Delete $username?")
                .setMessage("Remove this contact? This cannot be undone.")
                .setPositiveButton("Delete") { _, _ ->
                    WebSocketManager.sendRaw(
                        JSONObject().apply {
                            put("type",   "remove_friend")
                            put("from",   PreferenceManager.getUsername())
                            put("target", username)
                        }.toString()
                    )
                    // Delete records the username through PreferenceManager, whereas block instead
                    // stores it in the blocked_users preference set; both send the same
                    // remove_friend message.
                    PreferenceManager.addDeletedContact(username)   // persist the deletion
                    onContactRemoved?.invoke(username)
                    dismiss()
                    requireContext().toast("$username removed")
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        binding.btnClose.setOnClickListener { HapticUtil.vibrate(requireContext())
            dismiss()
        }
    }

    /**
     * Builds an outlined text field prefilled with the current nickname. Save trims the input and
     * either stores it or clears the nickname if blank, while Remove nickname always clears it.
     * Both buttons then refresh the nickname row and the display name.
     */
    private fun showNicknameDialog(username: String) {
        // Build the dialog's view hierarchy in code
        val ctx = requireContext()

        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Padding values are raw pixels, not dp, so the visual inset varies with screen
            // density.
            setPadding(64, 16, 64, 8)
        }

        // The outlined Material style is passed as the default style attribute, since
        // TextInputLayout reads its box style at construction.
        val til = TextInputLayout(
            ctx, null,
            com.google.android.material.R.attr.textInputOutlinedStyle
        ).apply {
            hint = "Nickname (blank to clear)"
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        val et = TextInputEditText(ctx).apply {
            // Text input with each word capitalised.
            inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_FLAG_CAP_WORDS
            setText(PreferenceManager.getNickname(username))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        til.addView(et)
        layout.addView(til)

        MaterialAlertDialogBuilder(ctx)
            .setTitle("Nickname for $username")
            .setView(layout)
            .setPositiveButton("Save") { _, _ ->
                val nick = et.text?.toString()?.trim() ?: ""
                if (nick.isBlank()) {
                    PreferenceManager.clearNickname(username)
                } else {
                    PreferenceManager.setNickname(username, nick)
                }
                binding.tvNickname.text = nick.ifBlank { "None" }
                // displayNameFor is read again after the change, so the title shows the new
                // nickname or falls back to the username.
                binding.tvContactUsername.text = PreferenceManager.displayNameFor(username)
                binding.tvCanonicalUsername.text = "Username: $username"
            }
            .setNeutralButton("Remove nickname") { _, _ ->
                PreferenceManager.clearNickname(username)
                binding.tvNickname.text = "None"
                binding.tvContactUsername.text = PreferenceManager.displayNameFor(username)
                binding.tvCanonicalUsername.text = "Username: $username"
            }
            .setNegativeButton("Cancel", null)
            .create()
            .show()
    }

    /**
     * Players are released and their references dropped so a recreated view builds fresh helpers.
     * The binding is nulled last, after the helpers that were bound to its views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        picVideoHelper?.release()
        picVideoHelper = null
        bannerVideoHelper?.release()
        bannerVideoHelper = null
        _binding = null
    }

    companion object {
        private const val ARG_USERNAME = "username"

        /**
         * The username travels in arguments, so it survives fragment recreation, unlike the
         * onContactRemoved callback.
         */
        fun newInstance(username: String) = ContactProfileBottomSheet().apply {
            arguments = Bundle().apply { putString(ARG_USERNAME, username) }
        }
    }
}
