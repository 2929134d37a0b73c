/*
 * Plays one voice message at a time through a single MediaPlayer that is built for each message
 * and released when playback stops, completes or fails. play prepares asynchronously, and the
 * prepared listener applies any seek stored meanwhile, starts playback and posts a main-thread
 * ticker that reads the position every 50 ms and passes it on as progress. All state lives in the
 * object's fields, and currentId is cleared whenever the player is released, so the query methods
 * fall back to zero or false for every id. Events go to the registered listeners and, for progress
 * and completion, to the two optional lambdas. A listener that throws is skipped and the others
 * still run.
 */
package com.ralvavex.app.ui.chat

import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.network.MediaAuth
import java.util.concurrent.CopyOnWriteArraySet

/**
 * App-wide voice-message playback through one MediaPlayer. Keeps the progress and passes it to
 * the UI; [stopCurrent] stops it.
 */
object AudioPlayerManager {

    interface Listener {
        fun onStateChanged(messageId: String, playing: Boolean, paused: Boolean)
        fun onProgress(messageId: String, positionMs: Int, durationMs: Int, fraction: Float)
        fun onCompleted(messageId: String)
    }

    /**
     * A copy-on-write set lets a listener remove itself during a dispatch without breaking the
     * iteration. A listener added twice is kept once.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    /**
     * Cleared on stop, completion and error, so getters keyed by message id stop matching once
     * playback ends.
     */
    private var currentId: String = ""
    private var lastPositionMs: Int = 0
    private var lastDurationMs: Int = 0
    /**
     * Set only by the prepared listener. resume, seekFraction and isPaused check it because start,
     * duration and seekTo are only used after preparation.
     */
    private var prepared = false
    /**
     * Negative means no seek is waiting. Otherwise it holds a 0..1 fraction that seekFraction
     * stored before preparation finished.
     */
    private var pendingSeekFraction: Float = -1f

