/*
 * Passes a camera photo's name, type, bytes and preview URI into the activity's image draft.
 */
package com.ralvavex.app.ui.chat

import android.net.Uri

internal fun applyCameraImageDraft(
    activity: ChatActivity,
    fileName: String,
    mimeType: String,
    bytes: ByteArray,
    previewUri: Uri
) {
    activity.setImageDraftBytes(fileName, mimeType, bytes, previewUri)
}
