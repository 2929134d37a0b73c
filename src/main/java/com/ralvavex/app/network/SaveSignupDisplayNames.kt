package com.ralvavex.app.network

import com.ralvavex.app.utils.PreferenceManager

/** Store the server's display name and, if none is saved yet, the signup name. */
internal fun saveSignupDisplayNames(serverDisplay: String, signupName: String) {
    // A blank server name leaves the stored display name as it is.
    if (serverDisplay.isNotBlank()) PreferenceManager.setMyDisplayName(serverDisplay)
    // The signup name is written once and is never overwritten later.
    if (signupName.isNotBlank() && PreferenceManager.getSignupUsername().isBlank()) PreferenceManager.setSignupUsername(signupName)
}