    /** (voiceMessageId, progress 0–100, positionMs) */
    var onProgressUpdate: ((voiceId: String, progress: Int, positionMs: Int) -> Unit)? = null
    var onPlaybackEnded: ((voiceId: String) -> Unit)? = null

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun play(messageId: String, fileUri: String) {
        // The same prepared message carries on from its current position instead of being rebuilt.
        if (currentId == messageId && player != null && prepared) {
            resume()
            return
        }
        // Switching away from another message reports that message as completed and stopped.
        // Restarting the same id while it is still preparing stops it without any events.
        stopInternal(notifyComplete = currentId.isNotBlank() && currentId != messageId)
        currentId = messageId
        prepared = false
        pendingSeekFraction = -1f
        lastPositionMs = 0
        lastDurationMs = 0
        val mp = MediaPlayer()
        player = mp
        try {
            // Remote sources use the Uri overload so that the MediaAuth headers are sent with the
            // request. Anything else is treated as a path.
            if (fileUri.startsWith("http")) {
                mp.setDataSource(RalvavexApp.instance, Uri.parse(fileUri), MediaAuth.headers())
            } else {
                mp.setDataSource(fileUri)
            }
            mp.setOnPreparedListener {
                prepared = true
                lastDurationMs = it.duration.coerceAtLeast(0)
                if (pendingSeekFraction >= 0f) {
                    // A seek requested before preparation is applied here, as that fraction of the
                    // now known length. For example, a pending 0.5 on a 3000 ms clip seeks to 1500.
                    val seek = (lastDurationMs * pendingSeekFraction).toInt().coerceIn(0, lastDurationMs)
                    it.seekTo(seek)
                    lastPositionMs = seek
                    pendingSeekFraction = -1f
                }
                it.start()
                dispatchState(messageId, playing = true, paused = false)
                dispatchProgress(messageId, lastPositionMs, lastDurationMs, if (lastDurationMs > 0) lastPositionMs / lastDurationMs.toFloat() else 0f)
                handler.post(ticker)
            }
            mp.setOnCompletionListener {
                handler.removeCallbacks(ticker)
                lastPositionMs = lastDurationMs
                dispatchProgress(messageId, lastDurationMs, lastDurationMs, 1f)
                dispatchCompleted(messageId)
                // Order of events: full progress, then completed, then the player is released,
                // then a stopped state. currentId is cleared last.
                releasePlayerKeepId(resetProgress = true)
                dispatchState(messageId, playing = false, paused = false)
                currentId = ""
            }
            mp.setOnErrorListener { _, _, _ ->
                handler.removeCallbacks(ticker)
                releasePlayerKeepId(resetProgress = true)
                currentId = ""
                dispatchState(messageId, playing = false, paused = false)
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            mp.prepareAsync()
        } catch (_: Exception) {
            // A failure in setDataSource or prepareAsync releases the player without notifying
            // anyone.
            releasePlayerKeepId(resetProgress = true)
            currentId = ""
        }
    }

    fun pause() {
        val id = currentId
        try {
            player?.pause()
            // The position is read before the ticker is removed, so positionMs and
            // progressFraction report where playback paused.
            lastPositionMs = player?.currentPosition ?: lastPositionMs
        } catch (_: Exception) {}
        handler.removeCallbacks(ticker)
        if (id.isNotBlank()) dispatchState(id, playing = false, paused = true)
    }

    fun resume() {
        val id = currentId
        try {
            val mp = player ?: return
            if (!prepared) return
            mp.start()
            handler.post(ticker)
            dispatchState(id, playing = true, paused = false)
        } catch (_: Exception) {}
    }

    /**
     * Chooses between three cases. A playing message pauses, and a prepared but idle one resumes.
     * Anything else, including a message that is still preparing, starts fresh through play.
     */
    fun toggle(messageId: String, fileUri: String) {
        when {
            isPlaying(messageId) -> pause()
            isPaused(messageId) -> resume()
            else -> play(messageId, fileUri)
        }
    }

    fun isPlaying(messageId: String): Boolean =
        currentId == messageId && player?.isPlaying == true

    fun isPaused(messageId: String): Boolean =
        currentId == messageId && player != null && prepared && player?.isPlaying == false

    fun isActive(messageId: String): Boolean = currentId == messageId && player != null

    /** @param fraction 0f–1f */
    fun seekFraction(messageId: String, fraction: Float) {
        if (currentId != messageId) return
        val f = fraction.coerceIn(0f, 1f)
        val mp = player
        if (mp != null && prepared) {
            val dur = mp.duration.coerceAtLeast(1)
            lastDurationMs = dur
            // For example, a fraction of 0.25 on an 8000 ms clip seeks to 2000 ms.
            // coerceAtLeast(1) keeps the length positive when the duration is unknown.
            val ms = (dur * f).toInt().coerceIn(0, dur)
            try {
                mp.seekTo(ms)
                lastPositionMs = ms
                dispatchProgress(messageId, ms, dur, f)
            } catch (_: Exception) {}
        } else {
            // Not prepared yet (the length is unknown), so the fraction is stored and the prepared
            // listener applies it.
            pendingSeekFraction = f
        }
    }

    /** 0–100 */
    fun seekTo(messageId: String, percent: Int) {
        // A percent of 50 becomes 0.5. Values outside 0..100 are clamped by seekFraction.
        seekFraction(messageId, percent / 100f)
    }

    fun stopCurrent() {
        stopInternal(notifyComplete = currentId.isNotBlank())
    }

    fun positionMs(messageId: String): Int =
        if (currentId == messageId) lastPositionMs else 0

    fun durationMs(messageId: String): Int =
        if (currentId == messageId) lastDurationMs else 0

    /**
     * Uses the cached values rather than the player, so it still answers while paused. For
     * example, 1500 ms of 3000 ms gives 0.5.
     */
    fun progressFraction(messageId: String): Float {
        if (currentId != messageId) return 0f
        val dur = lastDurationMs
        if (dur <= 0) return 0f
        return (lastPositionMs / dur.toFloat()).coerceIn(0f, 1f)
    }

    fun formatMs(ms: Int): String {
        // 75500 ms gives 75 s, which formats as "1:15". Negative input shows "0:00".
        val s = (ms / 1000).coerceAtLeast(0)
        return "%d:%02d".format(s / 60, s % 60)
    }

    private fun stopInternal(notifyComplete: Boolean) {
        handler.removeCallbacks(ticker)
        val prev = currentId
        try {
            player?.stop()
        } catch (_: Exception) {}
        releasePlayerKeepId(resetProgress = true)
        currentId = ""
        // Events are sent only when the caller asks for them and a message was actually active.
        if (notifyComplete && prev.isNotBlank()) {
            dispatchCompleted(prev)
            dispatchState(prev, playing = false, paused = false)
        }
    }

    /**
     * Leaves currentId and lastDurationMs alone. Every caller clears currentId itself afterwards.
     */
    private fun releasePlayerKeepId(resetProgress: Boolean) {
        try {
            player?.release()
        } catch (_: Exception) {}
        player = null
        prepared = false
        pendingSeekFraction = -1f
        if (resetProgress) lastPositionMs = 0
    }

    /**
     * Reschedules itself only while the player exists and is playing, so the loop also ends by
     * itself after a pause or release.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val mp = player ?: return
            try {
                if (!mp.isPlaying) return
                val dur = mp.duration.coerceAtLeast(1)
                val pos = mp.currentPosition.coerceIn(0, dur)
                lastDurationMs = dur
                lastPositionMs = pos
                dispatchProgress(currentId, pos, dur, pos / dur.toFloat())
                handler.postDelayed(this, 50)
            } catch (_: Exception) {}
        }
    }

    private fun dispatchProgress(id: String, pos: Int, dur: Int, frac: Float) {
        listeners.forEach { l ->
            try {
                l.onProgress(id, pos, dur, frac)
            } catch (_: Exception) {}
        }
        // The lambda receives a whole-number percentage. For example, a fraction of 0.333 becomes
        // 33.
        onProgressUpdate?.invoke(id, (frac * 100).toInt().coerceIn(0, 100), pos)
    }

    private fun dispatchState(id: String, playing: Boolean, paused: Boolean) {
        listeners.forEach { l ->
            try {
                l.onStateChanged(id, playing, paused)
            } catch (_: Exception) {}
        }
    }

    private fun dispatchCompleted(id: String) {
        listeners.forEach { l ->
            try {
                l.onCompleted(id)
            } catch (_: Exception) {}
        }
        onPlaybackEnded?.invoke(id)
    }
}
