/*
 * Implements ContactDao on Room's connection API and keeps contacts in a single SQLite table named
 * contacts. Writes run through performSuspending on a writable connection inside a transaction.
 * One-shot reads use a read-only connection. getContacts and getFriendRequests instead return
 * Flows from createFlow, which run their query again whenever the contacts table changes. Every
 * read maps each row to a Contact by looking up column indexes by name and turning the stored 0/1
 * integers back into booleans.
 */
package com.ralvavex.app.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.ralvavex.app.model.Contact

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class ContactDao_Impl(
  __db: RoomDatabase,
) : ContactDao {
  /**
   * Every method passes this database to performSuspending or createFlow, and those calls pick the
   * connection the query runs on.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insertContact call, so the SQL and the binding order
   * are set up only once per DAO instance.
   */
  private val __insertAdapterOfContact: EntityInsertAdapter<Contact>
  init {
    this.__db = __db
    this.__insertAdapterOfContact = object : EntityInsertAdapter<Contact>() {
      // OR REPLACE means that inserting a contact that clashes with an existing row's unique key
      // deletes that row and writes the new one. insertContact therefore acts as an upsert and
      // does not throw on duplicates.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `contacts` (`username`,`publicKey`,`isOnline`,`isPending`,`isRequest`) VALUES (?,?,?,?,?)"

      // Placeholder positions start at 1 and must follow the column list in createQuery.
      // Reordering one without the other would store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: Contact) {
        statement.bindText(1, entity.username)
        statement.bindText(2, entity.publicKey)
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false. For
        // example, an online, non-pending, non-request contact binds 1, 0, 0 at positions 3 to 5.
        val _tmp: Int = if (entity.isOnline) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        val _tmp_1: Int = if (entity.isPending) 1 else 0
        statement.bindLong(4, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.isRequest) 1 else 0
        statement.bindLong(5, _tmp_2.toLong())
      }
    }
  }

  /**
   * The arguments false, true ask for a writable connection and wrap the insert in a transaction.
   * The call suspends until the write finishes.
   */
  public override suspend fun insertContact(contact: Contact): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfContact.insert(_connection, contact)
  }

  public override fun getContacts(): Flow<List<Contact>> {
    val _sql: String =
        "SELECT * FROM contacts WHERE isRequest = 0 AND isPending = 0 ORDER BY username ASC"
    // The second argument, false, runs the query without a transaction. The table list makes the
    // Flow query again and emit a new list after any write to contacts, including the inserts,
    // updates and deletes in this DAO.
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name because SELECT * leaves column order to the table schema.
        // A missing column throws here instead of reading the wrong data.
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfIsPending: Int = getColumnIndexOrThrow(_stmt, "isPending")
        val _columnIndexOfIsRequest: Int = getColumnIndexOrThrow(_stmt, "isRequest")
        val _result: MutableList<Contact> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one, so an empty
        // result gives an empty list, never null.
        while (_stmt.step()) {
          val _item: Contact
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpPublicKey: String
          _tmpPublicKey = _stmt.getText(_columnIndexOfPublicKey)
          val _tmpIsOnline: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOnline).toInt()
          // Any nonzero stored value reads as true, which matches the 1/0 written by the insert
          // adapter.
          _tmpIsOnline = _tmp != 0
          val _tmpIsPending: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPending).toInt()
          _tmpIsPending = _tmp_1 != 0
          val _tmpIsRequest: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsRequest).toInt()
          _tmpIsRequest = _tmp_2 != 0
          _item =
              Contact(_tmpUsername,_tmpPublicKey,_tmpIsOnline,_tmpIsPending,_tmpIsRequest)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  public override fun getFriendRequests(): Flow<List<Contact>> {
    // Only isRequest is filtered, so a returned row may also have isPending set. With no ORDER BY,
    // rows come back in whatever order SQLite returns them.
    val _sql: String = "SELECT * FROM contacts WHERE isRequest = 1"
    return createFlow(__db, false, arrayOf("contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfIsPending: Int = getColumnIndexOrThrow(_stmt, "isPending")
        val _columnIndexOfIsRequest: Int = getColumnIndexOrThrow(_stmt, "isRequest")
        val _result: MutableList<Contact> = mutableListOf()
        while (_stmt.step()) {
          val _item: Contact
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpPublicKey: String
          _tmpPublicKey = _stmt.getText(_columnIndexOfPublicKey)
          val _tmpIsOnline: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOnline).toInt()
          _tmpIsOnline = _tmp != 0
          val _tmpIsPending: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPending).toInt()
          _tmpIsPending = _tmp_1 != 0
          val _tmpIsRequest: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsRequest).toInt()
          _tmpIsRequest = _tmp_2 != 0
          _item =
              Contact(_tmpUsername,_tmpPublicKey,_tmpIsOnline,_tmpIsPending,_tmpIsRequest)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getContact(username: String): Contact? {
    val _sql: String = "SELECT * FROM contacts WHERE username = ? LIMIT 1"
    // The arguments true, false select a read-only connection with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Binds the only placeholder, so username is compared to the stored text exactly.
        _stmt.bindText(_argIndex, username)
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfIsPending: Int = getColumnIndexOrThrow(_stmt, "isPending")
        val _columnIndexOfIsRequest: Int = getColumnIndexOrThrow(_stmt, "isRequest")
        val _result: Contact?
        if (_stmt.step()) {
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpPublicKey: String
          _tmpPublicKey = _stmt.getText(_columnIndexOfPublicKey)
          val _tmpIsOnline: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOnline).toInt()
          _tmpIsOnline = _tmp != 0
          val _tmpIsPending: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPending).toInt()
          _tmpIsPending = _tmp_1 != 0
          val _tmpIsRequest: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsRequest).toInt()
          _tmpIsRequest = _tmp_2 != 0
          _result =
              Contact(_tmpUsername,_tmpPublicKey,_tmpIsOnline,_tmpIsPending,_tmpIsRequest)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllConfirmedContacts(): List<Contact> {
    // Uses the same filter as getContacts but returns a single snapshot with no ORDER BY, for
    // callers that need the confirmed list once rather than as a stream.
    val _sql: String = "SELECT * FROM contacts WHERE isRequest = 0 AND isPending = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfUsername: Int = getColumnIndexOrThrow(_stmt, "username")
        val _columnIndexOfPublicKey: Int = getColumnIndexOrThrow(_stmt, "publicKey")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfIsPending: Int = getColumnIndexOrThrow(_stmt, "isPending")
        val _columnIndexOfIsRequest: Int = getColumnIndexOrThrow(_stmt, "isRequest")
        val _result: MutableList<Contact> = mutableListOf()
        while (_stmt.step()) {
          val _item: Contact
          val _tmpUsername: String
          _tmpUsername = _stmt.getText(_columnIndexOfUsername)
          val _tmpPublicKey: String
          _tmpPublicKey = _stmt.getText(_columnIndexOfPublicKey)
          val _tmpIsOnline: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsOnline).toInt()
          _tmpIsOnline = _tmp != 0
          val _tmpIsPending: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsPending).toInt()
          _tmpIsPending = _tmp_1 != 0
          val _tmpIsRequest: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsRequest).toInt()
          _tmpIsRequest = _tmp_2 != 0
          _item =
              Contact(_tmpUsername,_tmpPublicKey,_tmpIsOnline,_tmpIsPending,_tmpIsRequest)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An UPDATE that matches no username changes nothing and raises no error, so updating an unknown
   * contact has no effect.
   */
  public override suspend fun updateOnlineStatus(username: String, online: Boolean): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET isOnline = ? WHERE username = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      val _tmp: Int = if (online) 1 else 0
      // Index 1 is the SET value and index 2 is the WHERE username, in the order the placeholders
      // appear in the SQL.
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, username)
      // A single step() executes the statement, because UPDATE returns no rows to read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Only the publicKey column changes, and the row's flags stay as stored. As with
   * updateOnlineStatus, an unknown username changes nothing.
   */
  public override suspend fun updatePublicKey(username: String, publicKey: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE contacts SET publicKey = ? WHERE username = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, publicKey)
      _argIndex = 2
      _stmt.bindText(_argIndex, username)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deleting a username that is not stored is a no-op. Open getContacts and getFriendRequests
   * Flows emit again after a real delete.
   */
  public override suspend fun deleteContact(username: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM contacts WHERE username = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, username)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties the table in one statement, after which open getContacts and getFriendRequests Flows
   * emit empty lists.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM contacts"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list because each Contact field maps straight to a TEXT or INTEGER column,
     * with booleans converted inline, so no type converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
