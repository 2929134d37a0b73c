/*
 * Holds the contacts screen's state and turns user actions into local database changes plus
 * WebSocket messages. Contacts and friend requests come from repository flows exposed as
 * StateFlows, while search is a socket request whose reply arrives later on the shared event
 * stream. The collector started in init turns that reply into searchState. Decline, delete and
 * block remove the local row before notifying the server. Chat export builds a text file in memory
 * and emits it on exportResult.
 */
package com.ralvavex.app.ui.contacts

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.model.Contact
import com.ralvavex.app.network.WebSocketManager
import com.ralvavex.app.notifications.NotificationHelper
import com.ralvavex.app.repository.ContactRepository
import com.ralvavex.app.repository.MessageRepository
import com.ralvavex.app.utils.PreferenceManager

import kotlin.text.Charsets

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ContactsViewModel : ViewModel() {

    private val repo    = ContactRepository(RalvavexApp.database)
    private val msgRepo = MessageRepository(RalvavexApp.database)

    /**
     * WhileSubscribed(5000) keeps the upstream query running for 5000 ms after the last collector
     * stops, so a collector that returns within that window reuses it; collectors see emptyList
     * until the database first emits.
     */
    val contacts: StateFlow<List<Contact>> = repo.contacts
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val friendRequests: StateFlow<List<Contact>> = repo.friendRequests
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Starts Idle; searchUser sets Searching, and only the init collector moves it on to Found or
     * NotFound.
     */
    private val _searchState = MutableStateFlow<SearchState>(SearchState.Idle)
    val searchState: StateFlow<SearchState> = _searchState

    /** Emits Pair(suggestedFileName, bytes) for each chat export. */
    private val _exportResult = MutableSharedFlow<Result<Pair<String, ByteArray>>>()
    /**
     * The shared flow has no replay, so an export result emitted while nothing is collecting is
     * dropped.
     */
    val exportResult: SharedFlow<Result<Pair<String, ByteArray>>> = _exportResult

    init {
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime and ignores every event type other than
            // search_result.
            WebSocketManager.events.collect { json ->
                if (json.optString("type") == "search_result") {
                    val found = json.optBoolean("found")
                    val name  = json.optString("name")
                    // A reply with found true but a blank name counts as NotFound, as does a
                    // missing found field, since optBoolean defaults to false.
                    _searchState.value = if (found && name.isNotBlank()) {
                        SearchState.Found(name)
                    } else {
                        SearchState.NotFound
                    }
                }
            }
        }
    }

    fun searchUser(query: String) {
        // Set before sending; with no timeout here, the state stays Searching until a
        // search_result event arrives.
        _searchState.value = SearchState.Searching
        WebSocketManager.searchUser(PreferenceManager.getUsername(), query)
    }

    fun sendFriendRequest(to: String) {
        // Un-suppress in case this user was previously removed and is re-adding
        PreferenceManager.removeDeletedContact(to)
        WebSocketManager.sendFriendRequest(PreferenceManager.getUsername(), to)
    }

    fun resetSearch() {
        _searchState.value = SearchState.Idle
    }

    fun acceptRequest(context: Context, username: String) {
        // Confirms locally first, then sends the acceptance and clears the friend-request
        // notification, which is the only use of context.
        viewModelScope.launch {
            repo.confirmFriend(username)
            WebSocketManager.sendFriendResponse(PreferenceManager.getUsername(), username, true)
            NotificationHelper.cancelFriendRequestNotification(context)
        }
    }

    fun declineRequest(username: String) {
        viewModelScope.launch {
            // Unlike deleteContact, declining does not mark the user as deleted in preferences.
            repo.deleteContact(username)
            WebSocketManager.sendFriendResponse(PreferenceManager.getUsername(), username, false)
        }
    }

    fun deleteContact(username: String) {
        viewModelScope.launch {
            repo.deleteContact(username)
            // sendFriendRequest undoes this mark if the user is re-added.
            PreferenceManager.addDeletedContact(username)
            // Tell the server about the removal
            WebSocketManager.sendRemoveContact(username)
        }
    }

    fun blockContact(username: String) {
        viewModelScope.launch {
            repo.deleteContact(username)
            // Add to local block list
            val prefs = RalvavexApp.instance.getSharedPreferences("blocked_users", Context.MODE_PRIVATE)
            val set = prefs.getStringSet("list", mutableSetOf())!!.toMutableSet()
            set.add(username)
            prefs.edit().putStringSet("list", set).apply()
            // Marked deleted too, so the next contacts_list asks the server again if this send is lost.
            PreferenceManager.addDeletedContact(username)
            // Tell the server about the removal
            WebSocketManager.sendRemoveContact(username)
        }
    }

    /**
     * Formats the full message history for [contactUsername] as plain text.
     *
     * Emits Pair(suggestedFileName, utf8Bytes) on [exportResult].
     */
    fun exportChatHistory(contactUsername: String) {
        viewModelScope.launch {
            // Any failure while reading messages or building the text becomes a failed Result, so
            // collectors get either the file or the exception.
            val result = runCatching {
                val myUsername = PreferenceManager.getUsername()
                // first() takes one snapshot of the conversation rather than following later
                // updates.
                val messages   = msgRepo.getMessages(contactUsername).first()
                val sb = StringBuilder()
                sb.appendLine("── Ralvavex Chat Export ──")
                sb.appendLine("Conversation: $myUsername  ↔  $contactUsername")
                sb.appendLine("Exported: ${java.time.LocalDateTime.now()}")
                sb.appendLine("─────────────────────────────")
                sb.appendLine()
                for (msg in messages) {
                    // For a received message from "bob", the header line reads "[timestamp]
                    // bob:".
                    val sender = if (msg.isSent) myUsername else contactUsername
                    sb.appendLine("[${msg.timestamp}]  $sender:")
                    // The stored encryptedPayload field is written as-is, with no transformation
                    // here.
                    sb.appendLine("  ${msg.encryptedPayload}")
                    sb.appendLine()
                }
                // For contact "bob" at 1700000000000 ms this gives
                // "ralvavex_chat_bob_1700000000000.txt".
                val fileName = "ralvavex_chat_${contactUsername}_${System.currentTimeMillis()}.txt"
                fileName to sb.toString().toByteArray(Charsets.UTF_8)
            }
            _exportResult.emit(result)
        }
    }
}
