package com.ralvavex.app.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import com.ralvavex.app.model.Contact
import com.ralvavex.app.model.Conversation
import com.ralvavex.app.model.Group
import com.ralvavex.app.model.Message

/**
 * The app's local database (file ralvavex.db). Room finds its implementation, AppDatabase_Impl,
 * by name; the DAO implementations beside it are written for Room's 2.7 runtime.
 */
@Database(entities = [Message::class, Contact::class, Conversation::class, Group::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun contactDao(): ContactDao
    abstract fun conversationDao(): ConversationDao
    abstract fun groupDao(): GroupDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /** The one database of the process, opened on first use. */
        fun getInstance(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "ralvavex.db")
                .build().also { instance = it }
        }
    }
}
