/*
 * Shows a confirmation dialog before a voice or video call, titled with the display name that
 * PreferenceManager gives for the caller id. onConfirm runs only from the positive button, while
 * Cancel closes the dialog without a callback.
 */
package com.ralvavex.app.utils

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object CallConfirm {
    fun voice(context: Context, who: String, onConfirm: () -> Unit) {
        val name = PreferenceManager.displayNameFor(who)
        MaterialAlertDialogBuilder(context)
            .setTitle("Call $name?")
            .setMessage("Place a voice call?")
            .setPositiveButton("Call") { _, _ -> onConfirm() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Same flow as voice; only the wording and the positive button label differ.
     */
    fun video(context: Context, who: String, onConfirm: () -> Unit) {
        val name = PreferenceManager.displayNameFor(who)
        MaterialAlertDialogBuilder(context)
            .setTitle("Video call $name?")
            .setMessage("Place a video call? Video uses a low-bandwidth mode for stability.")
            .setPositiveButton("Video") { _, _ -> onConfirm() }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
