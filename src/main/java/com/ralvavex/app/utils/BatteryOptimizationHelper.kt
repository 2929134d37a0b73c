/*
 * Checks whether the app is exempt from battery optimisations and, if not, opens system settings
 * to ask for the exemption. requestExemption first calls isIgnoring, then tries the per-app
 * request screen for this package, and falls back to the general optimisation settings list if
 * that launch throws.
 */
package com.ralvavex.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

object BatteryOptimizationHelper {

    fun isIgnoring(context: Context): Boolean {
        // A missing PowerManager or a thrown exception counts as "not ignoring", so
        // requestExemption still tries to open settings.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return try {
            pm.isIgnoringBatteryOptimizations(context.packageName)
        } catch (_: Exception) {
            false
        }
    }

    fun requestExemption(context: Context) {
        if (isIgnoring(context)) return
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${context.packageName}")
            }
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (_: Exception) {
            // The fallback screen has no package data; if it also fails, the error is swallowed
            // and nothing is shown.
            try {
                val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                    if (context !is Activity) {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }
                context.startActivity(intent)
            } catch (_: Exception) { }
        }
    }
}
