/*
 * Reads and writes the contacts table, where the isPending and isRequest flags split rows into
 * confirmed contacts, pending ones and incoming requests. getContacts and getFriendRequests return
 * Flows that emit again whenever the table changes; the other methods run once when called.
 */
package com.ralvavex.app.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.ralvavex.app.model.Contact

import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    /**
     * A conflicting insert replaces the stored row, flags included.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContact(contact: Contact)

    /**
     * Confirmed contacts (neither pending nor a request), by username.
     */
    @Query("SELECT * FROM contacts WHERE isRequest = 0 AND isPending = 0 ORDER BY username ASC")
    fun getContacts(): Flow<List<Contact>>

    /**
     * Incoming friend requests.
     */
    @Query("SELECT * FROM contacts WHERE isRequest = 1")
    fun getFriendRequests(): Flow<List<Contact>>

    /**
     * username is the primary key, so at most one row matches, and the result is null when none
     * does.
     */
    @Query("SELECT * FROM contacts WHERE username = :username LIMIT 1")
    suspend fun getContact(username: String): Contact?

    @Query("SELECT * FROM contacts WHERE isRequest = 0 AND isPending = 0")
    suspend fun getAllConfirmedContacts(): List<Contact>

    /**
     * An update for a username with no row changes nothing and raises no error.
     */
    @Query("UPDATE contacts SET isOnline = :online WHERE username = :username")
    suspend fun updateOnlineStatus(username: String, online: Boolean)

    @Query("UPDATE contacts SET publicKey = :publicKey WHERE username = :username")
    suspend fun updatePublicKey(username: String, publicKey: String)

    /**
     * Deleting an absent username does nothing.
     */
    @Query("DELETE FROM contacts WHERE username = :username")
    suspend fun deleteContact(username: String)

    /**
     * This removes every row, including pending contacts and incoming requests.
     */
    @Query("DELETE FROM contacts")
    suspend fun deleteAll()
}
