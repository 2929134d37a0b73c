/*
 * Wraps the database's contact table, and on rename its message and conversation tables too,
 * behind suspend calls and Flow streams. Contacts are looked up and deleted by username. Contact
 * adds go through insertOrUpdateContact, which checks the PreferenceManager deleted and blocked
 * lists first.
 */
package com.ralvavex.app.repository

import com.ralvavex.app.database.AppDatabase
import com.ralvavex.app.model.Contact
import com.ralvavex.app.utils.PreferenceManager
import kotlinx.coroutines.flow.Flow

class ContactRepository(private val db: AppDatabase) {
    /**
     * Each read of this property asks the DAO for a new Flow, rather than sharing one stored
     * stream.
     */
    val contacts: Flow<List<Contact>> get() = db.contactDao().getContacts()
    val friendRequests: Flow<List<Contact>> get() = db.contactDao().getFriendRequests()
    suspend fun insertOrUpdateContact(username: String) {
        // Names on the deleted or blocked lists are dropped here. A row that already exists is
        // left unchanged, so this call never alters stored fields.
        if (PreferenceManager.getDeletedContacts().contains(username)) return
        if (PreferenceManager.getBlockedUsers().contains(username)) return
        if (db.contactDao().getContact(username) == null) {
            db.contactDao().insertContact(Contact(username = username))
        }
    }
    suspend fun setOnlineStatus(username: String, online: Boolean) {
        db.contactDao().updateOnlineStatus(username, online)
    }
    suspend fun addFriendRequest(username: String) {
        db.contactDao().insertContact(Contact(username = username, isRequest = true))
    }
    suspend fun confirmFriend(username: String) {
        // A missing row is created here, so confirming works without a prior request; the request
        // and pending flags are cleared too.
        val c = db.contactDao().getContact(username) ?: Contact(username = username)
        db.contactDao().insertContact(c.copy(isRequest = false, isPending = false))
    }
    suspend fun deleteContact(username: String) {
        db.contactDao().deleteContact(username)
    }
    suspend fun renameContact(oldName: String, newName: String) {
        // An unknown old name returns early, before any message or conversation is touched.
        val existing = db.contactDao().getContact(oldName) ?: return
        // The row is deleted and then inserted again under the new name, and every other field is
        // copied over.
        db.contactDao().deleteContact(oldName)
        db.contactDao().insertContact(existing.copy(username = newName))
        // Move this contact's messages and conversation to the new name
        db.messageDao().renameConversation(oldName, newName)
        db.conversationDao().renameContact(oldName, newName)
    }

    // Return all confirmed contacts
    suspend fun getAllConfirmedContacts(): List<Contact> = db.contactDao().getAllConfirmedContacts()

    suspend fun deleteAll() {
        db.contactDao().deleteAll()
    }
}
