package com.ralvavex.app.network

import com.ralvavex.app.utils.AvatarShape
import com.ralvavex.app.utils.PreferenceManager

/** Persist the server-provided chat-head shape as its local preference key. */
internal fun setChatHeadShape(shape: String?) {
    // A null shape is passed straight to AvatarShape.fromServer to map.
    PreferenceManager.setChatHeadShape(AvatarShape.fromServer(shape).prefKey())
}
