/*
 * Implements ConversationDao on top of a RoomDatabase. An insert adapter, built once in init,
 * writes whole Conversation rows. Every other method prepares its own SQL statement on a
 * connection that Room hands out, binds parameters by position, steps the statement and closes it
 * in a finally block. Writes run through performSuspending on a writable connection inside a
 * transaction, and the single-row lookup runs read-only without one. getConversations returns a
 * Flow from createFlow that reruns its query whenever the conversations table changes, so inserts,
 * renames and deletes made here appear in that stream.
 */
package com.ralvavex.app.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.ralvavex.app.model.Conversation

import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE")
public class ConversationDao_Impl(
  __db: RoomDatabase,
) : ConversationDao {
  /**
   * Supplies the connection for every query and write below, and its table-change tracking drives
   * the getConversations flow.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused for every insertConversation call, so the insert SQL and its column
   * binding live in one place.
   */
  private val __insertAdapterOfConversation: EntityInsertAdapter<Conversation>
  init {
    this.__db = __db
    this.__insertAdapterOfConversation = object : EntityInsertAdapter<Conversation>() {
      // OR REPLACE means that when the new row conflicts on a unique key, SQLite deletes the old
      // row and inserts this one, so saving an existing conversation overwrites all five columns
      // instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `conversations` (`contactUsername`,`lastMessagePreview`,`lastMessageTimestamp`,`unreadCount`,`groupName`) VALUES (?,?,?,?,?)"

      // Parameter indexes are 1-based and follow the column list in createQuery; reordering the
      // columns there requires changing these indexes too.
      protected override fun bind(statement: SQLiteStatement, entity: Conversation) {
        statement.bindText(1, entity.contactUsername)
        statement.bindText(2, entity.lastMessagePreview)
        statement.bindText(3, entity.lastMessageTimestamp)
        // The Int count is widened to Long for SQLite's integer binding, and the read path narrows
        // it back with toInt().
        statement.bindLong(4, entity.unreadCount.toLong())
        statement.bindText(5, entity.groupName)
      }
    }
  }

  /**
   * The flags false, true ask for a writable connection inside a transaction; the call resumes
   * once the insert has run.
   */
  public override suspend fun insertConversation(conversation: Conversation): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfConversation.insert(_connection, conversation)
  }

  public override fun getConversations(): Flow<List<Conversation>> {
    // lastMessageTimestamp is compared as text, so newest-first holds only if every timestamp uses
    // one fixed-width format; for example "9" sorts above "10" in descending text order.
    val _sql: String = "SELECT * FROM conversations ORDER BY lastMessageTimestamp DESC"
    // Room reruns this block and emits a new list whenever a write touches the conversations
    // table; the read itself runs without a transaction.
    return createFlow(__db, false, arrayOf("conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are resolved once per run rather than per row, and a missing column
        // throws before any row is read.
        val _columnIndexOfContactUsername: Int = getColumnIndexOrThrow(_stmt, "contactUsername")
        val _columnIndexOfLastMessagePreview: Int = getColumnIndexOrThrow(_stmt, "lastMessagePreview")
        val _columnIndexOfLastMessageTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastMessageTimestamp")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _result: MutableList<Conversation> = mutableListOf()
        // step() returns false after the last row, so an empty table yields an empty list, never
        // null.
        while (_stmt.step()) {
          val _item: Conversation
          val _tmpContactUsername: String
          _tmpContactUsername = _stmt.getText(_columnIndexOfContactUsername)
          val _tmpLastMessagePreview: String
          _tmpLastMessagePreview = _stmt.getText(_columnIndexOfLastMessagePreview)
          val _tmpLastMessageTimestamp: String
          _tmpLastMessageTimestamp = _stmt.getText(_columnIndexOfLastMessageTimestamp)
          val _tmpUnreadCount: Int
          // toInt() keeps only the low 32 bits, so a stored count beyond the Int range would wrap.
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          _item = Conversation(_tmpContactUsername,_tmpLastMessagePreview,_tmpLastMessageTimestamp,_tmpUnreadCount,_tmpGroupName)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a read or the Conversation
        // constructor throws.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up by contactUsername and reads at most one row, because of LIMIT 1 and the single step
   * below.
   */
  public override suspend fun getConversation(id: String): Conversation? {
    val _sql: String = "SELECT * FROM conversations WHERE contactUsername = ? LIMIT 1"
    // The flags true, false ask for a read-only connection without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfContactUsername: Int = getColumnIndexOrThrow(_stmt, "contactUsername")
        val _columnIndexOfLastMessagePreview: Int = getColumnIndexOrThrow(_stmt, "lastMessagePreview")
        val _columnIndexOfLastMessageTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastMessageTimestamp")
        val _columnIndexOfUnreadCount: Int = getColumnIndexOrThrow(_stmt, "unreadCount")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _result: Conversation?
        if (_stmt.step()) {
          val _tmpContactUsername: String
          _tmpContactUsername = _stmt.getText(_columnIndexOfContactUsername)
          val _tmpLastMessagePreview: String
          _tmpLastMessagePreview = _stmt.getText(_columnIndexOfLastMessagePreview)
          val _tmpLastMessageTimestamp: String
          _tmpLastMessageTimestamp = _stmt.getText(_columnIndexOfLastMessageTimestamp)
          val _tmpUnreadCount: Int
          _tmpUnreadCount = _stmt.getLong(_columnIndexOfUnreadCount).toInt()
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          _result = Conversation(_tmpContactUsername,_tmpLastMessagePreview,_tmpLastMessageTimestamp,_tmpUnreadCount,_tmpGroupName)
        } else {
          // When no row matches, the method returns null instead of throwing.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An unknown username matches no rows, so the update changes nothing and raises no error.
   */
  public override suspend fun clearUnread(username: String) {
    val _sql: String = "UPDATE conversations SET unreadCount = 0 WHERE contactUsername = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, username)
        // A single step runs the UPDATE; it returns no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Touches only the conversations table.
   */
  public override suspend fun deleteConversation(username: String) {
    val _sql: String = "DELETE FROM conversations WHERE contactUsername = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, username)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * newName goes to the first placeholder (the SET) and oldName to the second (the WHERE),
   * matching their order in the SQL; swapping them would rename in the wrong direction.
   */
  public override suspend fun renameContact(oldName: String, newName: String) {
    val _sql: String = "UPDATE conversations SET contactUsername = ? WHERE contactUsername = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, newName)
        _argIndex = 2
        _stmt.bindText(_argIndex, oldName)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the table, after which a live getConversations flow emits an empty list.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM conversations"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column binds directly as text or integer, so this DAO needs no type
     * converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
