package com.ralvavex.app.ui.chat

import com.ralvavex.app.utils.toast

/**
 * Shown when the download gives null or empty bytes.
 */
internal fun targetFileCopyFailedToast(activity: ChatActivity) {
    activity.toast("Copy failed - download error")
}
