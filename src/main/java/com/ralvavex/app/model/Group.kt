package com.ralvavex.app.model

/**
 * Represents a group.
 */
data class Group(
    val groupId: String,
    val name: String,           // Group name
    val membersJson: String,
    val createdBy: String,
    val createdAt: String = ""
)
