package com.ralvavex.app.utils

/**
 * The clip shape of an avatar and a chat head. Stored locally under its pref key (chat_head_shape,
 * avatar_shape_<user>) and sent to the server under its server name; an unknown or missing name
 * reads as CIRCLE.
 */
enum class AvatarShape(private val key: String, private val serverName: String) {
    CIRCLE("circle", "circle"),
    ROUNDED("rounded", "rounded"),
    SQUARE("square", "square");

    fun prefKey(): String = key

    fun toServer(): String = serverName

    companion object {
        fun fromPref(key: String?): AvatarShape =
            values().firstOrNull { it.key.equals(key?.trim(), ignoreCase = true) } ?: CIRCLE

        fun fromServer(name: String?): AvatarShape =
            values().firstOrNull { it.serverName.equals(name?.trim(), ignoreCase = true) } ?: CIRCLE
    }
}
