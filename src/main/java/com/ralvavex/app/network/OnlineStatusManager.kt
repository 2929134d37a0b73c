package com.ralvavex.app.network

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Tracks which users are currently online + their last-seen timestamp,
 * plus their PRESENCE mode (online / afk / dnd / busy / brb / invisible).
 * Backed by a StateFlow so UI can observe changes.
 */
object OnlineStatusManager {

    val PRESENCE_MODES = listOf("online", "afk", "dnd", "busy", "brb", "invisible")

    private val onlineMap:   MutableMap<String, Boolean> = mutableMapOf()
    private val lastSeenMap: MutableMap<String, String>  = mutableMapOf()
    private val presenceMap: MutableMap<String, String>  = mutableMapOf()

    /**
     * The value is the time of the last change. Observers re-read the lookups below. StateFlow
     * skips equal values, so each change moves it on by at least 1 even within one millisecond.
     */
    private val _statusFlow = MutableStateFlow(0L)
    val statusFlow: StateFlow<Long> = _statusFlow.asStateFlow()

    fun setStatus(
        username: String,
        online: Boolean,
        lastSeenIso: String? = null,
        presence: String? = null,
        presenceProvided: Boolean = false
    ) {
        onlineMap[username] = online
        // An earlier last-seen is kept when none is given.
        if (!online) {
            // Offline drops presence.
            presenceMap.remove(username)
            if (lastSeenIso != null) lastSeenMap[username] = lastSeenIso
        } else if (presenceProvided) {
            val norm = normalizePresenceMode(presence)
            if (norm != null) presenceMap[username] = norm
            else presenceMap.remove(username)
        }
        _statusFlow.update { maxOf(System.currentTimeMillis(), it + 1) }
    }

    fun isOnline(username: String): Boolean = onlineMap[username] == true

    fun getPresence(username: String): String? {
        if (!isOnline(username)) return null
        return presenceMap[username]
    }

    /** Mode to display when rendering [username] — null when they're
     *  offline, "online" when no mode was set. */
    fun effectivePresence(username: String): String? {
        if (!isOnline(username)) return null
        return presenceMap[username] ?: "online"
    }

    /**
     * Example: " Away " becomes "afk", "Do Not Disturb" becomes "dnd", and an unlisted mode gives
     * null.
     */
    fun normalizePresenceMode(v: String?): String? {
        if (v.isNullOrBlank()) return null
        var s = v.trim().lowercase()
        if (s == "away") s = "afk"
        if (s == "do_not_disturb" || s == "do not disturb") s = "dnd"
        return if (PRESENCE_MODES.contains(s)) s else null
    }

    /**
     * Null or unknown modes are labelled Online.
     */
    fun modeLabel(mode: String?): String = when (normalizePresenceMode(mode) ?: "online") {
        "online"    -> "Online"
        "afk"       -> "AFK"
        "dnd"       -> "Do not disturb"
        "busy"      -> "Busy"
        "brb"       -> "BRB"
        "invisible" -> "Invisible"
        else        -> "Online"
    }

    fun colorForMode(mode: String?): Int = when (normalizePresenceMode(mode) ?: "online") {
        "online"    -> 0xFF4CAF50.toInt()
        "invisible" -> 0xFF555555.toInt()
        "dnd"       -> 0xFFCF6679.toInt()
        "busy"      -> 0xFFCF6679.toInt()
        "afk"       -> 0xFFE0A84A.toInt()
        "brb"       -> 0xFFE0A84A.toInt()
        else        -> 0xFF4CAF50.toInt()
    }

    /** Color for the avatar dot / presence indicator. */
    fun statusColor(username: String): Int {
        val mode = effectivePresence(username)
        // Offline users get grey, which differs from the "invisible" shade.
        return if (mode != null) colorForMode(mode) else 0xFF757575.toInt()
    }

    /** Label for the chat header subtitle. */
    fun statusLabel(username: String): String {
        // Online users show their mode. Offline users show last-seen text, or "" when nothing is
        // known.
        if (isOnline(username)) return modeLabel(presenceMap[username] ?: "online")
        val iso = lastSeenMap[username] ?: return ""
        return try {
            val then = Instant.parse(iso)
            val now  = Instant.now()
            val mins = ChronoUnit.MINUTES.between(then, now)
            // Example: 90 minutes gives "1h ago". From 1440 minutes on, the weekday and time are
            // shown in the device zone.
            when {
                mins < 1    -> "Last seen just now"
                mins < 60   -> "Last seen ${mins}m ago"
                mins < 1440 -> "Last seen ${mins / 60}h ago"
                else -> {
                    val fmt = DateTimeFormatter.ofPattern("EEE HH:mm")
                    "Last seen ${fmt.format(ZonedDateTime.ofInstant(then, ZoneId.systemDefault()))}"
                }
            }
        } catch (e: Exception) { "" }
    }

    fun clear() {
        onlineMap.clear(); lastSeenMap.clear(); presenceMap.clear()
        _statusFlow.update { maxOf(System.currentTimeMillis(), it + 1) }
    }
}
