/*
 * Room opens the database through createOpenDelegate. On a new file it runs createAllTables, and
 * on every open it runs onOpen, which starts change tracking over the four tables so that
 * Flow-returning DAO queries emit again after writes. The tables, the dropAllTables list, the
 * InvalidationTracker names and the clearAllTables names are four separate copies of the same
 * table set, so they must change together. Each DAO implementation is built on first request and
 * then reused.
 */
package com.ralvavex.app.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import kotlin.reflect.KClass

/**
 * Implements AppDatabase on Room's 2.7 runtime: creates the four tables that the DAO
 * implementations read and write, and hands out one instance of each DAO.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * lazy builds MessageDao_Impl on the first messageDao() call; its default synchronized mode
   * gives concurrent first callers the same instance.
   */
  private val _messageDao: Lazy<MessageDao> = lazy { MessageDao_Impl(this) }

  private val _contactDao: Lazy<ContactDao> = lazy { ContactDao_Impl(this) }

  private val _conversationDao: Lazy<ConversationDao> = lazy { ConversationDao_Impl(this) }

  private val _groupDao: Lazy<GroupDao> = lazy { GroupDao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 1 must match version = 1 on AppDatabase. Because createAllTables uses IF NOT EXISTS, a
    // column change made without raising the version and adding a Migration leaves existing
    // installs with their old tables.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "ralvavex-schema-1", "ralvavex-schema-1") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Boolean flags are stored as INTEGER NOT NULL, and only the attachment text columns and
        // groupId may hold NULL. messageId is the primary key, so a second row with the same id
        // conflicts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`messageId` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `fromUser` TEXT NOT NULL, `toUser` TEXT NOT NULL, `encryptedPayload` TEXT NOT NULL, `plaintextPreview` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `isSent` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, `isDelivered` INTEGER NOT NULL, `isServerAck` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, `attachmentId` TEXT, `attachmentName` TEXT, `attachmentMime` TEXT, `attachmentSize` INTEGER NOT NULL, `isUploading` INTEGER NOT NULL, `groupId` TEXT, PRIMARY KEY(`messageId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`username` TEXT NOT NULL, `publicKey` TEXT NOT NULL, `isOnline` INTEGER NOT NULL, `isPending` INTEGER NOT NULL, `isRequest` INTEGER NOT NULL, PRIMARY KEY(`username`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`contactUsername` TEXT NOT NULL, `lastMessagePreview` TEXT NOT NULL, `lastMessageTimestamp` TEXT NOT NULL, `unreadCount` INTEGER NOT NULL, `groupName` TEXT NOT NULL, PRIMARY KEY(`contactUsername`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`groupId` TEXT NOT NULL, `name` TEXT NOT NULL, `membersJson` TEXT NOT NULL, `createdBy` TEXT NOT NULL, `createdAt` TEXT NOT NULL, PRIMARY KEY(`groupId`))")
      }

      // These drop the same four tables that createAllTables creates.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `conversations`")
        connection.execSQL("DROP TABLE IF EXISTS `groups`")
      }

      // No rows are seeded on creation, and no work is done before or after a migration.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // This registers the invalidation tracker on the connection. Without it, writes would not
        // trigger the DAO Flows to emit again.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Version 1 is the only schema, so there is nothing older to check against.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult =
          RoomOpenDelegate.ValidationResult(true, null)
    }
    return _openDelegate
  }

  /**
   * The listed names must match the created tables exactly; the two empty maps declare no shadow
   * tables and no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker =
      InvalidationTracker(this, mutableMapOf(), mutableMapOf(), "messages", "contacts", "conversations", "groups")

  public override fun clearAllTables() {
    // false says no foreign keys need handling, which holds because none of the CREATE TABLE
    // statements declares one.
    super.performClear(false, "messages", "contacts", "conversations", "groups")
  }

  /**
   * This maps each DAO interface to the type converter classes its implementation asks for.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = mapOf(
      MessageDao::class to MessageDao_Impl.getRequiredConverters(),
      ContactDao::class to ContactDao_Impl.getRequiredConverters(),
      ConversationDao::class to ConversationDao_Impl.getRequiredConverters(),
      GroupDao::class to GroupDao_Impl.getRequiredConverters())

  /**
   * With only schema version 1, there are no auto-migration specs and no auto-migrations.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = emptySet()

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = emptyList()

  /**
   * This returns the same MessageDao_Impl on every call.
   */
  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun contactDao(): ContactDao = _contactDao.value

  public override fun conversationDao(): ConversationDao = _conversationDao.value

  public override fun groupDao(): GroupDao = _groupDao.value
}
