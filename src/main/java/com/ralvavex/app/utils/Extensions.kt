package com.ralvavex.app.utils

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Shows [message] as a short toast. */
fun Context.toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

/** Makes the view visible. */
fun View.show() { visibility = View.VISIBLE }

/** Removes the view from the layout (GONE). */
fun View.hide() { visibility = View.GONE }

private fun isoFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}

/** The current time as UTC ISO-8601 with milliseconds, e.g. 2025-01-31T12:34:56.789Z. */
fun nowIso(): String = isoFormat().format(Date())

/**
 * Local time of an ISO-8601 UTC timestamp (with or without milliseconds): the time alone for
 * today, with the day and month before it otherwise, 24-hour or 12-hour as the use_24h_clock
 * setting says. A timestamp that does not parse is returned as it is.
 */
fun formatTimestamp(iso: String): String {
    val date = try {
        isoFormat().parse(iso.replace(Regex("""(:\d{2})Z$"""), "$1.000Z"))
    } catch (_: Exception) { null } ?: return iso
    val time = if (PreferenceManager.getUse24HourClock()) "HH:mm" else "h:mm a"
    val then = Calendar.getInstance().apply { this.time = date }
    val now = Calendar.getInstance()
    val today = then.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
        then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    return SimpleDateFormat(if (today) time else "d MMM $time", Locale.getDefault()).format(date)
}

/** Up to two initials, upper case: of the first two words, or the first letter of one word. */
fun String.toInitials(): String {
    val words = trim().split(Regex("""[\s._-]+""")).filter { it.isNotEmpty() }
    return when {
        words.isEmpty() -> "?"
        words.size == 1 -> words[0].take(1).uppercase()
        else -> (words[0].take(1) + words[1].take(1)).uppercase()
    }
}

private val AVATAR_COLORS = intArrayOf(
    0xFF5C6BC0.toInt(), 0xFF26A69A.toInt(), 0xFFEF5350.toInt(), 0xFFAB47BC.toInt(),
    0xFF42A5F5.toInt(), 0xFFFFA726.toInt(), 0xFF66BB6A.toInt(), 0xFF8D6E63.toInt()
)

/** A background colour for an avatar, always the same one for the same name. */
fun String.toAvatarColor(): Int =
    if (isEmpty()) Color.GRAY else AVATAR_COLORS[Math.floorMod(lowercase().hashCode(), AVATAR_COLORS.size)]
