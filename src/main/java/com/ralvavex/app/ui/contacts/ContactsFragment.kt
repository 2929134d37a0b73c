/*
 * Shows the user's contacts and pending friend requests as two lists behind a two-tab bar, and
 * offers per-contact actions: profile, chat, export, delete and block. Data flows one way: the
 * view model's flows, plus OnlineStatusManager's status flow, are collected inside the view
 * lifecycle and pushed into the adapters, tab label, banner and empty-state texts. Adding a
 * contact runs through a programmatic search dialog that calls searchUser, and the search state
 * flow then drives that dialog through handleSearchState, using stored dialog, input-layout and
 * progress references. Exported chat bytes arrive on another flow and are written to a file. A
 * broadcast receiver registered in onStart and unregistered in onStop rebinds the contact rows
 * when profile or name broadcasts arrive.
 */
package com.ralvavex.app.ui.contacts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralvavex.app.R
import com.ralvavex.app.databinding.FragmentContactsBinding
import com.ralvavex.app.model.Contact
import com.ralvavex.app.network.OnlineStatusManager
import com.ralvavex.app.ui.chat.ChatActivity
import com.ralvavex.app.utils.AccentColorHelper
import com.ralvavex.app.utils.FontHelper
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import kotlinx.coroutines.launch

class ContactsFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; binding throws a NullPointerException
     * if read outside that window.
     */
    private var _binding: FragmentContactsBinding? = null
    private val binding get() = _binding!!
    private val viewModel: ContactsViewModel by viewModels()

    /**
     * Assigned in onViewCreated, which runs before onStart, so the receiver registered in onStart
     * always finds contactAdapter initialised.
     */
    internal lateinit var contactAdapter: ContactAdapter
    internal lateinit var inviteAdapter: InviteAdapter
    /**
     * Holds 0 for Contacts and 1 for Invites; the list collectors check it so that only the
     * visible tab's empty-state text is changed.
     */
    internal var currentTab = 0

    // Tracks dialog + its internal views so the search state handler can reset them
    private var activeSearchDialog: AlertDialog? = null
    private var searchTil: TextInputLayout? = null
    private var searchProgress: ProgressBar? = null

    /**
     * Rebinds every contact row without resubmitting the list, so changed profile or name data is
     * drawn on the existing items.
     */
    private val profileUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            contactAdapter.notifyDataSetChanged()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentContactsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ── Contact adapter ────────────────────────────────────────────────
        contactAdapter = ContactAdapter(
            onClick = { contact -> showContactProfile(contact.username) },
            onLongPress = { contact -> showContactContextMenu(contact) }
        )

        // ── Invite adapter ─────────────────────────────────────────────────
        inviteAdapter = InviteAdapter(
            onAccept = { contact ->
                viewModel.acceptRequest(requireContext(), contact.username)
            },
            onDecline = { contact ->
                viewModel.declineRequest(contact.username)
            }
        )

        // Each list gets its own layout manager; a LayoutManager instance cannot be shared between
        // two RecyclerViews.
        binding.rvContacts.layoutManager = LinearLayoutManager(requireContext())
        binding.rvContacts.adapter = contactAdapter

        binding.rvInvites.layoutManager = LinearLayoutManager(requireContext())
        binding.rvInvites.adapter = inviteAdapter

        // ── Tab switching ──────────────────────────────────────────────────
        binding.tabContacts.addTab(binding.tabContacts.newTab().setText("Contacts"))
        binding.tabContacts.addTab(binding.tabContacts.newTab().setText("Invites"))
        // Only onTabSelected does any work; reselecting the current tab changes nothing.
        binding.tabContacts.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Set before the visibility switch, so later collector emissions already see the
                // new tab index.
                currentTab = tab.position
                if (tab.position == 0) showContactsTab() else showInvitesTab()
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // The first tab is auto-selected by addTab before the listener exists, so the listener
        // never fires for it. These lines set the tab (a view recreated from the back stack may
        // follow an Invites one) and the initial visibility.
        currentTab = 0
        showContactsTab()

        // Accent and font are applied once the view tree exists; onStart applies them again, so
        // changes made on other screens appear when the user returns.
        AccentColorHelper.apply(binding.root, PreferenceManager.accentColorInt())
        FontHelper.apply(binding.root, PreferenceManager.getFontFamily())

        binding.fabAddContact.setOnClickListener { showSearchDialog() }

        // ── Observe contacts ───────────────────────────────────────────────
        viewLifecycleOwner.lifecycleScope.launch {
            // Launched in the view lifecycle scope, so collection stops when the view is destroyed
            // and starts again for each new view.
            viewModel.contacts.collect { list ->
                contactAdapter.submitList(list)
                // When Invites is showing, the contacts empty text is left alone; showContactsTab
                // recomputes it from the adapter's item count on the next switch.
                if (currentTab == 0) {
                    binding.tvEmptyContacts.visibility =
                        if (list.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        }

        // ── Observe friend requests ────────────────────────────────────────
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.friendRequests.collect { list ->
                inviteAdapter.submitList(list)

                // Update Invites tab label to show count
                val invitesTab = binding.tabContacts.getTabAt(1)
                // An empty list gives a plain "Invites" label; three requests give "Invites (3)".
                invitesTab?.text = if (list.isEmpty()) "Invites" else "Invites (${list.size})"

                // ── Top banner ─────────────────────────────────────────────
                val banner = binding.root.findViewById<TextView?>(R.id.tvFriendRequestBanner)
                // The banner is looked up by id with a nullable type, so a layout without it skips
                // this whole block.
                if (banner != null) {
                    banner.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
                    // Exactly one request uses the singular wording; any other count is put into
                    // the plural sentence.
                    banner.text = if (list.size == 1)
                        "1 friend request — tap Invites to Approve or Decline"
                    else
                        "${list.size} friend requests — tap Invites to Approve or Decline"
                    // Selecting tab 1 fires onTabSelected, which sets currentTab and swaps in the
                    // invites list.
                    banner.setOnClickListener {
                        binding.tabContacts.getTabAt(1)?.select()
                    }
                }

                // Show empty state if invites tab is active
                if (currentTab == 1) {
                    binding.tvEmptyInvites.visibility =
                        if (list.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        }

        // ── Observe search state → directly drive the dialog UI ───────────
        viewLifecycleOwner.lifecycleScope.launch {
            // Every state change is routed to handleSearchState, which works on the dialog
            // references set in showSearchDialog.
            viewModel.searchState.collect { state ->
                handleSearchState(state)
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // The emitted value is ignored; each emission just rebinds every contact row so the
            // online indicators are redrawn.
            OnlineStatusManager.statusFlow.collect { contactAdapter.notifyDataSetChanged() }
        }

        // ── Observe Export Result ──────────────────────────────────────────
        viewLifecycleOwner.lifecycleScope.launch {
            // A success carries a file name and byte array; a failure shows its message in a
            // toast.
            viewModel.exportResult.collect { result ->
                result.onSuccess { (fileName, bytes) ->
                    saveExportFile(fileName, bytes)
                }.onFailure { e ->
                    context?.let { ctx -> ctx.toast("Export failed: ${e.message}") }
                }
            }
        }
    }

    // ── Tab helpers ────────────────────────────────────────────────────────

    private fun showContactsTab() {
        binding.rvContacts.visibility = View.VISIBLE
        binding.rvInvites.visibility = View.GONE
        binding.tvEmptyInvites.visibility = View.GONE
        // Uses the adapter's current item count, because no list value is at hand when the tab is
        // switched.
        binding.tvEmptyContacts.visibility =
            if (contactAdapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    private fun showInvitesTab() {
        binding.rvContacts.visibility = View.GONE
        binding.tvEmptyContacts.visibility = View.GONE
        binding.rvInvites.visibility = View.VISIBLE
        binding.tvEmptyInvites.visibility =
            if (inviteAdapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    // ── Chat ───────────────────────────────────────────────────────────────

    private fun openChat(contact: Contact) {
        // The chat screen receives only the username, under ChatActivity.EXTRA_CONTACT.
        startActivity(
            Intent(requireContext(), ChatActivity::class.java)
                .putExtra(ChatActivity.EXTRA_CONTACT, contact.username)
        )
    }

    private fun showContactContextMenu(contact: Contact) {
        // The array index is the which value matched below, so reordering these entries means
        // reordering the when branches too.
        val options = arrayOf(
            "👤  View Profile",
            "💬  Message",
            "📄  Export Chat History",
            "🗑️  Delete Contact",
            "🚫  Block Contact"
        )
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(contact.username)
            .setItems(options) { _, which ->
                when (which) {
                    0 -> showContactProfile(contact.username)
                    1 -> openChat(contact)
                    // Nothing is written here; the bytes come back later on exportResult and go to
                    // saveExportFile.
                    2 -> viewModel.exportChatHistory(contact.username)
                    3 -> confirmDelete(contact)
                    4 -> confirmBlock(contact)
                }
            }
            .show()
    }

    private fun showContactProfile(username: String) {
        ContactProfileBottomSheet
            .newInstance(username)
            .apply {
                // The profile sheet's removal callback goes through the same deleteContact call as
                // the context menu.
                onContactRemoved = { removedUsername ->
                    viewModel.deleteContact(removedUsername)
                }
            }
            .show(parentFragmentManager, "contact_profile")
    }

    private fun confirmDelete(contact: Contact) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Delete Contact")
            .setMessage("Remove ${contact.username} from your contacts?")
            .setPositiveButton("Delete") { _, _ ->
                viewModel.deleteContact(contact.username)
                // The toast appears right after the call, without waiting for any result from
                // deleteContact.
                context?.toast("${contact.username} removed")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun confirmBlock(contact: Contact) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle("Block Contact")
            .setMessage(
                "Block ${contact.username}? They will be removed from your contacts " +
                "and won't be able to message you."
            )
            .setPositiveButton("Block") { _, _ ->
                viewModel.blockContact(contact.username)
                // As with delete, the confirmation toast does not wait on blockContact.
                context?.toast("${contact.username} blocked")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun saveExportFile(fileName: String, bytes: ByteArray) {
        val ctx = context ?: return
        try {
            // getExternalFilesDir returns null when shared storage is unavailable; the app's
            // internal files directory is used instead.
            val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: ctx.filesDir
            val file = File(dir, fileName)
            // writeBytes replaces any file that already has the same name; I/O errors fall through
            // to the catch below and are shown as a toast.
            file.writeBytes(bytes)
            
            ctx.toast("Chat exported to ${file.name}")
        } catch (e: Exception) {
            ctx.toast("Export failed: ${e.message}")
        }
    }

    // ── Add Contact dialog ─────────────────────────────────────────────────

    private fun showSearchDialog() {
        val ctx = requireContext()

        // Build custom dialog layout programmatically
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // These padding values, like topMargin below, are raw pixels, not dp.
            setPadding(64, 24, 64, 8)
        }

        // The outlined look comes from the Material theme attribute passed as the default style
        // attribute.
        val til = TextInputLayout(
            ctx, null,
            com.google.android.material.R.attr.textInputOutlinedStyle
        ).apply {
            hint = "Username to search"
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }
        val et = TextInputEditText(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // A single line with no suggestions keeps keyboard autocorrect from changing the typed
            // username.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            maxLines = 1
        }
        // The edit text must be a child of the TextInputLayout so that the hint and the error text
        // attach to it.
        til.addView(et)
        container.addView(til)

        // Progress row — hidden until a search is in flight
        val progress = ProgressBar(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = 16
            }
            visibility = View.GONE
        }
        container.addView(progress)

        // Store references so handleSearchState() can reset them
        searchTil      = til
        // Only the most recently opened dialog is tracked, so opening a new one replaces these
        // references.
        searchProgress = progress

        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle("Find a Contact")
            .setView(container)
            .setPositiveButton("Search", null) // overridden below to prevent auto-dismiss
            .setNegativeButton("Cancel") { _, _ -> viewModel.resetSearch() }
            .create()

        // Override Positive button once shown so we can validate before dismissing
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Input is trimmed first, so "  bob " is searched as "bob" and input of only
                // spaces is rejected as blank.
                val query = et.text?.toString()?.trim().orEmpty()
                if (query.isBlank()) {
                    til.error = "Please enter a username"
                    return@setOnClickListener
                }
                // Clear previous error and show inline progress
                til.error = null
                progress.visibility = View.VISIBLE
                // Disable the button so they can't spam-tap
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                et.isEnabled = false
                viewModel.searchUser(query) // triggers Searching → Found/NotFound
            }
        }

        // The identity check stops the dismissal of an older dialog from clearing a newer dialog's
        // reference.
        dialog.setOnDismissListener {
            // Clean up tracked references
            if (activeSearchDialog === dialog) activeSearchDialog = null
        }

        activeSearchDialog = dialog
        dialog.show()
    }

    // ── Reactive search state handler ─────────────────────────────────────

    private fun handleSearchState(state: SearchState) {
        // States that arrive while the fragment is detached are dropped.
        val ctx = context ?: return
        when (state) {
            is SearchState.Idle -> {
                // Dialog reset: progress hidden, button re-enabled
                searchProgress?.visibility = View.GONE
                // Only the Search button is enabled again here; the text field keeps whatever
                // state it had.
                activeSearchDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
            }

            is SearchState.Searching -> {
                // Already handled at tap time; nothing extra needed
            }

            is SearchState.Found -> {
                // Close search dialog first, then show confirmation
                activeSearchDialog?.dismiss()
                // Cleared at once, so a later Idle or NotFound cannot act on the dialog that was
                // just dismissed.
                activeSearchDialog = null
                MaterialAlertDialogBuilder(ctx)
                    .setTitle("User Found")
                    .setMessage("Found \"${state.username}\".\nSend them a friend request?")
                    .setPositiveButton("Send Request") { _, _ ->
                        viewModel.sendFriendRequest(state.username)
                        // Both buttons reset the search, so the state moves out of Found after the
                        // user chooses.
                        viewModel.resetSearch()
                        ctx.toast("Friend request sent to ${state.username}")
                    }
                    .setNegativeButton("Cancel") { _, _ ->
                        viewModel.resetSearch()
                    }
                    .show()
            }

            is SearchState.NotFound -> {
                // Keep dialog open — show inline error, re-enable button
                searchProgress?.visibility = View.GONE
                activeSearchDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = true
                searchTil?.editText?.isEnabled = true
                // The error is set on the layout, so it shows under the field while the dialog
                // stays open for another try.
                searchTil?.error = "No user found with that username"
            }
        }
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────

    override fun onStart() {
        super.onStart()
        // Runs on every return to the foreground, so accent and font changes made on other screens
        // are picked up.
        AccentColorHelper.apply(binding.root, PreferenceManager.accentColorInt())
        FontHelper.apply(binding.root, PreferenceManager.getFontFamily())
        
        // Listen for profile and name updates
        val filter = IntentFilter("com.ralvavex.PROFILE_UPDATED")
        // One receiver handles both the profile broadcast and the name-change action.
        filter.addAction(PreferenceManager.ACTION_NAMES_CHANGED)
        // RECEIVER_NOT_EXPORTED exists from API 33 and keeps broadcasts from other apps away from
        // this receiver; older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(profileUpdatedReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireContext().registerReceiver(profileUpdatedReceiver, filter)
        }
    }

    override fun onStop() {
        super.onStop()
        // Exceptions are ignored here, such as the IllegalArgumentException thrown when the
        // receiver is not registered.
        try {
            requireContext().unregisterReceiver(profileUpdatedReceiver)
        } catch (_: Exception) {}
    }

    override fun onDestroyView() {
        // The search dialog is dismissed with the view, and its references are cleared before the
        // binding is nulled last.
        activeSearchDialog?.dismiss()
        activeSearchDialog = null
        searchTil = null
        searchProgress = null
        super.onDestroyView()
        _binding = null
    }
}
