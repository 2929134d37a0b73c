/*
 * Saves a new membership JSON onto a stored group, then broadcasts that group's id within this
 * app.
 */
package com.ralvavex.app.network

import android.content.Intent

internal suspend fun updateGroupMembers(svc: WebSocketService, groupId: String?, membersJson: String) {
    // An unknown group id returns without saving or broadcasting, and a null one throws.
    val group = svc.groupRepo.getGroup(groupId!!) ?: return
    svc.groupRepo.upsertGroup(group.copy(membersJson = membersJson))
    svc.sendBroadcast(Intent("com.ralvavex.GROUP_UPDATED").putExtra("groupId", groupId).setPackage(svc.packageName))
}
