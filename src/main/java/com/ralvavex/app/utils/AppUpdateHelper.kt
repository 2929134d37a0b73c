/*
 * Compares the version code reported by the server with the installed one and, when the server's
 * is higher, shows a dialog that opens the APK download URL. checkAndPrompt fetches the version
 * info on the IO dispatcher, reads the local code with localVersionCode, checks the dismissed code
 * kept in shared preferences, then switches to Main to show the dialog. Two preference values are
 * shared between these methods: the last seen APK mtime, recorded whenever the server's info is
 * handled, and the dismissed version code, set by "Later". downloadUrl and openDownload turn
 * relative paths into full URLs using the public HTTP base.
 */
package com.ralvavex.app.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.R
import com.ralvavex.app.repository.FileRepository
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manual-download APK update prompt. Fetches the app version from the server;
 * if its version_code > installed version_code, shows a themed dialog with
 * "Update" (open download URL) and "Later" (dismiss + remember).
 */
object AppUpdateHelper {

    private const val TAG = "AppUpdateHelper"
    /**
     * Written only when the server mtime is positive: when already up to date, when already
     * dismissed, after "Update" opens the link, and on "Later".
     */
    private const val PREF_LAST_SEEN_MTIME = "apk_last_seen_mtime"
    /**
     * Holds the code of the most recent "Later" tap; unless forceShow is set, any server code at
     * or below it is not prompted again.
     */
    private const val PREF_DISMISSED_CODE = "apk_dismissed_version_code"

    data class VersionInfo(
        val versionCode: Int,
        val versionName: String,
        val apkUrl: String,
        val apkMtime: Long
    )

    private fun prefs() = RalvavexApp.instance
        .getSharedPreferences("ralvavex_prefs", Context.MODE_PRIVATE)

    /**
     * Any exception from preferences access yields 0, the same as a never-stored value.
     */
    fun getLastSeenApkMtime(): Long =
        runCatching { prefs().getLong(PREF_LAST_SEEN_MTIME, 0L) }.getOrDefault(0L)

    fun setLastSeenApkMtime(v: Long) {
        runCatching { prefs().edit().putLong(PREF_LAST_SEEN_MTIME, v).apply() }
    }

    private fun dismissedCode(): Int =
        runCatching { prefs().getInt(PREF_DISMISSED_CODE, 0) }.getOrDefault(0)

    private fun setDismissedCode(code: Int) {
        runCatching { prefs().edit().putInt(PREF_DISMISSED_CODE, code).apply() }
    }

    /**
     * Returns 0 when the package lookup fails, so any positive server code then counts as newer.
     * On API 28 and above, longVersionCode is narrowed to Int.
     */
    fun localVersionCode(activity: Activity): Int {
        return try {
            val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
            if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode.toInt()
            else @Suppress("DEPRECATION") pi.versionCode
        } catch (_: Exception) {
            0
        }
    }

    /** Absolute download URL for the APK, resolved against public HTTP base. */
    fun downloadUrl(info: VersionInfo): String {
        val apk = info.apkUrl
        if (apk.startsWith("http://") || apk.startsWith("https://")) return apk
        val base = FileRepository.publicHttpBase()
        val path = if (apk.startsWith("/")) apk else "/$apk"
        return base + path
    }

    /**
     * Check for updates and show dialog when applicable. [forceShow]=true ignores dismissed
     * version_code and reports when already up to date.
     */
    suspend fun checkAndPrompt(activity: Activity, forceShow: Boolean = false) {
        // A null fetch result ends the check silently, even with forceShow, so no "latest version"
        // toast appears.
        val info = withContext(Dispatchers.IO) { FileRepository.fetchAppVersion() } ?: return

        val local = localVersionCode(activity)
        val needUpdate = info.versionCode > local

        if (!needUpdate) {
            if (info.apkMtime > 0) setLastSeenApkMtime(info.apkMtime)
            if (forceShow) {
                withContext(Dispatchers.Main) {
                    if (activity.isFinishing) return@withContext
                    Toast.makeText(activity, "You're on the latest version", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }

        // The versionCode > 0 guard keeps a zero server code from matching the default dismissed
        // value 0. Example: dismissed 12 and server 12 means skip, while server 13 prompts.
        if (!forceShow && info.versionCode > 0 && info.versionCode <= dismissedCode()) {
            if (info.apkMtime > 0) setLastSeenApkMtime(info.apkMtime)
            return
        }

        val url = downloadUrl(info)
        val verLine = if (info.versionName.isNotBlank()) " (v${info.versionName})" else ""
        val message =
            "A newer ${BrandingHelper.appLabel()} APK is available$verLine.\n\n" +
                "Download and install when you are ready. Your settings will not be wiped."

        // Dialogs and toasts must be shown on the main thread; the isFinishing check avoids
        // attaching a dialog to an activity that is closing.
        withContext(Dispatchers.Main) {
            if (activity.isFinishing) return@withContext
            showThemedDialog(activity, info, url, message)
        }
    }

    private fun showThemedDialog(activity: Activity, info: VersionInfo, url: String, message: String) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LayoutInflater.from(activity).inflate(R.layout.dialog_app_update, null, false)
        dialog.setContentView(root)
        dialog.setCancelable(true)
        // The transparent window background lets the inflated layout supply its own shape. The
        // width is 88% of the screen, e.g. 1080 px gives 950 px.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            (activity.resources.displayMetrics.widthPixels * 0.88f).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val tvTitle = root.findViewById<TextView>(R.id.tvUpdateTitle)
        val tvMsg = root.findViewById<TextView>(R.id.tvUpdateMessage)
        val btnUpdate = root.findViewById<MaterialButton>(R.id.btnUpdateDownload)
        val btnLater = root.findViewById<MaterialButton>(R.id.btnUpdateLater)

        tvTitle.text = "Update available"
        tvMsg.text = message

        // "Update" does not store the dismissed code, so later checks prompt again until the newer
        // build is installed. The mtime is saved only if starting the activity did not throw, but
        // the dialog is dismissed in both cases.
        btnUpdate.setOnClickListener {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                if (info.apkMtime > 0) setLastSeenApkMtime(info.apkMtime)
            } catch (e: Exception) {
                Log.e(TAG, "open download failed: ${e.message}")
            }
            dialog.dismiss()
        }
        // Stores this code so that automatic checks stay quiet until the server reports a higher
        // one.
        btnLater.setOnClickListener {
            if (info.versionCode > 0) setDismissedCode(info.versionCode)
            if (info.apkMtime > 0) setLastSeenApkMtime(info.apkMtime)
            dialog.dismiss()
        }

        dialog.show()
    }

    /** Open the APK download URL. */
    fun openDownload(context: Context, urlHint: String? = null) {
        // A hint containing "/download" is used only when it starts with "/", e.g.
        // "/download/x.apk" gives base + "/download/x.apk". A hint like "download/x.apk", a blank
        // hint or any other hint falls back to the fixed default path.
        val url = when {
            !urlHint.isNullOrBlank() && (urlHint.startsWith("http://") || urlHint.startsWith("https://")) -> urlHint
            !urlHint.isNullOrBlank() && urlHint.contains("/download") -> {
                val base = FileRepository.publicHttpBase()
                if (urlHint.startsWith("/")) base + urlHint else "$base/download/silvershire-inn.apk"
            }
            else -> FileRepository.publicHttpBase() + "/download/silvershire-inn.apk"
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "openDownload: ${e.message}")
        }
    }
}
