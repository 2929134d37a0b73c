/*
 * Stores the app's settings, account data and lock state in one private SharedPreferences file.
 * Blocked users, deleted contacts and per-chat nicknames go to separate files. Callers use typed
 * getters and setters, each with a fixed key and default, and every write goes through apply().
 * toSettingsJson builds a snapshot of the syncable settings, and applySettingsJson writes one back
 * while isApplyingRemoteSettings is raised; listeners registered here are told of changes to the
 * main file. Name edits broadcast ACTION_NAMES_CHANGED inside the app's own package, and the clear
 * methods remove either chosen key groups or the whole main file.
 */
package com.ralvavex.app.utils

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.network.OnlineStatusManager
import org.json.JSONObject

/**
 * Every accessor resolves RalvavexApp.instance on each call, so it must be set before first use.
 * Writes use apply(): the next read sees the new value at once, and the disk write happens later
 * in the background.
 */
object PreferenceManager {

    /**
     * Action sent by notifyNamesChanged. Receivers read the affected username from the "username"
     * extra, which is empty when the default argument was used.
     */
    const val ACTION_NAMES_CHANGED = "com.ralvavex.NAMES_CHANGED"

    /** Preference keys that take part in settings sync. */
    val SYNCABLE_KEYS = setOf(
        "accent_color", "font_family", "font_size", "use_24h_clock", "compact_bubbles",
        "ui_opacity", "nav_bar_top", "tab_order", "jump_to_bottom_on_send", "discoverable",
        "read_receipts", "typing_indicators", "presence_mode", "notif_sounds", "notif_preview",
        "notifications_enabled",
        "my_bubble_color", "their_bubble_color",
        "chat_head_alpha",
        "banner_enabled", "banner_visible_to_contacts",
        "chat_head_dismiss_on_tap", "chat_head_snap", "chat_head_shape",
        "stack_switcher_opacity",
        "app_display_name", "splash_text", "auto_login", "my_display_name", "launcher_pack",
        "button_haptics", "tab_imagebg_chats", "tab_imagebg_contacts", "tab_imagebg_profile",
        "tab_videobg_chats", "tab_videobg_contacts", "tab_videobg_profile"
    )

    /** True while applySettingsJson is writing restored values. */
    @Volatile var isApplyingRemoteSettings = false

    /**
     * The main file. clearAll empties only this file; blocked_users, deleted_contacts and
     * chat_prefs_<user> are separate files.
     */
    private const val PREFS_NAME = "ralvavex_prefs"

    /**
     * Looked up again on every call. MODE_PRIVATE limits the file to this app.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns an empty string, never null, when no server has been stored; the elvis operator
     * covers the nullable platform type from getString.
     */
    fun getServerUrl(): String = prefs(RalvavexApp.instance).getString("server_url", "") ?: ""
    /**
     * Stores the value exactly as given; nothing here trims it or checks its format.
     */
    fun setServerUrl(v: String) = prefs(RalvavexApp.instance).edit().putString("server_url", v).apply()

