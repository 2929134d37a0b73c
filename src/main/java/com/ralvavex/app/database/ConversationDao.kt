/*
 * Declares Room queries over the conversations table, where rows are looked up by contactUsername.
 * getConversations returns a Flow of all conversations, newest first, and the other queries are
 * suspending one-shot reads and writes.
 */
package com.ralvavex.app.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.ralvavex.app.model.Conversation

import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {
    /**
     * The Flow emits again whenever the conversations table changes, with the largest
     * lastMessageTimestamp first.
     */
    @Query("SELECT * FROM conversations ORDER BY lastMessageTimestamp DESC")
    fun getConversations(): Flow<List<Conversation>>

    @Query("SELECT * FROM conversations WHERE contactUsername = :id LIMIT 1")
    suspend fun getConversation(id: String): Conversation?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertConversation(conversation: Conversation)

    /**
     * Resets the counter for one conversation only. No match leaves the table unchanged.
     */
    @Query("UPDATE conversations SET unreadCount = 0 WHERE contactUsername = :username")
    suspend fun clearUnread(username: String)

    @Query("DELETE FROM conversations WHERE contactUsername = :username")
    suspend fun deleteConversation(username: String)

    /**
     * Moves matching rows from oldName to newName. The contacts table is not touched by this
     * query.
     */
    @Query("UPDATE conversations SET contactUsername = :newName WHERE contactUsername = :oldName")
    suspend fun renameContact(oldName: String, newName: String)

    @Query("DELETE FROM conversations")
    suspend fun deleteAll()
}
