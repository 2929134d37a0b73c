/*
 * Implements GroupDao against a RoomDatabase in the same way as the conversation DAO. A reusable
 * insert adapter writes whole Group rows. The one-shot reads and deletes each prepare, bind, step
 * and close their own statements through performSuspending, while getGroups streams the table
 * through createFlow. Writes take a writable transaction and getGroup takes a read-only
 * connection.
 */
package com.ralvavex.app.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.ralvavex.app.model.Group

import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE")
public class GroupDao_Impl(
  __db: RoomDatabase,
) : GroupDao {
  private val __db: RoomDatabase

  /**
   * Created once in init and reused by insertGroup.
   */
  private val __insertAdapterOfGroup: EntityInsertAdapter<Group>
  init {
    this.__db = __db
    this.__insertAdapterOfGroup = object : EntityInsertAdapter<Group>() {
      // OR REPLACE overwrites a row that conflicts on a unique key instead of failing, so
      // re-saving a group replaces its name, members and metadata together.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `groups` (`groupId`,`name`,`membersJson`,`createdBy`,`createdAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Group) {
        statement.bindText(1, entity.groupId)
        statement.bindText(2, entity.name)
        // membersJson is stored as one text column; this DAO neither parses nor checks it.
        statement.bindText(3, entity.membersJson)
        statement.bindText(4, entity.createdBy)
        statement.bindText(5, entity.createdAt)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction.
   */
  public override suspend fun insertGroup(group: Group): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroup.insert(_connection, group)
  }

  public override fun getGroups(): Flow<List<Group>> {
    // createdAt is ordered as text, oldest first, so the order is chronological only when every
    // value has the same fixed-width format.
    val _sql: String = "SELECT * FROM groups ORDER BY createdAt ASC"
    // Reruns this block and emits a fresh list whenever a write changes the groups table.
    return createFlow(__db, false, arrayOf("groups")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Resolved once per emission, and a missing column throws before any row is mapped.
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMembersJson: Int = getColumnIndexOrThrow(_stmt, "membersJson")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<Group> = mutableListOf()
        // An empty table ends the loop at once and emits an empty list.
        while (_stmt.step()) {
          val _item: Group
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMembersJson: String
          _tmpMembersJson = _stmt.getText(_columnIndexOfMembersJson)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          // The arguments follow the Group constructor's positional order, so they must stay
          // aligned with the column reads above.
          _item = Group(_tmpGroupId,_tmpName,_tmpMembersJson,_tmpCreatedBy,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed in finally so that a failed read still releases the statement.
        _stmt.close()
      }
    }
  }

  public override suspend fun getGroup(groupId: String): Group? {
    val _sql: String = "SELECT * FROM groups WHERE groupId = ? LIMIT 1"
    // Uses a read-only connection with no transaction; LIMIT 1 and one step read at most one row.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, groupId)
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "groupId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfMembersJson: Int = getColumnIndexOrThrow(_stmt, "membersJson")
        val _columnIndexOfCreatedBy: Int = getColumnIndexOrThrow(_stmt, "createdBy")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: Group?
        if (_stmt.step()) {
          val _tmpGroupId: String
          _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpMembersJson: String
          _tmpMembersJson = _stmt.getText(_columnIndexOfMembersJson)
          val _tmpCreatedBy: String
          _tmpCreatedBy = _stmt.getText(_columnIndexOfCreatedBy)
          val _tmpCreatedAt: String
          _tmpCreatedAt = _stmt.getText(_columnIndexOfCreatedAt)
          _result = Group(_tmpGroupId,_tmpName,_tmpMembersJson,_tmpCreatedBy,_tmpCreatedAt)
        } else {
          // When no group has that id, the result is null.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An unknown groupId deletes nothing and raises no error.
   */
  public override suspend fun deleteGroup(groupId: String) {
    val _sql: String = "DELETE FROM groups WHERE groupId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, groupId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    // Removes every group, after which a live getGroups flow emits an empty list.
    val _sql: String = "DELETE FROM groups"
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
     * Empty because all five columns are text, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
