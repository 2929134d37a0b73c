package com.ralvavex.app.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.ralvavex.app.model.Message

import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * An insert that conflicts with an existing row is dropped silently. A repeated message leaves
     * the stored row, status included, unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertMessage(message: Message)

    /**
     * Soft-deleted rows are hidden. Timestamp order is string order, so it depends on timestamps
     * sorting lexically.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId AND isDeleted = 0 ORDER BY timestamp ASC")
    fun getMessagesForConversation(conversationId: String): Flow<List<Message>>

    // Attachment messages of a conversation, newest first.
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId AND messageType IN ('image','video','file','voice') AND isDeleted = 0 ORDER BY timestamp DESC")
    fun getAttachmentsForConversation(conversationId: String): Flow<List<Message>>

    /**
     * Only incoming rows (isSent = 0, stored so when the sender is not the current user).
     * Soft-deleted rows are not filtered out.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId AND isSent = 0 AND isRead = 0")
    suspend fun getUnreadIncoming(conversationId: String): List<Message>

    /**
     * Also selects rows with recipient not equal to sender, in 'sending' or 'sent'.
     */
    @Query("SELECT * FROM messages WHERE recipientUsername != senderUsername AND status IN ('sending','sent') ORDER BY timestamp ASC")
    suspend fun getPendingOutgoing(): List<Message>

    // Bulk receipt update: marks every outgoing message in the conversation up to and
    // including the given timestamp read/delivered in one query, except those still sending
    // (neither acked nor delivered), which stay in getPendingOutgoing.
    @Query("""
        UPDATE messages SET isRead = 1, isDelivered = 1, isServerAck = 1
        WHERE conversationId = :conversationId AND isSent = 1 AND (isServerAck = 1 OR isDelivered = 1) AND timestamp <= :upToTs AND isDeleted = 0
    """)
    suspend fun markReadUpTo(conversationId: String, upToTs: String)

    /**
     * Only acked or delivered outgoing rows advance, so rows still sending are left as they are.
     */
    @Query("""
        UPDATE messages SET isDelivered = 1, isServerAck = 1
        WHERE conversationId = :conversationId AND isSent = 1 AND (isServerAck = 1 OR isDelivered = 1) AND timestamp <= :upToTs AND isDeleted = 0
    """)
    suspend fun markDeliveredUpTo(conversationId: String, upToTs: String)

    @Query("UPDATE messages SET isRead = 1 WHERE conversationId = :conversationId AND isSent = 0")
    suspend fun markAllRead(conversationId: String)

    @Query("UPDATE messages SET status = 'sent', persistedOnServer = 1 WHERE id = :messageId")
    suspend fun markServerAck(messageId: String)

    @Query("UPDATE messages SET status = 'delivered' WHERE id = :messageId")
    suspend fun markDelivered(messageId: String)

    @Query("UPDATE messages SET status = 'read' WHERE id = :messageId")
    suspend fun markRead(messageId: String)

    // Soft delete: blanks the content and flags the row as deleted, keeping
    // the row in place.
    @Query("UPDATE messages SET isDeleted = 1, content = '[Message deleted]' WHERE id = :messageId")
    suspend fun markDeleted(messageId: String)

    /**
     * Hard delete, unlike markDeleted, which keeps the row.
     */
    @Query("DELETE FROM messages WHERE id = :messageId")
    suspend fun deleteMessage(messageId: String)

    @Query("DELETE FROM messages WHERE conversationId = :conversationId")
    suspend fun deleteConversation(conversationId: String)

    @Query("DELETE FROM messages")
    suspend fun deleteAll()

    /**
     * Moves all messages to the new id. Pair it with ConversationDao.renameContact.
     */
    @Query("UPDATE messages SET conversationId = :newId WHERE conversationId = :oldId")
    suspend fun renameConversation(oldId: String, newId: String)

    /**
     * Returns soft-deleted rows too.
     */
    @Query("SELECT * FROM messages WHERE id = :messageId LIMIT 1")
    suspend fun getMessageById(messageId: String): Message?

    // Records the uploaded file id on an outgoing media message.
    @Query("UPDATE messages SET fileId = :fileId, persistedOnServer = 1 WHERE id = :messageId")
    suspend fun markUploadComplete(messageId: String, fileId: String)
}
