package com.ralvavex.app.ui.chat

import com.ralvavex.app.RalvavexApp
import org.json.JSONArray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the group's members from the database and shows them, comma-joined, as the toolbar subtitle. */
internal suspend fun ChatActivity.loadGroupMemberSubtitle(groupId: String) {
    // No stored group means no subtitle update at all.
    val group = RalvavexApp.database.groupDao().getGroup(groupId) ?: return
    // Malformed member JSON yields an empty list, so the subtitle becomes empty; for example
    // ["a","b"] gives "a, b".
    val memberList = try {
        val arr = JSONArray(group.membersJson)
        (0 until arr.length()).map { arr.getString(it) }
    } catch (_: Exception) {
        emptyList<String>()
    }
    withContext(Dispatchers.Main) { applyMemberSubtitle(memberList.joinToString(", ")) }
}
