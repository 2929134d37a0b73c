package com.ralvavex.app.ui.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.model.Conversation
import com.ralvavex.app.network.WebSocketManager
import com.ralvavex.app.repository.GroupRepository
import com.ralvavex.app.repository.MessageRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Backs the Chats tab: the conversation list straight from the database, and removal of a
 * conversation.
 */
class ChatsViewModel : ViewModel() {
    private val messageRepo = MessageRepository(RalvavexApp.database)
    private val groupRepo = GroupRepository(RalvavexApp.database)

    /**
     * Every conversation row, newest first, emitted again on each change to the conversations.
     * The unread count is that of the conversation's unread incoming messages, since the stored
     * rows are written with 0.
     */
    val conversations: Flow<List<Conversation>> = messageRepo.getConversations().map { list ->
        list.map { it.copy(unreadCount = RalvavexApp.database.messageDao().getUnreadIncoming(it.contactUsername).size) }
    }

    /**
     * Deletes the conversation's messages and row. For a group the server is first told that this
     * user leaves it (sent only while connected) and the local group row is removed too.
     */
    fun deleteConversation(conv: Conversation) {
        viewModelScope.launch {
            if (conv.isGroupChat) {
                WebSocketManager.leaveGroup(conv.contactUsername)
                groupRepo.deleteGroup(conv.contactUsername)
            }
            messageRepo.deleteConversation(conv.contactUsername)
        }
    }
}
