/*
 * Initializes app-wide services at process start, exposes the instance and database through the
 * companion, and clears stored chat data and contact images when the recorded version code differs
 * from the installed one.
 */
package com.ralvavex.app

import android.app.Application
import com.ralvavex.app.crypto.CryptoManager
import com.ralvavex.app.database.AppDatabase
import com.ralvavex.app.notifications.NotificationHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import net.sqlcipher.database.SQLiteDatabase

class RalvavexApp : Application() {

    companion object {
        lateinit var instance: RalvavexApp
            private set
        lateinit var database: AppDatabase
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        CryptoManager.init(this)
        // SQLCipher's native libraries must be loaded before AppDatabase opens its database.
        SQLiteDatabase.loadLibs(this)
        database = AppDatabase.getInstance(this)
        NotificationHelper.createChannel(this)
        // Runs last because it uses the database assigned above.
        handleAppVersionUpgrade()
    }

    private fun handleAppVersionUpgrade() {
        val prefs = getSharedPreferences("app_meta", MODE_PRIVATE)
        // A value of 0 means no version was recorded yet, so a first run wipes nothing.
        val storedVersion = prefs.getInt("version_code", 0)
        val currentVersion = try {
            packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (_: Exception) { 0 }
        // For example, stored 5 and current 6 triggers the wipe, while stored 0 skips it.
        if (storedVersion != 0 && storedVersion != currentVersion) {
            // Wipe stored data when the app version changed since the last run
            runBlocking {
                database.messageDao().deleteAll()
                database.contactDao().deleteAll()
                database.conversationDao().deleteAll()
            }
            // listFiles returns null for a missing directory, so nothing is deleted then, and any
            // exception is swallowed.
            try { File(filesDir, "contact_pics").listFiles()?.forEach { it.delete() } } catch (_: Exception) {}
            try { File(filesDir, "contact_banners").listFiles()?.forEach { it.delete() } } catch (_: Exception) {}
        }
        // Record the current version for the next start
        if (currentVersion != 0) prefs.edit().putInt("version_code", currentVersion).apply()
    }
}
