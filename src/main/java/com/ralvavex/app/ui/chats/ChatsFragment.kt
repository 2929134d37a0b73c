/*
 * Shows the user's conversations and sends taps to the chat screen, long presses to a
 * delete-or-leave dialog, and the two floating buttons to the contacts tab or to group creation.
 * The view model supplies the list through a flow that is collected for the life of the view. The
 * adapter redraws its rows when online status changes and when a profile or name broadcast
 * arrives. Accent colour and font are applied when the view is created and again on each start,
 * and the broadcast receiver is registered in onStart and removed in onStop, so it listens only
 * while the fragment is started.
 */
package com.ralvavex.app.ui.chats

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralvavex.app.R
import com.ralvavex.app.databinding.FragmentChatsBinding
import com.ralvavex.app.model.Conversation
import com.ralvavex.app.network.OnlineStatusManager
import com.ralvavex.app.ui.chat.ChatActivity
import com.ralvavex.app.ui.chathead.ChatHeadService
import com.ralvavex.app.ui.group.GroupCreateActivity
import com.ralvavex.app.utils.AccentColorHelper
import com.ralvavex.app.utils.FontHelper
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.hide
import com.ralvavex.app.utils.show
import com.ralvavex.app.utils.toast
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch

class ChatsFragment : Fragment() {

    private var _binding: FragmentChatsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so code that may run outside that
     * window checks _binding instead.
     */
    private val binding get() = _binding!!
    private val viewModel: ChatsViewModel by viewModels()
    /**
     * Set in onViewCreated; the status collector and the broadcast receiver both use it, and both
     * start only after that point.
     */
    internal lateinit var adapter: ConversationAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentChatsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        AccentColorHelper.apply(binding.root, PreferenceManager.accentColorInt())
        FontHelper.apply(binding.root, PreferenceManager.getFontFamily())

        adapter = ConversationAdapter(
            onClick = { conv ->
                val intent = Intent(requireContext(), ChatActivity::class.java)
                intent.putExtra(ChatActivity.EXTRA_CONTACT, conv.contactUsername)
                if (conv.isGroupChat) {
                    // For a group, the contactUsername field holds the group id, so the same value
                    // goes out as both EXTRA_CONTACT and EXTRA_GROUP_ID.
                    intent.putExtra(ChatActivity.EXTRA_GROUP_ID, conv.contactUsername)
                    intent.putExtra(ChatActivity.EXTRA_GROUP_NAME, conv.groupName)
                }
                startActivity(intent)
            },
            onLongClick = { conv -> showDeleteDialog(conv) }
        )

        binding.rvConversations.apply {
            layoutManager = LinearLayoutManager(requireContext())
            // With no item animator, the frequent full redraws below rebind rows without change
            // animations.
            itemAnimator = null
            adapter = this@ChatsFragment.adapter
        }


        binding.fabNewChat.setOnClickListener {
            // Switches the host activity's bottom navigation to the contacts tab rather than
            // opening a new screen; the host must contain a view with the bottomNav id.
            val bottomNav = requireActivity().findViewById<BottomNavigationView>(R.id.bottomNav)
            bottomNav.selectedItemId = R.id.contactsFragment
        }


        binding.fabNewGroup.setOnClickListener {
            startActivity(Intent(requireContext(), GroupCreateActivity::class.java))
        }

        // Collection stops with the view lifecycle, but a list whose query was already under way
        // can still arrive after onDestroyView cleared the binding; such a list is dropped.
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.conversations.collect { list ->
                if (_binding == null) return@collect
                adapter.submitList(list)
                // An empty list hides the RecyclerView and shows the empty-state view; any other
                // list does the reverse.
                if (list.isEmpty()) {
                    binding.emptyState.show()
                    binding.rvConversations.hide()
                } else {
                    binding.emptyState.hide()
                    binding.rvConversations.show()
                }
            }
        }

        // Redraw rows so online indicators follow status changes
        viewLifecycleOwner.lifecycleScope.launch {
            OnlineStatusManager.statusFlow.collect {
                // The emitted status value is ignored; every row is rebound instead.
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun showDeleteDialog(conv: Conversation) {
        // Groups are shown by their group name, while one-to-one chats use the display name stored
        // for that username.
        val displayName = if (conv.isGroupChat) conv.groupName
                         else PreferenceManager.displayNameFor(conv.contactUsername)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(if (conv.isGroupChat) "Leave \"$displayName\"?" else "Delete chat with $displayName?")
            .setMessage("All messages in this conversation will be permanently removed from this device.")
            .setPositiveButton(if (conv.isGroupChat) "Leave" else "Delete") { _, _ ->
                if (conv.isGroupChat) {
                    // Only for a group are its chat head dismissed and a confirmation toast shown;
                    // both kinds then go through deleteConversation.
                    ChatHeadService.dismiss(
                        requireContext(), conv.contactUsername)
                    requireContext().toast("You left \"$displayName\"")
                }
                viewModel.deleteConversation(conv)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // Refreshes the list when profiles or display names change
    private val profileUpdatedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            adapter.notifyDataSetChanged()
        }
    }

    override fun onStart() {
        super.onStart()
        // Repeated on every start, so colour or font changes made on another screen appear when
        // the user returns.
        AccentColorHelper.apply(binding.root, PreferenceManager.accentColorInt())
        FontHelper.apply(binding.root, PreferenceManager.getFontFamily())
        val filter = IntentFilter("com.ralvavex.PROFILE_UPDATED").apply {
            addAction(PreferenceManager.ACTION_NAMES_CHANGED)
        }
        // From Android 13, the receiver is registered as not exported, so broadcasts from other
        // apps cannot reach it; older versions register without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(
                profileUpdatedReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            requireContext().registerReceiver(profileUpdatedReceiver, filter)
        }
    }

    override fun onStop() {
        super.onStop()
        // Any exception from unregistering, such as when the receiver is not registered, is
        // swallowed so onStop always completes.
        try { requireContext().unregisterReceiver(profileUpdatedReceiver) } catch (_: Exception) {}
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding lets the view hierarchy be released; the conversation collector
        // checks this field before touching views.
        _binding = null
    }
}
