/*
 * Sets the action bar subtitle; blank text clears it by setting null.
 */
package com.ralvavex.app.ui.chat

internal fun setGroupMemberSubtitle(activity: ChatActivity, text: String) {
    activity.supportActionBar?.subtitle = text.ifBlank { null }
}
