package com.ralvavex.app.network

import com.ralvavex.app.RalvavexApp
import kotlinx.coroutines.flow.first

/**
 * For every stored group, asks the server for the group's history if a local
 * conversation exists for it; otherwise the group is removed.
 */
internal suspend fun WebSocketService.syncStoredGroups() {
    // first() takes one snapshot of the groups, so deleteGroup calls below don't restart the loop.
    groupRepo.getGroups().first().forEach { g ->
        val convo = RalvavexApp.database.conversationDao().getConversation(g.groupId)
        if (convo != null) WebSocketManager.requestGroupHistory(g.groupId)
        else groupRepo.deleteGroup(g.groupId)
    }
}
