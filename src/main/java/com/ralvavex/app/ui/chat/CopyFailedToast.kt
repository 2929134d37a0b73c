package com.ralvavex.app.ui.chat

import com.ralvavex.app.utils.toast

/**
 * Shown when the download gives null or empty bytes.
 * Used for any exception during copying, not only download errors.
 */
internal fun copyFailedToast(activity: ChatActivity) {
    activity.toast("Copy failed - download error")
}
