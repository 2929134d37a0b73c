/*
 * Acts as a flow collector that turns each upload state into a toast on the chat activity.
 */
package com.ralvavex.app.ui.chat

import com.ralvavex.app.utils.toast
import kotlinx.coroutines.flow.FlowCollector

internal class UploadStateCollector(private val activity: ChatActivity) : FlowCollector<UploadState> {
    override suspend fun emit(value: UploadState) {
        when (value) {
            is UploadState.Uploading -> activity.toast("Uploading ${value.fileName}...")
            is UploadState.Success -> activity.toast("Sent: ${value.fileName}")
            is UploadState.Error -> activity.toast("Upload failed: ${value.message}")
            // Idle raises no toast; the other three states each show one.
            UploadState.Idle -> {}
        }
    }
}
