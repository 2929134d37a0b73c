package com.ralvavex.app.model

/**
 * Represents a contact.
 */
data class Contact(
    val username: String,
    val publicKey: String = "",
    val isOnline: Boolean = false,
    val isPending: Boolean = false,
    val isRequest: Boolean = false
)
