/*
 * Sets a clip as the primary system clipboard clip, then confirms with a toast;
 * copyAttachmentToClipboard calls it on the main thread.
 */
package com.ralvavex.app.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.ralvavex.app.utils.toast

internal fun setClipboardClip(activity: ChatActivity, clip: ClipData) {
    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(clip)
    activity.toast("Copied to clipboard")
}
