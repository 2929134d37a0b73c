/*
 * Hands every group operation straight to the group DAO: the list comes back as a Flow to collect,
 * while lookups, inserts and deletions are suspend calls for a coroutine.
 */
package com.ralvavex.app.repository

import com.ralvavex.app.database.AppDatabase
import com.ralvavex.app.model.Group
import kotlinx.coroutines.flow.Flow

class GroupRepository(private val db: AppDatabase) {

    fun getGroups(): Flow<List<Group>> = db.groupDao().getGroups()

    suspend fun getGroup(groupId: String): Group? = db.groupDao().getGroup(groupId)

    suspend fun upsertGroup(group: Group) {
        db.groupDao().insertGroup(group)
    }

    suspend fun deleteGroup(groupId: String) {
        db.groupDao().deleteGroup(groupId)
    }

    suspend fun deleteAll() {
        db.groupDao().deleteAll()
    }
}
