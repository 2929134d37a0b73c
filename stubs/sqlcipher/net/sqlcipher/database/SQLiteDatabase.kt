/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (android-database-sqlcipher).
 * SQLCipher ships only Android native libraries, which cannot load on the JVM host the app is
 * built and tested on. This replacement holds just the member the app calls; the database itself
 * is the framework's SQLite through Room, unencrypted.
 */
package net.sqlcipher.database

import android.content.Context

object SQLiteDatabase {
    /** SQLCipher loads its native libraries here; the framework SQLite needs nothing loaded. */
    @JvmStatic
    fun loadLibs(context: Context) {
    }
}
