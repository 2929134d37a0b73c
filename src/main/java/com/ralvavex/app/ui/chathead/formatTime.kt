package com.ralvavex.app.ui.chathead

/**
 * A media position in milliseconds as minutes and seconds ("m:ss"); negative values read as 0:00.
 */
internal fun formatTime(ms: Int): String {
    val s = ms.coerceAtLeast(0) / 1000
    return "%d:%02d".format(s / 60, s % 60)
}
