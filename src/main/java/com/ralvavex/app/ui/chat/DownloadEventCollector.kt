/*
 * Turns each download result, a file name paired with a success flag, into a toast on the chat
 * screen.
 */
package com.ralvavex.app.ui.chat

import com.ralvavex.app.utils.toast
import kotlinx.coroutines.flow.FlowCollector

class DownloadEventCollector(
    private val activity: ChatActivity
) : FlowCollector<Pair<String, Boolean>> {

    override suspend fun emit(value: Pair<String, Boolean>) {
        val fileName = value.first
        val success = value.second
        // The file name is only shown when the download succeeded.
        if (success) {
            activity.toast("Saved to Downloads: $fileName")
        } else {
            activity.toast("Download failed")
        }
    }
}
