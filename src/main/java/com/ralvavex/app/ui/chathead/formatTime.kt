package com.ralvavex.app.ui.chathead

import com.ralvavex.app.ui.chat.AudioPlayerManager

/**
 * A media position in milliseconds as minutes and seconds ("m:ss"); negative values read as 0:00.
 */
internal fun formatTime(ms: Int): String = AudioPlayerManager.formatMs(ms)
