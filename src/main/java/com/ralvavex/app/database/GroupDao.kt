/*
 * Declares the Room queries for the groups table. They cover a REPLACE insert, a live list ordered
 * oldest first by createdAt, a lookup by groupId and deletes.
 */
package com.ralvavex.app.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.ralvavex.app.model.Group

import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroup(group: Group)

    @Query("SELECT * FROM groups ORDER BY createdAt ASC")
    fun getGroups(): Flow<List<Group>>

    /**
     * Returns null when no group has that id.
     */
    @Query("SELECT * FROM groups WHERE groupId = :groupId LIMIT 1")
    suspend fun getGroup(groupId: String): Group?

    @Query("DELETE FROM groups WHERE groupId = :groupId")
    suspend fun deleteGroup(groupId: String)

    @Query("DELETE FROM groups")
    suspend fun deleteAll()
}
