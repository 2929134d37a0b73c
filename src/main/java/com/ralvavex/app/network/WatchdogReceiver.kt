package com.ralvavex.app.network

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.ralvavex.app.utils.PreferenceManager

/**
 * Restarts WebSocketService when an alarm fires: every 15 minutes while the service runs, and
 * once shortly after the app is swiped away. Does nothing without a signed-in account.
 */
class WatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (!PreferenceManager.isSetupComplete() || PreferenceManager.getUsername().isBlank()) return
        try {
            context.startForegroundService(Intent(context, WebSocketService::class.java))
        } catch (_: Exception) {}
    }

    companion object {
        private const val INTERVAL_MS = 15 * 60 * 1000L
        private const val SOON_MS = 5_000L

        private fun pending(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context, 0, Intent(context, WatchdogReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        /** Repeats every 15 minutes, replacing any earlier schedule. */
        fun schedule(context: Context) {
            val am = context.getSystemService(AlarmManager::class.java) ?: return
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL_MS, INTERVAL_MS, pending(context))
        }

        /** Fires once in about 5 seconds (the 15-minute repeat starts again with the service). */
        fun scheduleSoon(context: Context) {
            val am = context.getSystemService(AlarmManager::class.java) ?: return
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + SOON_MS, pending(context))
        }

        fun cancel(context: Context) {
            context.getSystemService(AlarmManager::class.java)?.cancel(pending(context))
        }
    }
}