    /**
     * Reads as empty when unset, like the other string getters here. clearAccountData keeps this
     * key along with server_url.
     */
    fun getServerPassword(): String = prefs(RalvavexApp.instance).getString("server_password", "") ?: ""
    fun setServerPassword(v: String) = prefs(RalvavexApp.instance).edit().putString("server_password", v).apply()
    /**
     * Empty until set. clearAccountData removes it together with setup_complete and registered.
     */
    fun getUsername(): String = prefs(RalvavexApp.instance).getString("username", "") ?: ""
    fun setUsername(v: String) = prefs(RalvavexApp.instance).edit().putString("username", v).apply()
    /**
     * Defaults to false, so a fresh install or a file wiped by clearAll reads as not set up.
     */
    fun isSetupComplete(): Boolean = prefs(RalvavexApp.instance).getBoolean("setup_complete", false)
    fun setSetupComplete(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("setup_complete", v).apply()

    // Password state
    fun isRegistered(): Boolean = prefs(RalvavexApp.instance).getBoolean("registered", false)
    /**
     * clearAccountData removes this flag with the rest of the account keys.
     * clearUserFacingSettings leaves it in place.
     */
    fun setRegistered(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("registered", v).apply()

    /**
     * Empty when unset. getRequirePasswordOnOpen treats a blank hash as meaning no password
     * exists.
     */
    fun getPasswordHash(): String = prefs(RalvavexApp.instance).getString("pwd_hash", "") ?: ""
    fun setPasswordHash(v: String) = prefs(RalvavexApp.instance).edit().putString("pwd_hash", v).apply()

    /**
     * Stored under its own key, next to the hash. clearAccountData removes both.
     */
    fun getPasswordSalt(): String = prefs(RalvavexApp.instance).getString("pwd_salt", "") ?: ""
    fun setPasswordSalt(v: String) = prefs(RalvavexApp.instance).edit().putString("pwd_salt", v).apply()

    /**
     * A missing key reads as 0. clearAccountData removes it together with lockout_until.
     */
    fun getFailedAttempts(): Int = prefs(RalvavexApp.instance).getInt("failed_attempts", 0)
    fun setFailedAttempts(v: Int) = prefs(RalvavexApp.instance).edit().putInt("failed_attempts", v).apply()

    /**
     * Defaults to 0L when nothing is stored. This method stores whatever Long it is given and does
     * not compare it with the clock.
     */
    fun getLockoutUntil(): Long = prefs(RalvavexApp.instance).getLong("lockout_until", 0L)
    fun setLockoutUntil(v: Long) = prefs(RalvavexApp.instance).edit().putLong("lockout_until", v).apply()

    // Require password when the app opens.
    // No password is set by default → on open, go straight into the app (never ask for one).
    // This also self-heals: if the flag was ever left on WITHOUT a password, turn it off so
    // the app can never get stuck at the password prompt.
    fun getRequirePasswordOnOpen(): Boolean {
        // The stored flag defaults to false, so a fresh install opens without a password prompt.
        val on = prefs(RalvavexApp.instance).getBoolean("req_pwd_open", false)
        // Example: req_pwd_open is true but pwd_hash is empty. The flag is written back as false
        // and false is returned, so later reads skip this branch.
        if (on && getPasswordHash().isBlank()) {
            prefs(RalvavexApp.instance).edit().putBoolean("req_pwd_open", false).apply()
            return false
        }
        return on
    }
    /**
     * Stores the flag without checking the hash. The consistency check runs only in the getter.
     */
    fun setRequirePasswordOnOpen(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("req_pwd_open", v).apply()
    /**
     * Starts at 0. Nothing in this object resets it except clearAll, so callers reset it through
     * this setter.
     */
    fun getBiometricFailures(): Int = prefs(RalvavexApp.instance).getInt("biometric_failures", 0)
    fun setBiometricFailures(v: Int) = prefs(RalvavexApp.instance).edit().putInt("biometric_failures", v).apply()

    /**
     * Default true. This key is in SYNCABLE_KEYS and is exported as readReceipts.
     */
    fun getReadReceipts(): Boolean = prefs(RalvavexApp.instance).getBoolean("read_receipts", true)
    fun setReadReceipts(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("read_receipts", v).apply()

    /**
     * Default true. It is synced and exported as typingIndicators.
     */
    fun getTypingIndicators(): Boolean = prefs(RalvavexApp.instance).getBoolean("typing_indicators", true)
    fun setTypingIndicators(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("typing_indicators", v).apply()

    /** Whether this account is discoverable. Default on. */
    fun getDiscoverable(): Boolean = prefs(RalvavexApp.instance).getBoolean("discoverable", true)
    /**
     * applySettingsJson restores this value with true as the fallback when the JSON value is not a
     * boolean.
     */
    fun setDiscoverable(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("discoverable", v).apply()

    /** Presence mode, normalized by OnlineStatusManager; "online" when unset or unknown. */
    fun getPresenceMode(): String {
        // When the key is missing, the method returns "online" without calling the normalizer.
        val prefs = prefs(RalvavexApp.instance)
        if (!prefs.contains("presence_mode")) return "online"
        // A stored value that the normalizer rejects (returns null for) also reads as "online".
        return OnlineStatusManager.normalizePresenceMode(prefs.getString("presence_mode", "online"))
            ?: "online"
    }
    fun setPresenceMode(v: String) {
        // A mode the normalizer rejects is saved as "online", so this setter only ever stores a
        // normalized mode.
        val mode = OnlineStatusManager.normalizePresenceMode(v) ?: "online"
        prefs(RalvavexApp.instance).edit().putString("presence_mode", mode).apply()
    }

    // Message text size: 0=Small, 1=Medium (default), 2=Large
    fun getFontSize(): Int = prefs(RalvavexApp.instance).getInt("font_size", 1)
    /**
     * The value is not range-checked here; something outside 0..2 is stored as given.
     */
    fun setFontSize(v: Int) = prefs(RalvavexApp.instance).edit().putInt("font_size", v).apply()

    // App UI text size: 0=Small, 1=Medium (default), 2=Large
    fun getUiFontSize(): Int = prefs(RalvavexApp.instance).getInt("ui_font_size", 1)
    /**
     * Stored like the message size, but it is neither in SYNCABLE_KEYS nor in the snapshot.
     * clearUserFacingSettings does remove it.
     */
    fun setUiFontSize(v: Int) = prefs(RalvavexApp.instance).edit().putInt("ui_font_size", v).apply()
    /**
     * Maps the stored index to sp. 0 gives 12f and 2 gives 17f; 1, or any out-of-range value such
     * as 5, falls to 14f.
     */
    fun uiFontSizeSp(): Float = when (getUiFontSize()) {
        0 -> 12f
        2 -> 17f
        else -> 14f
    }

    /** Support chat block hidden — defaults to false */
    fun getSupportBlockHidden(): Boolean = prefs(RalvavexApp.instance).getBoolean("support_block_hidden", false)
    /**
     * Local only: the key is not synced, not exported, and is removed only by clearAll.
     */
    fun setSupportBlockHidden(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("support_block_hidden", v).apply()

    /**
     * Default true. This key and notif_preview are synced, exported and removed by
     * clearUserFacingSettings.
     */
    fun getNotificationSounds(): Boolean = prefs(RalvavexApp.instance).getBoolean("notif_sounds", true)
    fun setNotificationSounds(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("notif_sounds", v).apply()

    /**
     * Default true. Exported as notificationPreview.
     */
    fun getNotificationPreview(): Boolean = prefs(RalvavexApp.instance).getBoolean("notif_preview", true)
    fun setNotificationPreview(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("notif_preview", v).apply()

    /** Master switch for notifications. */
    fun getNotificationsEnabled(): Boolean = prefs(RalvavexApp.instance).getBoolean("notifications_enabled", true)
    /**
     * Default true. Exported as notificationsEnabled and restored with true as the fallback.
     */
    fun setNotificationsEnabled(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("notifications_enabled", v).apply()

    /** Tighter chat bubbles / spacing. */
    fun getCompactBubbles(): Boolean = prefs(RalvavexApp.instance).getBoolean("compact_bubbles", false)
    /**
     * Default false. Exported as compactBubbles.
     */
    fun setCompactBubbles(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("compact_bubbles", v).apply()

    /** After sending a message, scroll the chat to the newest message. */
    fun getJumpToBottomOnSend(): Boolean = prefs(RalvavexApp.instance).getBoolean("jump_to_bottom_on_send", false)
    /**
     * Default false. Exported as jumpToBottomOnSend.
     */
    fun setJumpToBottomOnSend(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("jump_to_bottom_on_send", v).apply()

    /** Floating chat heads. Default off. */
    fun getChatHeads(): Boolean = prefs(RalvavexApp.instance).getBoolean("chat_heads", false)
    /**
     * Not in SYNCABLE_KEYS and not in the snapshot, but clearUserFacingSettings removes it.
     */
    fun setChatHeads(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("chat_heads", v).apply()

    /** Chat-head bubble transparency in percent. Default 100. */
    fun getChatHeadAlpha(): Int = prefs(RalvavexApp.instance).getInt("chat_head_alpha", 100)
    /**
     * The value is not clamped to 0..100 here. applySettingsJson restores it with 100 as the
     * fallback.
     */
    fun setChatHeadAlpha(v: Int) = prefs(RalvavexApp.instance).edit().putInt("chat_head_alpha", v).apply()

    /** Dismiss a chat head when tapped. */
    fun getChatHeadDismissOnTap(): Boolean = prefs(RalvavexApp.instance).getBoolean("chat_head_dismiss_on_tap", false)
    /**
     * Default false. Exported as chatHeadDismissOnTap.
     */
    fun setChatHeadDismissOnTap(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("chat_head_dismiss_on_tap", v).apply()

    /** Saved position of a contact's chat head. */
    fun saveChatHeadPos(user: String, x: Int, y: Int) =
        prefs(RalvavexApp.instance).edit().putInt("ch_x_$user", x).putInt("ch_y_$user", y).apply()
    /**
     * Positions are stored under ch_x_<user> and ch_y_<user>. With nothing saved, the result is x
     * = 0 plus the caller's defaultY; for example, loadChatHeadPos("user1", 300) returns (0, 300).
     */
    fun loadChatHeadPos(user: String, defaultY: Int): Pair<Int, Int> {
        val p = prefs(RalvavexApp.instance)
        return Pair(p.getInt("ch_x_$user", 0), p.getInt("ch_y_$user", defaultY))
    }

    /**
     * Empty when unset. Both clearUserFacingSettings and clearAccountData remove this key.
     */
    fun getProfilePicturePath(): String =
        prefs(RalvavexApp.instance).getString("profile_pic_path", "") ?: ""
    fun setProfilePicturePath(v: String) =
        prefs(RalvavexApp.instance).edit().putString("profile_pic_path", v).apply()

    /** Local file path of your profile banner. */
    fun getBannerPicPath(): String =
        prefs(RalvavexApp.instance).getString("banner_pic_path", "") ?: ""
    /**
     * Empty when unset. clearAccountData removes it, but clearUserFacingSettings does not.
     */
    fun setBannerPicPath(v: String) =
        prefs(RalvavexApp.instance).edit().putString("banner_pic_path", v).apply()

    /** Show the profile banner. Default on. */
    fun getBannerEnabled(): Boolean = prefs(RalvavexApp.instance).getBoolean("banner_enabled", true)
    /**
     * Synced, and exported under the same meaning as bannerEnabled.
     */
    fun setBannerEnabled(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("banner_enabled", v).apply()

    /** Show your banner to your contacts. Default on. */
    fun getBannerVisibleToContacts(): Boolean = prefs(RalvavexApp.instance).getBoolean("banner_visible_to_contacts", true)
    /**
     * The snapshot stores the inverse as bannerHiddenFromContacts, and applySettingsJson negates
     * it back when restoring.
     */
    fun setBannerVisibleToContacts(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("banner_visible_to_contacts", v).apply()

    /**
     * Reads key "list" from the separate blocked_users file and returns an empty set when nothing
     * is stored. The set that getStringSet hands out should not be modified.
     */
    fun getBlockedUsers(): Set<String> {
        val prefs = RalvavexApp.instance.getSharedPreferences("blocked_users", Context.MODE_PRIVATE)
        return prefs.getStringSet("list", emptySet()) ?: emptySet()
    }

    /**
     * Works on a copy because the stored set must not be changed in place. Writing a new set
     * instance is what lets the change be saved. Removing a name that is not in the set rewrites
     * the same contents.
     */
    fun unblockUser(username: String) {
        val prefs = RalvavexApp.instance.getSharedPreferences("blocked_users", Context.MODE_PRIVATE)
        // The !! cannot fail because the default passed to getStringSet is non-null.
        val set = prefs.getStringSet("list", mutableSetOf())!!.toMutableSet()
        set.remove(username)
        prefs.edit().putStringSet("list", set).apply()
    }

    /**
     * Same storage layout as blocked users, but in the deleted_contacts file.
     */
    fun getDeletedContacts(): Set<String> {
        val prefs = RalvavexApp.instance.getSharedPreferences("deleted_contacts", Context.MODE_PRIVATE)
        return prefs.getStringSet("list", emptySet()) ?: emptySet()
    }

    /**
     * Adding a name that is already present leaves the contents unchanged, because a set holds no
     * duplicates.
     */
    fun addDeletedContact(username: String) {
        val prefs = RalvavexApp.instance.getSharedPreferences("deleted_contacts", Context.MODE_PRIVATE)
        val set = prefs.getStringSet("list", mutableSetOf())!!.toMutableSet()
        set.add(username)
        prefs.edit().putStringSet("list", set).apply()
    }

    /**
     * Copies the set, removes the name and saves the copy. An unknown name leaves the contents
     * unchanged.
     */
    fun removeDeletedContact(username: String) {
        val prefs = RalvavexApp.instance.getSharedPreferences("deleted_contacts", Context.MODE_PRIVATE)
        val set = prefs.getStringSet("list", mutableSetOf())!!.toMutableSet()
        set.remove(username)
        prefs.edit().putStringSet("list", set).apply()
    }

    // ─── Per-section collapse state (every section starts collapsed; user can expand) ─
    fun isSectionCollapsed(section: String): Boolean =
        prefs(RalvavexApp.instance).getBoolean("sec_collapsed_$section", true)

    /**
     * Keys take the form sec_collapsed_<section>. isSyncableKey accepts every key with that
     * prefix, while the snapshot carries only nine named sections under sec_<name>.
     */
    fun setSectionCollapsed(section: String, collapsed: Boolean) =
        prefs(RalvavexApp.instance).edit().putBoolean("sec_collapsed_$section", collapsed).apply()

    // ─── PIN lock (app-open PIN) ────────────────────────────────────────────────────
    fun getPinEnabled(): Boolean = prefs(RalvavexApp.instance).getBoolean("pin_enabled", false)
    /**
     * Default false. This key is local only and is removed only by clearAll.
     */
    fun setPinEnabled(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("pin_enabled", v).apply()
    /**
     * Returns empty when unset. clearAccountData keeps it, unlike pwd_hash.
     */
    fun getPinHash(): String = prefs(RalvavexApp.instance).getString("pin_hash", "") ?: ""
    fun setPinHash(v: String) = prefs(RalvavexApp.instance).edit().putString("pin_hash", v).apply()

    /** Biometric lock. Default off. */
    fun getBiometricEnabled(): Boolean = prefs(RalvavexApp.instance).getBoolean("biometric_enabled", false)
    /**
     * Default false. It is not synced and not exported.
     */
    fun setBiometricEnabled(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("biometric_enabled", v).apply()

    /**
     * clearAccountData removes this flag, so the next account starts with it false again.
     */
    fun getPermissionsRequested(): Boolean = prefs(RalvavexApp.instance).getBoolean("perms_requested", false)
    fun setPermissionsRequested(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("perms_requested", v).apply()

    /** One-time guard for the battery-optimization exemption prompt. */
    fun getBatteryOptPromptShown(): Boolean =
        prefs(RalvavexApp.instance).getBoolean("battery_opt_prompt_shown", false)
    /**
     * Default false. It survives clearAccountData and clearUserFacingSettings and is reset only by
     * clearAll.
     */
    fun setBatteryOptPromptShown(v: Boolean) =
        prefs(RalvavexApp.instance).edit().putBoolean("battery_opt_prompt_shown", v).apply()

    // ─── Auto-logout (inactivity) ──────────────────────────────────────────────────
    /** Auto-logout after inactivity. Default off. */
    fun getAutoLogoutEnabled(): Boolean = prefs(RalvavexApp.instance).getBoolean("auto_logout_enabled", false)
    /**
     * Default false. It is kept by every clear method except clearAll.
     */
    fun setAutoLogoutEnabled(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("auto_logout_enabled", v).apply()
    /** Inactivity length in minutes. Default 5. */
    fun getAutoLogoutMinutes(): Int = prefs(RalvavexApp.instance).getInt("auto_logout_minutes", 5)
    /**
     * No lower bound is applied, so storing 0 reads back as 0.
     */
    fun setAutoLogoutMinutes(v: Int) = prefs(RalvavexApp.instance).edit().putInt("auto_logout_minutes", v).apply()
    /** Epoch-millis of the last user activity. */
    fun getLastActivityTime(): Long = prefs(RalvavexApp.instance).getLong("last_activity_time", System.currentTimeMillis())
    /**
     * The matching getter falls back to System.currentTimeMillis() when the key is absent. A
     * missing value therefore reads as activity just now, not as activity at 0. clearAccountData
     * removes the key.
     */
    fun setLastActivityTime(v: Long) = prefs(RalvavexApp.instance).edit().putLong("last_activity_time", v).apply()

    // ─── Bubble background colors ────────────────────────────────────────────────
    // null = use the built-in default.
    fun getMyBubbleColor(): String? = prefs(RalvavexApp.instance).getString("my_bubble_color", null)
    /**
     * Setting a colour also stamps my_bubble_color_since with nowIso(). Passing null removes both
     * keys in the same edit, so the pair is written or cleared together.
     */
    fun setMyBubbleColor(v: String?) = prefs(RalvavexApp.instance).edit().apply {
        if (v != null) { putString("my_bubble_color", v); putString("my_bubble_color_since", nowIso()) }
        else { remove("my_bubble_color"); remove("my_bubble_color_since") }
    }.apply()

    /** ISO timestamp of the last MY-bubble color change. */
    fun getMyBubbleColorSince(): String? = prefs(RalvavexApp.instance).getString("my_bubble_color_since", null)

    /**
     * Null when unset. The UI default applies in that case.
     */
    fun getTheirBubbleColor(): String? = prefs(RalvavexApp.instance).getString("their_bubble_color", null)
    /**
     * Same pairing as the my-bubble setter: the colour and their_bubble_color_since are written or
     * removed in one edit.
     */
    fun setTheirBubbleColor(v: String?) = prefs(RalvavexApp.instance).edit().apply {
        if (v != null) { putString("their_bubble_color", v); putString("their_bubble_color_since", nowIso()) }
        else { remove("their_bubble_color"); remove("their_bubble_color_since") }
    }.apply()

    /** ISO timestamp of the last THEIR-bubble color change. */
    fun getTheirBubbleColorSince(): String? = prefs(RalvavexApp.instance).getString("their_bubble_color_since", null)

    /** Per-conversation bubble color. null = use default. */
    fun getContactBubbleColor(username: String): String? =
        prefs(RalvavexApp.instance).getString("bubble_color_$username", null)

    /**
     * Same pairing, per contact: bubble_color_<user> and bubble_color_since_<user> are written or
     * removed together in one edit.
     */
    fun setContactBubbleColor(username: String, color: String?) {
        prefs(RalvavexApp.instance).edit().apply {
            if (color != null) {
                putString("bubble_color_$username", color)
                putString("bubble_color_since_$username", nowIso())
            } else {
                remove("bubble_color_$username"); remove("bubble_color_since_$username")
            }
        }.apply()
    }

    /**
     * Null when no colour is set, and also after a null was passed to setContactBubbleColor, which
     * removes this key.
     */
    fun getContactBubbleColorSince(username: String): String? =
        prefs(RalvavexApp.instance).getString("bubble_color_since_$username", null)

    // ─── Per-contact nickname (only I can see this) ──────────────────────────────
    /** Local-only nickname you set for a contact. Returns "" if none. */
    fun getNickname(username: String): String =
        prefs(RalvavexApp.instance).getString("nickname_$username", "") ?: ""

    /** Set a local-only nickname for a contact. */
    fun setNickname(username: String, nickname: String) {
        // Writes the main-file key first, then mirrors it into that chat's own file, then
        // broadcasts. An empty nickname is stored as empty, and displayNameFor treats that the
        // same as having none.
        prefs(RalvavexApp.instance).edit().putString("nickname_$username", nickname).apply()
        // Keep the per-chat prefs (chat_prefs_<user>) nickname in sync.
        try {
            // If writing to the per-chat file throws, the exception is swallowed so the broadcast
            // below still goes out.
            RalvavexApp.instance.getSharedPreferences("chat_prefs_$username", Context.MODE_PRIVATE)
                .edit().putString("nickname", nickname).apply()
        } catch (_: Exception) {}
        // Runs after both writes have been applied in memory, so receivers that re-read names
        // through displayNameFor see the new value.
        notifyNamesChanged(username)
    }

    /** Clear the local nickname for a contact. */
    fun clearNickname(username: String) {
        // Removes the main-file key, then the per-chat copy, then broadcasts, in the same order as
        // setNickname.
        prefs(RalvavexApp.instance).edit().remove("nickname_$username").apply()
        // Keep the per-chat prefs (chat_prefs_<user>) nickname in sync.
        try {
            RalvavexApp.instance.getSharedPreferences("chat_prefs_$username", Context.MODE_PRIVATE)
                .edit().remove("nickname").apply()
        } catch (_: Exception) {}
        // Broadcast with this username so receivers can refresh just that contact.
        notifyNamesChanged(username)
    }

    // ─── Synced display name (shown to every user) ───────────────────────────────
    /** Display name you've set for yourself. "" if none. */
    fun getMyDisplayName(): String = prefs(RalvavexApp.instance).getString("my_display_name", "") ?: ""
    /**
     * Synced, and exported as myDisplayName. applySettingsJson restores it with "" as the
     * fallback.
     */
    fun setMyDisplayName(v: String) = prefs(RalvavexApp.instance).edit().putString("my_display_name", v).apply()

    /** Username entered at signup. */
    fun getSignupUsername(): String = prefs(RalvavexApp.instance).getString("signup_username", "") ?: ""
    /**
     * Not synced and not removed by clearAccountData; only clearAll removes it.
     */
    fun setSignupUsername(v: String) = prefs(RalvavexApp.instance).edit().putString("signup_username", v).apply()

    /** Cached display name another user set for themself. "" if none. */
    fun getContactDisplayName(username: String): String =
        prefs(RalvavexApp.instance).getString("display_name_$username", "") ?: ""

    /** Cache a contact's display name; a blank name or one equal to the username clears it. */
    fun setContactDisplayName(username: String, name: String) {
        // Example: setContactDisplayName("user1", "user1") removes the key, so displayNameFor
        // falls through to the username. A whitespace-only name is removed the same way.
        val e = prefs(RalvavexApp.instance).edit()
        if (name.isNotBlank() && name != username) e.putString("display_name_$username", name)
        else e.remove("display_name_$username")
        e.apply()
    }

    /** Per-contact avatar shape override. Empty = no override. */
    fun getContactAvatarShape(username: String): String =
        prefs(RalvavexApp.instance).getString("avatar_shape_$username", "") ?: ""

    fun setContactAvatarShape(username: String, shape: String?) {
        val e = prefs(RalvavexApp.instance).edit()
        // A null or whitespace-only shape removes the override. Otherwise the trimmed value is
        // stored, so " square " becomes "square".
        val s = shape?.trim().orEmpty()
        if (s.isBlank()) e.remove("avatar_shape_$username")
        else e.putString("avatar_shape_$username", s)
        e.apply()
    }

    /**
     * How a contact's name is shown to you, by priority:
     *   1. your local nickname for them   (only you see it)
     *   2. the name they set for themself
     *   3. their username
     */
    fun displayNameFor(username: String): String {
        // A blank username is returned unchanged, with no preference reads.
        if (username.isBlank()) return username
        // Example: with an empty nickname and a cached name of "Blue", the result is "Blue". With
        // neither set, the result is the username itself.
        val nick = getNickname(username)
        if (nick.isNotBlank()) return nick
        val self = getContactDisplayName(username)
        if (self.isNotBlank()) return self
        return username
    }

    /** Broadcast so open screens re-render names immediately. */
    fun notifyNamesChanged(username: String = "") {
        // Any exception from building or sending the broadcast is swallowed, so name setters never
        // fail because of it.
        try {
            val ctx = RalvavexApp.instance
            ctx.sendBroadcast(Intent(ACTION_NAMES_CHANGED).apply {
                putExtra("username", username)
                // setPackage limits delivery to receivers inside this app's own package.
                setPackage(ctx.packageName)
            })
        } catch (_: Exception) {}
    }

    // ─── Custom app color (hex, null = default gold) ─────────────────────────────
    fun getAccentColor(): String? = prefs(RalvavexApp.instance).getString("accent_color", null)

    /**
     * Passing null removes the key. getAccentColor then returns null and accentColorInt falls back
     * to GOLD.
     */
    fun setAccentColor(v: String?) = prefs(RalvavexApp.instance).edit().apply {
        if (v != null) putString("accent_color", v) else remove("accent_color")
    }.apply()

    /**
     * Two paths lead to AccentColorHelper.GOLD. The first is a null, blank or listed hex value.
     * The second is a string that Color.parseColor rejects, such as "#12". For example, "c9a84c"
     * is filtered out by a case-insensitive match and gives GOLD, while "#336699" is parsed.
     */
    fun accentColorInt(): Int {
        // Stored #A8A9AD / #C9A84C values are treated as unset.
        val hex = getAccentColor()?.takeIf {
            // equals with ignoreCase true matches both the '#' form and the bare form, in any
            // letter case.
            it.isNotBlank() && !it.equals("#A8A9AD", true) && !it.equals("A8A9AD", true)
                && !it.equals("#C9A84C", true) && !it.equals("C9A84C", true)
        }
        return try {
            if (hex != null) Color.parseColor(hex) else AccentColorHelper.GOLD
        } catch (_: Exception) {
            AccentColorHelper.GOLD
        }
    }

    // ─── Custom text/icon color (hex, null = automatic) ──────────────────────────
    fun getUiTextColor(): String? = prefs(RalvavexApp.instance).getString("ui_text_color", null)
    /**
     * Null removes the override, and uiTextColorInt then returns null.
     */
    fun setUiTextColor(v: String?) = prefs(RalvavexApp.instance).edit().apply {
        if (v != null) putString("ui_text_color", v) else remove("ui_text_color")
    }.apply()
    /** Returns the override colour int, or null when unset or unparsable. */
    fun uiTextColorInt(): Int? {
        // A missing value returns null before any parsing. A value that fails to parse, such as
        // "#zz", also returns null and does not throw.
        val hex = getUiTextColor() ?: return null
        return try { Color.parseColor(hex) } catch (_: Exception) { null }
    }

    // ─── Per-chat text color (null = automatic) ──────────────────────────────────
    fun getChatTextColor(username: String): String? = prefs(RalvavexApp.instance).getString("chat_text_color_$username", null)
    /**
     * Null removes chat_text_color_<user>, so chatTextColorInt returns null for that chat.
     */
    fun setChatTextColor(username: String, color: String?) = prefs(RalvavexApp.instance).edit().apply {
        if (color != null) putString("chat_text_color_$username", color) else remove("chat_text_color_$username")
    }.apply()
    /**
     * Follows the same null-on-missing-or-bad rule as uiTextColorInt, using the per-user key.
     */
    fun chatTextColorInt(username: String): Int? {
        val hex = getChatTextColor(username) ?: return null
        return try { Color.parseColor(hex) } catch (_: Exception) { null }
    }

    // ─── Font family ─────────────────────────────────────────────────────────────
    fun getFontFamily(): String = prefs(RalvavexApp.instance).getString("font_family", "sans-serif") ?: "sans-serif"
    /**
     * Stored as given. applySettingsJson swaps a blank value for "sans-serif" before calling this.
     */
    fun setFontFamily(v: String) = prefs(RalvavexApp.instance).edit().putString("font_family", v).apply()

    // ─── Per-tab background VIDEO path (null = none) ─────────────────────────────
    fun getTabVideoBg(tabKey: String): String? = prefs(RalvavexApp.instance).getString("tab_videobg_$tabKey", null)
    /**
     * Null removes the key. applySettingsJson calls this with null whenever it restores an image,
     * or no path, for that tab.
     */
    fun setTabVideoBg(tabKey: String, path: String?) = prefs(RalvavexApp.instance).edit().apply {
        if (path != null) putString("tab_videobg_$tabKey", path) else remove("tab_videobg_$tabKey")
    }.apply()

    // ─── Per-chat background VIDEO path (null = none) ────────────────────────────
    fun getChatVideoBg(username: String): String? = prefs(RalvavexApp.instance).getString("chat_videobg_$username", null)
    /**
     * Keyed by username. clearAccountData finds these keys by prefix scan rather than by name.
     */
    fun setChatVideoBg(username: String, path: String?) = prefs(RalvavexApp.instance).edit().apply {
        if (path != null) putString("chat_videobg_$username", path) else remove("chat_videobg_$username")
    }.apply()

    // ─── 24-hour clock (default on) ──────────────────────────────────────────────
    fun getUse24HourClock(): Boolean = prefs(RalvavexApp.instance).getBoolean("use_24h_clock", true)
    /**
     * Default true. Exported as use24HourClock.
     */
    fun setUse24HourClock(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("use_24h_clock", v).apply()

    // ─── Navigation bar at the top (default off) ─────────────────────────────────
    fun getNavBarAtTop(): Boolean = prefs(RalvavexApp.instance).getBoolean("nav_bar_top", false)
    /**
     * Default false. Exported as navBarAtTop.
     */
    fun setNavBarAtTop(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("nav_bar_top", v).apply()

    // ─── Reorderable tabs: comma-separated order of chats,contacts,profile ───────
    fun getTabOrder(): String =
        prefs(RalvavexApp.instance).getString("tab_order", "chats,contacts,profile") ?: "chats,contacts,profile"
    /**
     * Stored as given. applySettingsJson replaces a blank value with "chats,contacts,profile"
     * before calling this.
     */
    fun setTabOrder(v: String) = prefs(RalvavexApp.instance).edit().putString("tab_order", v).apply()

    /** Flag marking that saved settings were just restored. */
    var settingsJustRestored: Boolean
        get() = prefs(RalvavexApp.instance).getBoolean("settings_just_restored", false)
        set(v) = prefs(RalvavexApp.instance).edit().putBoolean("settings_just_restored", v).apply()

    /**
     * Example: "sec_collapsed_privacy" is true by prefix, "font_family" is true by set membership,
     * and "chat_heads" is false.
     */
    fun isSyncableKey(key: String): Boolean =
        key in SYNCABLE_KEYS || key.startsWith("sec_collapsed_")

    /**
     * Snapshot of the user-facing settings, including each section's
     * collapsed/expanded state (sec_<name> booleans).
     */
    fun toSettingsJson(): JSONObject {
        // Keys are camelCase export names, not preference keys. applySettingsJson reads the same
        // names back.
        val o = JSONObject()
        // Write JSONObject.NULL for unset values so JSONObject never drops the key.
        o.put("accentColor", getAccentColor() ?: JSONObject.NULL)
        // JSONObject.NULL keeps the key present, so a restore can tell "cleared" apart from "not
        // included".
        o.put("myBubbleColor", getMyBubbleColor() ?: JSONObject.NULL)
        o.put("theirBubbleColor", getTheirBubbleColor() ?: JSONObject.NULL)
        o.put("fontFamily", getFontFamily())
        o.put("fontSize", getFontSize())
        o.put("use24HourClock", getUse24HourClock())
        o.put("compactBubbles", getCompactBubbles())
        o.put("jumpToBottomOnSend", getJumpToBottomOnSend())
        // An int percent. It is restored with 100 as the fallback.
        o.put("uiOpacity", getUiOpacity())
        o.put("navBarAtTop", getNavBarAtTop())
        o.put("tabOrder", getTabOrder())
        o.put("discoverable", getDiscoverable())
        o.put("readReceipts", getReadReceipts())
        o.put("typingIndicators", getTypingIndicators())
        // Already normalized by getPresenceMode, so the value is a valid mode or "online".
        o.put("presenceMode", getPresenceMode())
        o.put("notificationSounds", getNotificationSounds())
        o.put("notificationPreview", getNotificationPreview())
        o.put("notificationsEnabled", getNotificationsEnabled())
        o.put("chatHeadAlpha", getChatHeadAlpha())
        o.put("chatHeadDismissOnTap", getChatHeadDismissOnTap())
        o.put("chatHeadSnap", getChatHeadSnapEnabled())
        // The raw preference form goes out as chatHeadShape and the server form goes out as
        // avatarShape. On restore, avatarShape takes priority.
        o.put("chatHeadShape", getChatHeadShape())
        // Server-side form of the avatar shape.
        o.put("avatarShape", AvatarShape.fromPref(getChatHeadShape()).toServer())
        // An int with default 0. It is restored with 0 as the fallback.
        o.put("stackSwitcherOpacity", getStackSwitcherOpacity())
        o.put("appDisplayName", getAppDisplayName())
        o.put("splashText", getSplashText())
        o.put("autoLogin", getAutoLogin())
        o.put("myDisplayName", getMyDisplayName())
        o.put("launcherPack", getLauncherPack())

        // Exported under a different name than its key, button_haptics.
        o.put("buttonHapticsEnabled", getButtonHapticsEnabled())

        // Profile-banner: the on/off toggle + the "visible to contacts" flag.
        o.put("bannerEnabled", getBannerEnabled())
        // Stored inverted: visible = true is exported as bannerHiddenFromContacts = false.
        o.put("bannerHiddenFromContacts", !getBannerVisibleToContacts())
        // All Settings section collapse states
        val secSections = listOf("branding", "privacy", "notifications", "security", "appearance", "navigation", "blocked", "about", "support")
        // Each of the nine sections becomes sec_<name>, read with a default of true, so a section
        // never touched exports as collapsed.
        secSections.forEach { s -> o.put("sec_$s", isSectionCollapsed(s)) }
        // Per-tab background video and image paths.
        o.put("tabVideoBgChats", getTabVideoBg("chats") ?: JSONObject.NULL)
        // Null becomes JSONObject.NULL. On restore, restorePath maps that back to no path.
        o.put("tabVideoBgContacts", getTabVideoBg("contacts") ?: JSONObject.NULL)
        o.put("tabVideoBgProfile", getTabVideoBg("profile") ?: JSONObject.NULL)

        // Image paths are exported next to the video paths. On restore, a video path that still
        // exists wins over the image.
        o.put("tabImageBgChats", getTabImageBg("chats") ?: JSONObject.NULL)
        o.put("tabImageBgContacts", getTabImageBg("contacts") ?: JSONObject.NULL)
        o.put("tabImageBgProfile", getTabImageBg("profile") ?: JSONObject.NULL)
        // The snapshot is returned as a fresh object that nothing here keeps.
        return o
    }


    /** Apply a previously-backed-up settings snapshot. */
    fun applySettingsJson(json: JSONObject) {
        // Raised before any write and cleared in finally, so it returns to false even if a write
        // or a JSON read throws partway through.
        isApplyingRemoteSettings = true
        try {
        // A key that is present but null or blank clears the accent; an absent key leaves the
        // current accent alone. For example, {"accentColor": ""} removes accent_color.
        if (json.has("accentColor")) {
            val accent = if (json.isNull("accentColor")) null
            else json.optString("accentColor").takeIf { it.isNotBlank() }
            setAccentColor(accent)
        }
        if (json.has("myBubbleColor")) {
            // Null or blank becomes null, so the stored colour is removed rather than set to an
            // empty string.
            val v = if (json.isNull("myBubbleColor")) null
            else json.optString("myBubbleColor").takeIf { it.isNotBlank() }
            // Writes the key directly instead of through setMyBubbleColor, so a restore does not
            // stamp a new my_bubble_color_since.
            prefs(RalvavexApp.instance).edit().apply {
                if (v != null) putString("my_bubble_color", v) else remove("my_bubble_color")
            }.apply()
        }
        if (json.has("theirBubbleColor")) {
            val v = if (json.isNull("theirBubbleColor")) null
            else json.optString("theirBubbleColor").takeIf { it.isNotBlank() }
            prefs(RalvavexApp.instance).edit().apply {
                if (v != null) {
                    putString("their_bubble_color", v)
                    // Only stamp a change time when none is stored yet.
                    if (!prefs(RalvavexApp.instance).contains("their_bubble_color_since"))
                        putString("their_bubble_color_since", nowIso())
                } else {
                    // A null or blank value removes both the colour and its change time in one
                    // edit.
                    remove("their_bubble_color")
                    remove("their_bubble_color_since")
                }
            }.apply()
        }
        // A blank family, including a JSON null read as an empty string, becomes "sans-serif".
        if (json.has("fontFamily")) json.optString("fontFamily").let { setFontFamily(it.ifBlank { "sans-serif" }) }
        // optInt falls back to 1 when the value is not a number; the result is stored without a
        // range check.
        if (json.has("fontSize")) setFontSize(json.optInt("fontSize", 1))
        if (json.has("use24HourClock")) setUse24HourClock(json.optBoolean("use24HourClock", true))
        if (json.has("compactBubbles")) setCompactBubbles(json.optBoolean("compactBubbles", false))
        if (json.has("jumpToBottomOnSend")) setJumpToBottomOnSend(json.optBoolean("jumpToBottomOnSend", false))
        // Falls back to 100 for a non-numeric value, matching the getter's default.
        if (json.has("uiOpacity")) setUiOpacity(json.optInt("uiOpacity", 100))
        if (json.has("navBarAtTop")) setNavBarAtTop(json.optBoolean("navBarAtTop", false))
        // Both a missing string and a blank one end up as "chats,contacts,profile".
        if (json.has("tabOrder")) setTabOrder(json.optString("tabOrder", "chats,contacts,profile").ifBlank { "chats,contacts,profile" })
        if (json.has("discoverable")) setDiscoverable(json.optBoolean("discoverable", true))
        if (json.has("readReceipts")) setReadReceipts(json.optBoolean("readReceipts", true))
        if (json.has("typingIndicators")) setTypingIndicators(json.optBoolean("typingIndicators", true))
        // A null or unrecognized mode is skipped and the current mode stays, unlike most keys
        // here, which fall back to a default.
        if (json.has("presenceMode") && !json.isNull("presenceMode")) {
            OnlineStatusManager.normalizePresenceMode(json.optString("presenceMode"))?.let { setPresenceMode(it) }
        }
        if (json.has("notificationSounds")) setNotificationSounds(json.optBoolean("notificationSounds", true))
        if (json.has("notificationPreview")) setNotificationPreview(json.optBoolean("notificationPreview", true))
        if (json.has("notificationsEnabled")) setNotificationsEnabled(json.optBoolean("notificationsEnabled", true))
        // A non-numeric value restores 100.
        if (json.has("chatHeadAlpha")) setChatHeadAlpha(json.optInt("chatHeadAlpha", 100))
        if (json.has("chatHeadDismissOnTap")) setChatHeadDismissOnTap(json.optBoolean("chatHeadDismissOnTap", false))
        // A non-boolean value restores true, the same as the getter's default.
        if (json.has("chatHeadSnap")) setChatHeadSnapEnabled(json.optBoolean("chatHeadSnap", true))

        // Prefer the server avatarShape; fall back to the legacy chatHeadShape key.
        if (json.has("avatarShape") && !json.isNull("avatarShape")) {
            // A present but blank avatarShape restores nothing, and the chatHeadShape branch is
            // not tried in that case.
            json.optString("avatarShape", "").trim()
                .takeIf { it.isNotBlank() }
                ?.let { setChatHeadShape(AvatarShape.fromServer(it).prefKey()) }
        } else if (json.has("chatHeadShape")) {
            // Used only when avatarShape is absent or JSON null. The value is stored without being
            // run through AvatarShape.
            setChatHeadShape(json.optString("chatHeadShape", "circle"))
        }
        // A non-numeric value restores 0.
        if (json.has("stackSwitcherOpacity")) setStackSwitcherOpacity(json.optInt("stackSwitcherOpacity", 0))
        if (json.has("appDisplayName")) setAppDisplayName(json.optString("appDisplayName", ""))
        if (json.has("splashText")) setSplashText(json.optString("splashText", ""))
        // A non-boolean value restores true, the getter's default.
        if (json.has("autoLogin")) setAutoLogin(json.optBoolean("autoLogin", true))
        if (json.has("myDisplayName")) setMyDisplayName(json.optString("myDisplayName", ""))
        if (json.has("launcherPack")) setLauncherPack(json.optString("launcherPack", "default"))

        if (json.has("buttonHapticsEnabled")) setButtonHapticsEnabled(json.optBoolean("buttonHapticsEnabled", true))

        // Profile-banner: the on/off toggle + "visible to contacts".
        if (json.has("bannerEnabled")) setBannerEnabled(json.optBoolean("bannerEnabled", true))
        // Inverts the exported flag back, so bannerHiddenFromContacts = true stores visible =
        // false.
        if (json.has("bannerHiddenFromContacts")) setBannerVisibleToContacts(!json.optBoolean("bannerHiddenFromContacts", false))
        // Restore all Settings section collapse states
        val secSections = listOf("branding", "privacy", "notifications", "security", "appearance", "navigation", "blocked", "about", "support")
        // Only sections present in the JSON are written; the others keep their current state.
        secSections.forEach { s ->
            if (json.has("sec_$s")) setSectionCollapsed(s, json.optBoolean("sec_$s", true))
        }

        // Per-tab backgrounds: a path is restored only if the file exists on this device;
        // a video takes precedence over an image.
        listOf("chats", "contacts", "profile").forEach { t ->
            val cap = t.replaceFirstChar { it.uppercaseChar() }
            // Example: for chats, the video path names a missing file and the image file exists,
            // so the video is cleared and the image is set. When both keys are absent, both are
            // cleared, so a snapshot without them removes that tab's backgrounds.
            val videoPath = restorePath(json, "tabVideoBg$cap")
            val imagePath = restorePath(json, "tabImageBg$cap")
            // Clearing the image in the same branch means a tab never ends up holding both a video
            // and an image from a restore.
            if (videoPath != null) {
                setTabVideoBg(t, videoPath)
                setTabImageBg(t, null)
            } else {
                setTabVideoBg(t, null)
                setTabImageBg(t, imagePath)
            }
        }
        } finally { isApplyingRemoteSettings = false }
    }

    /**
     * Returns null for a key that is absent, JSON null, blank, or names no existing file on this
     * device. Otherwise it returns the path unchanged.
     */
    private fun restorePath(o: JSONObject, key: String): String? {
        if (!o.has(key) || o.isNull(key)) return null
        val p = o.optString(key)
        if (p.isBlank()) return null
        // Checks only that the file exists; it does not check whether the file can be read or what
        // type it is.
        return if (java.io.File(p).exists()) p else null
    }

    // ─── Settings sync: change-listener registration ─────────────────────────────
    fun registerListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs(RalvavexApp.instance).registerOnSharedPreferenceChangeListener(listener)

    /**
     * Pass the same instance that was given to registerListener. SharedPreferences holds listeners
     * only weakly, so the caller must keep a reference to the listener between the two calls.
     */
    fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs(RalvavexApp.instance).unregisterOnSharedPreferenceChangeListener(listener)

    /**
     * Remove user-facing customizations (appearance, layout, notifications,
     * profile pic, accent…) without touching the account/session (username, setup
     * complete, registered, password hash).
     */
    fun clearUserFacingSettings() {
        // Removed keys read their getters' defaults afterwards. Per-contact keys, section states,
        // presence mode, chat-head shape and snap, banner flags and branding keys are not in this
        // list and survive.
        prefs(RalvavexApp.instance).edit()
            .remove("accent_color")
            .remove("my_bubble_color")
            .remove("my_bubble_color_since")
            .remove("their_bubble_color")
            .remove("their_bubble_color_since")
            .remove("ui_text_color")
            .remove("ui_font_size")
            .remove("font_family")
            .remove("font_size")
            .remove("use_24h_clock")
            .remove("compact_bubbles")
            .remove("jump_to_bottom_on_send")
            .remove("button_haptics")
            .remove("ui_opacity")
            .remove("nav_bar_top")
            .remove("tab_order")
            .remove("discoverable")
            .remove("read_receipts")
            .remove("typing_indicators")
            .remove("notif_sounds")
            .remove("notif_preview")
            .remove("notifications_enabled")
            .remove("chat_head_alpha")
            .remove("chat_heads")
            .remove("profile_pic_path")
            .apply()
    }

    /**
     * Clears only ralvavex_prefs. The blocked_users, deleted_contacts and chat_prefs_<user> files
     * keep their contents.
     */
    fun clearAll() {
        // Every key in ralvavex_prefs, including the server config and password state, reads its
        // default afterwards.
        prefs(RalvavexApp.instance).edit().clear().apply()
    }

    /** Wipe the signed-in account + its pictures and backgrounds, keeping the server config. */
    fun clearAccountData() {
        // Keeps server_url, server_password, appearance settings and per-contact nicknames and
        // colours. Only account, lock-counter, picture and background keys are removed.
        val p = prefs(RalvavexApp.instance)
        val e = p.edit()
            .remove("username").remove("setup_complete").remove("registered")
            .remove("pwd_hash").remove("pwd_salt").remove("failed_attempts")
            .remove("lockout_until").remove("perms_requested")
            .remove("last_activity_time")
            .remove("profile_pic_path").remove("banner_pic_path")
        // Tab background keys are removed by name for the three fixed tabs.
        listOf("chats","contacts","profile").forEach { e.remove("tab_imagebg_$it"); e.remove("tab_videobg_$it") }
        // Per-chat background keys vary by username, so they are found by scanning every key in
        // the file for the two prefixes. All removals are saved in a single apply.
        p.all.keys.filter { it.startsWith("chat_imagebg_") || it.startsWith("chat_videobg_") }.forEach { e.remove(it) }
        e.apply()
    }

    /**
     * Default true. clearUserFacingSettings removes it and applySettingsJson restores it with true
     * as the fallback.
     */
    fun getButtonHapticsEnabled(): Boolean = prefs(RalvavexApp.instance).getBoolean("button_haptics", true)
    fun setButtonHapticsEnabled(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("button_haptics", v).apply()

    /** App surface opacity in percent. Default 100. */
    fun getUiOpacity(): Int = prefs(RalvavexApp.instance).getInt("ui_opacity", 100)
    /**
     * No clamping is applied here; the value is stored as given.
     */
    fun setUiOpacity(v: Int) = prefs(RalvavexApp.instance).edit().putInt("ui_opacity", v).apply()

    // ─── Per-tab background IMAGE path (null = none) ─────────────────────────────
    fun getTabImageBg(tabKey: String): String? = prefs(RalvavexApp.instance).getString("tab_imagebg_$tabKey", null)
    /**
     * Null removes the key. applySettingsJson passes null whenever it restores a video for that
     * tab.
     */
    fun setTabImageBg(tabKey: String, path: String?) = prefs(RalvavexApp.instance).edit().apply {
        if (path != null) putString("tab_imagebg_$tabKey", path) else remove("tab_imagebg_$tabKey")
    }.apply()

    // ─── Per-chat background IMAGE path (null = none) ────────────────────────────
    fun getChatImageBg(username: String): String? = prefs(RalvavexApp.instance).getString("chat_imagebg_$username", null)
    /**
     * Keyed by username and removed by the prefix scan in clearAccountData.
     */
    fun setChatImageBg(username: String, path: String?) = prefs(RalvavexApp.instance).edit().apply {
        if (path != null) putString("chat_imagebg_$username", path) else remove("chat_imagebg_$username")
    }.apply()

    // ─── Snap chat heads (default on) ────────────────────────────────────────────
    fun getChatHeadSnapEnabled(): Boolean = prefs(RalvavexApp.instance).getBoolean("chat_head_snap", true)
    /**
     * Default true. Exported as chatHeadSnap.
     */
    fun setChatHeadSnapEnabled(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("chat_head_snap", v).apply()

    // ─── Chat-head shape (default "circle") ──────────────────────────────────────
    fun getChatHeadShape(): String = prefs(RalvavexApp.instance).getString("chat_head_shape", "circle") ?: "circle"
    /**
     * Stored as given. applySettingsJson passes either AvatarShape.fromServer(...).prefKey() or
     * the raw chatHeadShape string.
     */
    fun setChatHeadShape(v: String) = prefs(RalvavexApp.instance).edit().putString("chat_head_shape", v).apply()

    // ─── Stack-switcher panel opacity (default 0) ────────────────────────────────
    fun getStackSwitcherOpacity(): Int = prefs(RalvavexApp.instance).getInt("stack_switcher_opacity", 0)
    /**
     * Default 0. The value is exported and restored as an int.
     */
    fun setStackSwitcherOpacity(v: Int) = prefs(RalvavexApp.instance).edit().putInt("stack_switcher_opacity", v).apply()

    // ─── Custom app display name (empty = default) ───────────────────────────────
    fun getAppDisplayName(): String = prefs(RalvavexApp.instance).getString("app_display_name", "") ?: ""
    /**
     * Empty means the default name. Synced, and exported as appDisplayName.
     */
    fun setAppDisplayName(v: String) = prefs(RalvavexApp.instance).edit().putString("app_display_name", v).apply()

    // ─── Custom splash-screen text (empty = default) ─────────────────────────────
    fun getSplashText(): String = prefs(RalvavexApp.instance).getString("splash_text", "") ?: ""
    /**
     * Empty means the default text. Synced, and exported as splashText.
     */
    fun setSplashText(v: String) = prefs(RalvavexApp.instance).edit().putString("splash_text", v).apply()

    // ─── Custom logo image path (empty = default) ────────────────────────────────
    fun getBrandLogoPath(): String = prefs(RalvavexApp.instance).getString("brand_logo_path", "") ?: ""
    /**
     * Not in SYNCABLE_KEYS or the snapshot, and only clearAll removes it.
     */
    fun setBrandLogoPath(v: String) = prefs(RalvavexApp.instance).edit().putString("brand_logo_path", v).apply()

    // ─── Launcher icon pack (default "default") ──────────────────────────────────
    fun getLauncherPack(): String = prefs(RalvavexApp.instance).getString("launcher_pack", "default") ?: "default"
    /**
     * Defaults to "default". applySettingsJson restores it with "default" as the fallback.
     */
    fun setLauncherPack(v: String) = prefs(RalvavexApp.instance).edit().putString("launcher_pack", v).apply()

    // ─── Auto-login on app start (default on) ────────────────────────────────────
    fun getAutoLogin(): Boolean = prefs(RalvavexApp.instance).getBoolean("auto_login", true)
    /**
     * Default true. Synced, and exported as autoLogin.
     */
    fun setAutoLogin(v: Boolean) = prefs(RalvavexApp.instance).edit().putBoolean("auto_login", v).apply()
}
