/*
 * Stores, queries and updates chat message rows in the SQLite table `messages` through Room's
 * connection API, as the implementation of MessageDao. A single insert adapter, built once in
 * init, binds all 18 Message fields into an INSERT OR REPLACE statement. Each read prepares a
 * SELECT, finds every column's index by name, steps through the rows and builds Message objects.
 * The two Flow reads re-run whenever the `messages` table is written, while the suspend reads and
 * writes run once through performSuspending. Status flags are stored as 0/1 integers, and the
 * UPDATE methods only ever raise them to 1, except markUploadComplete, which clears isUploading.
 */
package com.ralvavex.app.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.ralvavex.app.model.Message

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * The class keeps no per-call state besides the database handle and one reusable insert adapter.
 * Every query method prepares its own statement and closes it before returning.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  /**
   * This is the database that every method passes to performSuspending or createFlow. Those calls
   * get a connection from it, and for the flows they also register on its table-invalidation
   * tracking.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by insertMessage. It owns both the INSERT text and the mapping
   * from Message fields to placeholders, so those two must change together.
   */
  private val __insertAdapterOfMessage: EntityInsertAdapter<Message>
  /**
   * Both vals are assigned here because the constructor parameter has the same name as the field,
   * and `this.` is what selects the field.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfMessage = object : EntityInsertAdapter<Message>() {
      // When a row breaks a uniqueness constraint on the table, SQLite drops the old row and
      // inserts this one. Re-inserting a message with an existing key therefore overwrites all 18
      // columns, including status flags, rather than failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `messages` (`messageId`,`conversationId`,`fromUser`,`toUser`,`encryptedPayload`,`plaintextPreview`,`timestamp`,`isSent`,`isRead`,`isDelivered`,`isServerAck`,`isDeleted`,`attachmentId`,`attachmentName`,`attachmentMime`,`attachmentSize`,`isUploading`,`groupId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list above. Inserting a new column in the
      // middle shifts every index after it, both here and in the SQL.
      protected override fun bind(statement: SQLiteStatement, entity: Message) {
        // The first seven columns come from non-null String fields and are bound as text without a
        // null check.
        statement.bindText(1, entity.messageId)
        statement.bindText(2, entity.conversationId)
        statement.bindText(3, entity.fromUser)
        statement.bindText(4, entity.toUser)
        statement.bindText(5, entity.encryptedPayload)
        statement.bindText(6, entity.plaintextPreview)
        statement.bindText(7, entity.timestamp)
        // Booleans are stored as integers, so isSent = true binds 1 at index 8 and false binds 0.
        // The read paths treat any non-zero value as true.
        val _tmp: Int = if (entity.isSent) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        val _tmp_1: Int = if (entity.isRead) 1 else 0
        statement.bindLong(9, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isDelivered) 1 else 0
        statement.bindLong(10, _tmp_2.toLong())
        val _tmp_3: Int = if (entity.isServerAck) 1 else 0
        statement.bindLong(11, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(12, _tmp_4.toLong())
        // Nullable properties are copied to a local so the null check and the bindText call see
        // the same value. A null becomes SQL NULL, which the attachment and group queries test
        // with IS NULL and IS NOT NULL.
        val _tmpAttachmentId: String? = entity.attachmentId
        if (_tmpAttachmentId == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpAttachmentId)
        }
        val _tmpAttachmentName: String? = entity.attachmentName
        if (_tmpAttachmentName == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpAttachmentName)
        }
        val _tmpAttachmentMime: String? = entity.attachmentMime
        if (_tmpAttachmentMime == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpAttachmentMime)
        }
        // attachmentSize is a non-null Long, so a row always stores a number here even when it has
        // no attachment.
        statement.bindLong(16, entity.attachmentSize)
        val _tmp_5: Int = if (entity.isUploading) 1 else 0
        statement.bindLong(17, _tmp_5.toLong())
        // Whether groupId is bound as NULL decides whether getPendingOutgoing can ever return this
        // row, because that query requires groupId IS NULL.
        val _tmpGroupId: String? = entity.groupId
        if (_tmpGroupId == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpGroupId)
        }
      }
    }
  }

  /**
   * The call runs as a write inside a transaction (read-only false, in-transaction true). Any
   * SQLite error from the adapter's prepare, bind or step reaches the caller, and the table write
   * notifies the Flow queries.
   */
  public override suspend fun insertMessage(message: Message): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessage.insert(_connection, message)
  }

  /**
   * createFlow re-runs the whole query and emits a fresh list after any write to `messages`, even
   * a write for another conversation. Soft-deleted rows (isDeleted = 1) are not filtered out, so
   * callers see them with isDeleted = true.
   */
  public override fun getMessagesForConversation(conversationId: String): Flow<List<Message>> {
    // Sorting is by the text of timestamp. The result is chronological only when every timestamp
    // has the same fixed-width format; for example "10" sorts before "9".
    val _sql: String = "SELECT * FROM messages WHERE conversationId = ? ORDER BY timestamp ASC"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The query has a single placeholder, so the conversation id goes to index 1.
        _stmt.bindText(_argIndex, conversationId)
        // Column positions are looked up by name once per query rather than once per row, so the
        // order of columns in SELECT * does not matter. getColumnIndexOrThrow fails fast if the
        // table lacks one of these columns.
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfFromUser: Int = getColumnIndexOrThrow(_stmt, "fromUser")
        val _columnIndexOfToUser: Int = getColumnIndexOrThrow(_stmt, "toUser")
        val _columnIndexOfEncryptedPayload: Int = getColumnIndexOrThrow(_stmt, "encryptedPayload")
        val _columnIndexOfPlaintextPreview: Int = getColumnIndexOrThrow(_stmt, "plaintextPreview")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSent: Int = getColumnIndexOrThrow(_stmt, "isSent")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsDelivered: Int = getColumnIndexOrThrow(_stmt, "isDelivered")
        val _columnIndexOfIsServerAck: Int = getColumnIndexOrThrow(_stmt, "isServerAck")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfAttachmentId: Int = getColumnIndexOrThrow(_stmt, "attachmentId")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfAttachmentMime: Int = getColumnIndexOrThrow(_stmt, "attachmentMime")
        val _columnIndexOfAttachmentSize: Int = getColumnIndexOrThrow(_stmt, "attachmentSize")
        val _columnIndexOfIsUploading: Int = getColumnIndexOrThrow(_stmt, "isUploading")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        // This list stays empty when no row matches, so a conversation with no messages emits an
        // empty list and never null.
        val _result: MutableList<Message> = mutableListOf()
        // step() moves to the next row and returns false after the last one. The loop therefore
        // maps every matching row exactly once, in the SQL order.
        while (_stmt.step()) {
          val _item: Message
          val _tmpMessageId: String
          // The seven non-null String fields are read straight with getText, with no isNull check,
          // matching the insert side that always binds text for them.
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpFromUser: String
          _tmpFromUser = _stmt.getText(_columnIndexOfFromUser)
          val _tmpToUser: String
          _tmpToUser = _stmt.getText(_columnIndexOfToUser)
          val _tmpEncryptedPayload: String
          _tmpEncryptedPayload = _stmt.getText(_columnIndexOfEncryptedPayload)
          val _tmpPlaintextPreview: String
          _tmpPlaintextPreview = _stmt.getText(_columnIndexOfPlaintextPreview)
          val _tmpTimestamp: String
          _tmpTimestamp = _stmt.getText(_columnIndexOfTimestamp)
          val _tmpIsSent: Boolean
          val _tmp: Int
          // Each flag is read as a Long, narrowed with toInt, and compared with 0. Because toInt
          // keeps only the low 32 bits, a stored 4294967296 would read as false. The insert path
          // only ever writes 0 or 1.
          _tmp = _stmt.getLong(_columnIndexOfIsSent).toInt()
          _tmpIsSent = _tmp != 0
          val _tmpIsRead: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_1 != 0
          val _tmpIsDelivered: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDelivered).toInt()
          _tmpIsDelivered = _tmp_2 != 0
          val _tmpIsServerAck: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsServerAck).toInt()
          _tmpIsServerAck = _tmp_3 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_4 != 0
          // Nullable columns are checked with isNull first, so SQL NULL becomes Kotlin null rather
          // than going through getText.
          val _tmpAttachmentId: String?
          if (_stmt.isNull(_columnIndexOfAttachmentId)) {
            _tmpAttachmentId = null
          } else {
            _tmpAttachmentId = _stmt.getText(_columnIndexOfAttachmentId)
          }
          val _tmpAttachmentName: String?
          if (_stmt.isNull(_columnIndexOfAttachmentName)) {
            _tmpAttachmentName = null
          } else {
            _tmpAttachmentName = _stmt.getText(_columnIndexOfAttachmentName)
          }
          val _tmpAttachmentMime: String?
          if (_stmt.isNull(_columnIndexOfAttachmentMime)) {
            _tmpAttachmentMime = null
          } else {
            _tmpAttachmentMime = _stmt.getText(_columnIndexOfAttachmentMime)
          }
          val _tmpAttachmentSize: Long
          // attachmentSize is read as a full Long with no narrowing, unlike the flag columns.
          _tmpAttachmentSize = _stmt.getLong(_columnIndexOfAttachmentSize)
          val _tmpIsUploading: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsUploading).toInt()
          _tmpIsUploading = _tmp_5 != 0
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          // Arguments are positional. Their order must match the Message constructor's parameters,
          // which is the same order as the insert column list.
          _item = Message(_tmpMessageId,_tmpConversationId,_tmpFromUser,_tmpToUser,_tmpEncryptedPayload,_tmpPlaintextPreview,_tmpTimestamp,_tmpIsSent,_tmpIsRead,_tmpIsDelivered,_tmpIsServerAck,_tmpIsDeleted,_tmpAttachmentId,_tmpAttachmentName,_tmpAttachmentMime,_tmpAttachmentSize,_tmpIsUploading,_tmpGroupId)
          _result.add(_item)
        }
        // The list is the lambda's value and is what the flow emits for this run.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The only row filter is attachmentName IS NOT NULL. A message whose upload has not finished
   * (attachmentId still null, isUploading = 1) is therefore already listed, and soft-deleted rows
   * are listed too.
   */
  public override fun getAttachmentsForConversation(conversationId: String): Flow<List<Message>> {
    // This uses the same text-based timestamp ordering as getMessagesForConversation, so the same
    // fixed-width rule applies.
    val _sql: String = "SELECT * FROM messages WHERE conversationId = ? AND attachmentName IS NOT NULL ORDER BY timestamp ASC"
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        // The column lookup by name and the row mapping below are the same as in
        // getMessagesForConversation, so a field added there must be added here as well.
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfFromUser: Int = getColumnIndexOrThrow(_stmt, "fromUser")
        val _columnIndexOfToUser: Int = getColumnIndexOrThrow(_stmt, "toUser")
        val _columnIndexOfEncryptedPayload: Int = getColumnIndexOrThrow(_stmt, "encryptedPayload")
        val _columnIndexOfPlaintextPreview: Int = getColumnIndexOrThrow(_stmt, "plaintextPreview")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSent: Int = getColumnIndexOrThrow(_stmt, "isSent")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsDelivered: Int = getColumnIndexOrThrow(_stmt, "isDelivered")
        val _columnIndexOfIsServerAck: Int = getColumnIndexOrThrow(_stmt, "isServerAck")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfAttachmentId: Int = getColumnIndexOrThrow(_stmt, "attachmentId")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfAttachmentMime: Int = getColumnIndexOrThrow(_stmt, "attachmentMime")
        val _columnIndexOfAttachmentSize: Int = getColumnIndexOrThrow(_stmt, "attachmentSize")
        val _columnIndexOfIsUploading: Int = getColumnIndexOrThrow(_stmt, "isUploading")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _result: MutableList<Message> = mutableListOf()
        // Each matching row becomes one Message. No rows gives an empty list.
        while (_stmt.step()) {
          val _item: Message
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpFromUser: String
          _tmpFromUser = _stmt.getText(_columnIndexOfFromUser)
          val _tmpToUser: String
          _tmpToUser = _stmt.getText(_columnIndexOfToUser)
          val _tmpEncryptedPayload: String
          _tmpEncryptedPayload = _stmt.getText(_columnIndexOfEncryptedPayload)
          val _tmpPlaintextPreview: String
          _tmpPlaintextPreview = _stmt.getText(_columnIndexOfPlaintextPreview)
          val _tmpTimestamp: String
          _tmpTimestamp = _stmt.getText(_columnIndexOfTimestamp)
          val _tmpIsSent: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSent).toInt()
          _tmpIsSent = _tmp != 0
          val _tmpIsRead: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_1 != 0
          val _tmpIsDelivered: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDelivered).toInt()
          _tmpIsDelivered = _tmp_2 != 0
          val _tmpIsServerAck: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsServerAck).toInt()
          _tmpIsServerAck = _tmp_3 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_4 != 0
          val _tmpAttachmentId: String?
          if (_stmt.isNull(_columnIndexOfAttachmentId)) {
            _tmpAttachmentId = null
          } else {
            _tmpAttachmentId = _stmt.getText(_columnIndexOfAttachmentId)
          }
          val _tmpAttachmentName: String?
          if (_stmt.isNull(_columnIndexOfAttachmentName)) {
            _tmpAttachmentName = null
          } else {
            _tmpAttachmentName = _stmt.getText(_columnIndexOfAttachmentName)
          }
          val _tmpAttachmentMime: String?
          if (_stmt.isNull(_columnIndexOfAttachmentMime)) {
            _tmpAttachmentMime = null
          } else {
            _tmpAttachmentMime = _stmt.getText(_columnIndexOfAttachmentMime)
          }
          val _tmpAttachmentSize: Long
          _tmpAttachmentSize = _stmt.getLong(_columnIndexOfAttachmentSize)
          val _tmpIsUploading: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsUploading).toInt()
          _tmpIsUploading = _tmp_5 != 0
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          _item = Message(_tmpMessageId,_tmpConversationId,_tmpFromUser,_tmpToUser,_tmpEncryptedPayload,_tmpPlaintextPreview,_tmpTimestamp,_tmpIsSent,_tmpIsRead,_tmpIsDelivered,_tmpIsServerAck,_tmpIsDeleted,_tmpAttachmentId,_tmpAttachmentName,_tmpAttachmentMime,_tmpAttachmentSize,_tmpIsUploading,_tmpGroupId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This is a one-shot read (read-only, no transaction) of incoming rows (isSent = 0) that are not
   * yet read, within one conversation. There is no ORDER BY, so SQLite decides the order, and
   * soft-deleted rows are not excluded.
   */
  public override suspend fun getUnreadIncoming(conversationId: String): List<Message> {
    // Both flags must be exactly 0. A row written with isRead = 1 by the insert path, or set by
    // markAllRead or markRead, drops out.
    val _sql: String = "SELECT * FROM messages WHERE conversationId = ? AND isSent = 0 AND isRead = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        // The mapping matches the other SELECT methods, so the same Message constructor order
        // applies.
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfFromUser: Int = getColumnIndexOrThrow(_stmt, "fromUser")
        val _columnIndexOfToUser: Int = getColumnIndexOrThrow(_stmt, "toUser")
        val _columnIndexOfEncryptedPayload: Int = getColumnIndexOrThrow(_stmt, "encryptedPayload")
        val _columnIndexOfPlaintextPreview: Int = getColumnIndexOrThrow(_stmt, "plaintextPreview")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSent: Int = getColumnIndexOrThrow(_stmt, "isSent")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsDelivered: Int = getColumnIndexOrThrow(_stmt, "isDelivered")
        val _columnIndexOfIsServerAck: Int = getColumnIndexOrThrow(_stmt, "isServerAck")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfAttachmentId: Int = getColumnIndexOrThrow(_stmt, "attachmentId")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfAttachmentMime: Int = getColumnIndexOrThrow(_stmt, "attachmentMime")
        val _columnIndexOfAttachmentSize: Int = getColumnIndexOrThrow(_stmt, "attachmentSize")
        val _columnIndexOfIsUploading: Int = getColumnIndexOrThrow(_stmt, "isUploading")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _result: MutableList<Message> = mutableListOf()
        // The whole result is collected before the statement is closed, so callers get a complete
        // list rather than a live cursor.
        while (_stmt.step()) {
          val _item: Message
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpFromUser: String
          _tmpFromUser = _stmt.getText(_columnIndexOfFromUser)
          val _tmpToUser: String
          _tmpToUser = _stmt.getText(_columnIndexOfToUser)
          val _tmpEncryptedPayload: String
          _tmpEncryptedPayload = _stmt.getText(_columnIndexOfEncryptedPayload)
          val _tmpPlaintextPreview: String
          _tmpPlaintextPreview = _stmt.getText(_columnIndexOfPlaintextPreview)
          val _tmpTimestamp: String
          _tmpTimestamp = _stmt.getText(_columnIndexOfTimestamp)
          val _tmpIsSent: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSent).toInt()
          _tmpIsSent = _tmp != 0
          val _tmpIsRead: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_1 != 0
          val _tmpIsDelivered: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDelivered).toInt()
          _tmpIsDelivered = _tmp_2 != 0
          val _tmpIsServerAck: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsServerAck).toInt()
          _tmpIsServerAck = _tmp_3 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_4 != 0
          val _tmpAttachmentId: String?
          if (_stmt.isNull(_columnIndexOfAttachmentId)) {
            _tmpAttachmentId = null
          } else {
            _tmpAttachmentId = _stmt.getText(_columnIndexOfAttachmentId)
          }
          val _tmpAttachmentName: String?
          if (_stmt.isNull(_columnIndexOfAttachmentName)) {
            _tmpAttachmentName = null
          } else {
            _tmpAttachmentName = _stmt.getText(_columnIndexOfAttachmentName)
          }
          val _tmpAttachmentMime: String?
          if (_stmt.isNull(_columnIndexOfAttachmentMime)) {
            _tmpAttachmentMime = null
          } else {
            _tmpAttachmentMime = _stmt.getText(_columnIndexOfAttachmentMime)
          }
          val _tmpAttachmentSize: Long
          _tmpAttachmentSize = _stmt.getLong(_columnIndexOfAttachmentSize)
          val _tmpIsUploading: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsUploading).toInt()
          _tmpIsUploading = _tmp_5 != 0
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          _item = Message(_tmpMessageId,_tmpConversationId,_tmpFromUser,_tmpToUser,_tmpEncryptedPayload,_tmpPlaintextPreview,_tmpTimestamp,_tmpIsSent,_tmpIsRead,_tmpIsDelivered,_tmpIsServerAck,_tmpIsDeleted,_tmpAttachmentId,_tmpAttachmentName,_tmpAttachmentMime,_tmpAttachmentSize,_tmpIsUploading,_tmpGroupId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This reads outgoing rows across every conversation that the server has not acked yet. For
   * example, a row with isSent = 1, isServerAck = 0 and isUploading = 1 is skipped until
   * markUploadComplete clears isUploading; markServerAck, markDelivered or markRead then remove it
   * from this list.
   */
  public override suspend fun getPendingOutgoing(): List<Message> {
    // Group messages (groupId set) and soft-deleted rows are never returned here. Sorting is by
    // text timestamp, so the oldest text value comes first.
    val _sql: String = "SELECT * FROM messages WHERE isSent = 1 AND isServerAck = 0 AND isUploading = 0 AND isDeleted = 0 AND groupId IS NULL ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The query has no placeholders, so nothing is bound before the columns are looked up.
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfFromUser: Int = getColumnIndexOrThrow(_stmt, "fromUser")
        val _columnIndexOfToUser: Int = getColumnIndexOrThrow(_stmt, "toUser")
        val _columnIndexOfEncryptedPayload: Int = getColumnIndexOrThrow(_stmt, "encryptedPayload")
        val _columnIndexOfPlaintextPreview: Int = getColumnIndexOrThrow(_stmt, "plaintextPreview")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSent: Int = getColumnIndexOrThrow(_stmt, "isSent")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsDelivered: Int = getColumnIndexOrThrow(_stmt, "isDelivered")
        val _columnIndexOfIsServerAck: Int = getColumnIndexOrThrow(_stmt, "isServerAck")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfAttachmentId: Int = getColumnIndexOrThrow(_stmt, "attachmentId")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfAttachmentMime: Int = getColumnIndexOrThrow(_stmt, "attachmentMime")
        val _columnIndexOfAttachmentSize: Int = getColumnIndexOrThrow(_stmt, "attachmentSize")
        val _columnIndexOfIsUploading: Int = getColumnIndexOrThrow(_stmt, "isUploading")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _result: MutableList<Message> = mutableListOf()
        // Each row still carries all 18 columns, including the payload, so callers can resend from
        // the returned Message alone.
        while (_stmt.step()) {
          val _item: Message
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpFromUser: String
          _tmpFromUser = _stmt.getText(_columnIndexOfFromUser)
          val _tmpToUser: String
          _tmpToUser = _stmt.getText(_columnIndexOfToUser)
          val _tmpEncryptedPayload: String
          _tmpEncryptedPayload = _stmt.getText(_columnIndexOfEncryptedPayload)
          val _tmpPlaintextPreview: String
          _tmpPlaintextPreview = _stmt.getText(_columnIndexOfPlaintextPreview)
          val _tmpTimestamp: String
          _tmpTimestamp = _stmt.getText(_columnIndexOfTimestamp)
          val _tmpIsSent: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSent).toInt()
          _tmpIsSent = _tmp != 0
          val _tmpIsRead: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_1 != 0
          val _tmpIsDelivered: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDelivered).toInt()
          _tmpIsDelivered = _tmp_2 != 0
          val _tmpIsServerAck: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsServerAck).toInt()
          _tmpIsServerAck = _tmp_3 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_4 != 0
          val _tmpAttachmentId: String?
          if (_stmt.isNull(_columnIndexOfAttachmentId)) {
            _tmpAttachmentId = null
          } else {
            _tmpAttachmentId = _stmt.getText(_columnIndexOfAttachmentId)
          }
          val _tmpAttachmentName: String?
          if (_stmt.isNull(_columnIndexOfAttachmentName)) {
            _tmpAttachmentName = null
          } else {
            _tmpAttachmentName = _stmt.getText(_columnIndexOfAttachmentName)
          }
          val _tmpAttachmentMime: String?
          if (_stmt.isNull(_columnIndexOfAttachmentMime)) {
            _tmpAttachmentMime = null
          } else {
            _tmpAttachmentMime = _stmt.getText(_columnIndexOfAttachmentMime)
          }
          val _tmpAttachmentSize: Long
          _tmpAttachmentSize = _stmt.getLong(_columnIndexOfAttachmentSize)
          val _tmpIsUploading: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsUploading).toInt()
          _tmpIsUploading = _tmp_5 != 0
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          _item = Message(_tmpMessageId,_tmpConversationId,_tmpFromUser,_tmpToUser,_tmpEncryptedPayload,_tmpPlaintextPreview,_tmpTimestamp,_tmpIsSent,_tmpIsRead,_tmpIsDelivered,_tmpIsServerAck,_tmpIsDeleted,_tmpAttachmentId,_tmpAttachmentName,_tmpAttachmentMime,_tmpAttachmentSize,_tmpIsUploading,_tmpGroupId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This is a read-only, one-shot lookup. LIMIT 1 stops after the first match, so at most one row
   * is mapped.
   */
  public override suspend fun getMessageById(messageId: String): Message? {
    val _sql: String = "SELECT * FROM messages WHERE messageId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfFromUser: Int = getColumnIndexOrThrow(_stmt, "fromUser")
        val _columnIndexOfToUser: Int = getColumnIndexOrThrow(_stmt, "toUser")
        val _columnIndexOfEncryptedPayload: Int = getColumnIndexOrThrow(_stmt, "encryptedPayload")
        val _columnIndexOfPlaintextPreview: Int = getColumnIndexOrThrow(_stmt, "plaintextPreview")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfIsSent: Int = getColumnIndexOrThrow(_stmt, "isSent")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _columnIndexOfIsDelivered: Int = getColumnIndexOrThrow(_stmt, "isDelivered")
        val _columnIndexOfIsServerAck: Int = getColumnIndexOrThrow(_stmt, "isServerAck")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfAttachmentId: Int = getColumnIndexOrThrow(_stmt, "attachmentId")
        val _columnIndexOfAttachmentName: Int = getColumnIndexOrThrow(_stmt, "attachmentName")
        val _columnIndexOfAttachmentMime: Int = getColumnIndexOrThrow(_stmt, "attachmentMime")
        val _columnIndexOfAttachmentSize: Int = getColumnIndexOrThrow(_stmt, "attachmentSize")
        val _columnIndexOfIsUploading: Int = getColumnIndexOrThrow(_stmt, "isUploading")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        // A single step decides the result: true maps the row, and false (no such id) returns null
        // instead of throwing.
        val _result: Message?
        if (_stmt.step()) {
          val _tmpMessageId: String
          _tmpMessageId = _stmt.getText(_columnIndexOfMessageId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpFromUser: String
          _tmpFromUser = _stmt.getText(_columnIndexOfFromUser)
          val _tmpToUser: String
          _tmpToUser = _stmt.getText(_columnIndexOfToUser)
          val _tmpEncryptedPayload: String
          _tmpEncryptedPayload = _stmt.getText(_columnIndexOfEncryptedPayload)
          val _tmpPlaintextPreview: String
          _tmpPlaintextPreview = _stmt.getText(_columnIndexOfPlaintextPreview)
          val _tmpTimestamp: String
          _tmpTimestamp = _stmt.getText(_columnIndexOfTimestamp)
          val _tmpIsSent: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSent).toInt()
          _tmpIsSent = _tmp != 0
          val _tmpIsRead: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp_1 != 0
          val _tmpIsDelivered: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDelivered).toInt()
          _tmpIsDelivered = _tmp_2 != 0
          val _tmpIsServerAck: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsServerAck).toInt()
          _tmpIsServerAck = _tmp_3 != 0
          val _tmpIsDeleted: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_4 != 0
          val _tmpAttachmentId: String?
          if (_stmt.isNull(_columnIndexOfAttachmentId)) {
            _tmpAttachmentId = null
          } else {
            _tmpAttachmentId = _stmt.getText(_columnIndexOfAttachmentId)
          }
          val _tmpAttachmentName: String?
          if (_stmt.isNull(_columnIndexOfAttachmentName)) {
            _tmpAttachmentName = null
          } else {
            _tmpAttachmentName = _stmt.getText(_columnIndexOfAttachmentName)
          }
          val _tmpAttachmentMime: String?
          if (_stmt.isNull(_columnIndexOfAttachmentMime)) {
            _tmpAttachmentMime = null
          } else {
            _tmpAttachmentMime = _stmt.getText(_columnIndexOfAttachmentMime)
          }
          val _tmpAttachmentSize: Long
          _tmpAttachmentSize = _stmt.getLong(_columnIndexOfAttachmentSize)
          val _tmpIsUploading: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsUploading).toInt()
          _tmpIsUploading = _tmp_5 != 0
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          // The construction uses the same positional order as in the list queries.
          _result = Message(_tmpMessageId,_tmpConversationId,_tmpFromUser,_tmpToUser,_tmpEncryptedPayload,_tmpPlaintextPreview,_tmpTimestamp,_tmpIsSent,_tmpIsRead,_tmpIsDelivered,_tmpIsServerAck,_tmpIsDeleted,_tmpAttachmentId,_tmpAttachmentName,_tmpAttachmentMime,_tmpAttachmentSize,_tmpIsUploading,_tmpGroupId)
        } else {
          // An unknown id, or one already removed by deleteMessage, deleteConversation or
          // deleteAll, ends here.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only incoming rows (isSent = 0) of the conversation are marked read, and outgoing rows keep
   * their flags. The write runs in a transaction and triggers the Flow queries to re-emit.
   */
  public override suspend fun markAllRead(conversationId: String) {
    val _sql: String = "UPDATE messages SET isRead = 1 WHERE conversationId = ? AND isSent = 0"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        // A single step runs the UPDATE. Matching zero rows is not an error, so an unknown
        // conversation is a silent no-op.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This sets only isServerAck and does not check isSent or isDeleted. Once set, the row no longer
   * qualifies for getPendingOutgoing.
   */
  public override suspend fun markServerAck(messageId: String) {
    val _sql: String = "UPDATE messages SET isServerAck = 1 WHERE messageId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Delivery implies acknowledgement, so both flags are raised together. A delivered row can
   * therefore never show up again in getPendingOutgoing.
   */
  public override suspend fun markDelivered(messageId: String) {
    val _sql: String = "UPDATE messages SET isDelivered = 1, isServerAck = 1 WHERE messageId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The cutoff is inclusive, and the comparison is by text like the sort order. Only outgoing rows
   * (isSent = 1) that are not soft-deleted and no longer sending (acked or delivered) are touched,
   * and a delivery also counts as a server ack. A row still sending stays in getPendingOutgoing.
   */
  public override suspend fun markDeliveredUpTo(conversationId: String, upToTs: String) {
    // With upToTs "0005", rows timestamped "0003" and "0005" match but "0006" does not. An older
    // row with isServerAck = 0 and isDelivered = 0 is also left untouched.
    val _sql: String = "\n" +
            "        UPDATE messages SET isDelivered = 1, isServerAck = 1\n" +
            "        WHERE conversationId = ? AND isSent = 1 AND (isServerAck = 1 OR isDelivered = 1) AND timestamp <= ? AND isDeleted = 0\n" +
            "    "
    // One UPDATE inside a write transaction, so every qualifying row of the conversation changes
    // together or none do.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding order follows the placeholders in the SQL: conversationId first, then the
        // cutoff.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        _argIndex = 2
        _stmt.bindText(_argIndex, upToTs)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This raises read, delivered and acked together for a single row. It has no isSent or isDeleted
   * condition, so it applies to incoming and outgoing rows alike.
   */
  public override suspend fun markRead(messageId: String) {
    val _sql: String = "UPDATE messages SET isRead = 1, isDelivered = 1, isServerAck = 1 WHERE messageId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This is the same inclusive, text-compared cutoff and row filter as markDeliveredUpTo. A read
   * receipt also sets delivered and acked, so the three flags never go backwards through this path.
   */
  public override suspend fun markReadUpTo(conversationId: String, upToTs: String) {
    // Example: a row with isSent = 1, isServerAck = 1, isDelivered = 0 and timestamp "0004"
    // becomes read, delivered and acked when upToTs is "0004". The same row with isServerAck = 0
    // stays unchanged.
    val _sql: String = "\n" +
            "        UPDATE messages SET isRead = 1, isDelivered = 1, isServerAck = 1\n" +
            "        WHERE conversationId = ? AND isSent = 1 AND (isServerAck = 1 OR isDelivered = 1) AND timestamp <= ? AND isDeleted = 0\n" +
            "    "
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The placeholder order is conversationId, then upToTs, the same as in markDeliveredUpTo.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        _argIndex = 2
        _stmt.bindText(_argIndex, upToTs)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This is a soft delete: the row stays, so the Flow reads still return it with isDeleted = true.
   * getPendingOutgoing and the two UpTo updates skip it, and deleteMessage is the path that
   * removes it.
   */
  public override suspend fun markDeleted(messageId: String) {
    val _sql: String = "UPDATE messages SET isDeleted = 1 WHERE messageId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This stores the server's file id in attachmentId and sets isUploading back to 0, the only
   * UPDATE here that lowers a flag. An outgoing, unacked, non-group, undeleted row becomes visible
   * to getPendingOutgoing from this point.
   */
  public override suspend fun markUploadComplete(messageId: String, fileId: String) {
    val _sql: String = "UPDATE messages SET attachmentId = ?, isUploading = 0 WHERE messageId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // fileId is bound at index 1 because the SET placeholder comes before the WHERE
        // placeholder in the SQL.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, fileId)
        _argIndex = 2
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This is a hard delete of one row. An unknown id matches nothing and does not throw.
   */
  public override suspend fun deleteMessage(messageId: String) {
    val _sql: String = "DELETE FROM messages WHERE messageId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, messageId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This removes every row of the conversation, soft-deleted or not, in one transaction.
   */
  public override suspend fun deleteConversation(conversationId: String) {
    val _sql: String = "DELETE FROM messages WHERE conversationId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, conversationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves all rows from oldId to newId and also rewrites fromUser and toUser wherever they equal
   * oldId. For example, a row ("a", fromUser "a", toUser "me") becomes ("b", fromUser "b", toUser
   * "me"). Rows already filed under newId are left alone, so both sets end up under newId.
   */
  public override suspend fun renameConversation(
    oldId: String,
    newId: String,
  ) {
    // The CASE expressions only compare values inside rows already selected by the WHERE clause. A
    // fromUser equal to oldId in another conversation is not changed.
    val _sql: String = "\n" +
            "        UPDATE messages\n" +
            "        SET conversationId = ?,\n" +
            "            fromUser = CASE WHEN fromUser = ? THEN ? ELSE fromUser END,\n" +
            "            toUser   = CASE WHEN toUser   = ? THEN ? ELSE toUser   END\n" +
            "        WHERE conversationId = ?\n" +
            "    "
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Six placeholders are bound in SQL order: newId for SET, then oldId and newId for
        // fromUser, oldId and newId for toUser, and oldId for WHERE. Swapping any pair changes
        // which rows or fields are rewritten.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, newId)
        _argIndex = 2
        _stmt.bindText(_argIndex, oldId)
        _argIndex = 3
        _stmt.bindText(_argIndex, newId)
        _argIndex = 4
        _stmt.bindText(_argIndex, oldId)
        _argIndex = 5
        _stmt.bindText(_argIndex, newId)
        _argIndex = 6
        _stmt.bindText(_argIndex, oldId)
        // One step runs the UPDATE inside the transaction, so every matching row is renamed or
        // none is.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This removes every row from `messages` in one write transaction, and the Flow queries then
   * emit empty lists.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM messages"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are needed, because every Message field is a String, Boolean or Long that
   * the bind and read code above handles directly.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
