package com.ralvavex.app.ui.profile

import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.ralvavex.app.utils.toast
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Handles the UI updates after a username check - re-enables the check
 * button, then either shows the confirm dialog on success or shows an
 * error toast.
 */
suspend fun checkUsernameAndUpdateUi(
    btn: Button,
    fragment: ProfileFragment,
    newName: String,
    dialog: AlertDialog,
    oldName: String
) {
    // Give up after 6 seconds if the server does not respond.
    val result = withTimeoutOrNull(6000) {
        lookUpUsernameAvailability(newName)
    }
    // Reset before branching so the button works again after a timeout, a taken name or success.
    btn.isEnabled = true
    btn.text = "Check Availability"
    if (result == null) {
        // Timeout - server did not respond within 6 s.
        fragment.requireContext().toast("Server didn't respond - try again")
    } else if (result.second) {
        // Closed before the confirm dialog opens, so the two dialogs never show together.
        dialog.dismiss()
        fragment.showUsernameConfirmDialog(oldName, newName)
    } else {
        fragment.requireContext().toast("\"$newName\" is already taken - try a different name")
    }
}
