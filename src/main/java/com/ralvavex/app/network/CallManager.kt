/*
 * Runs one voice call at a time over the WebSocket. Local actions and incoming call_* signals move
 * a shared state through IDLE, OUTGOING or INCOMING, ACTIVE and back to IDLE. Entering ACTIVE
 * starts two coroutines: one records 16 kHz mono PCM and sends it Base64-encoded as audio_frame
 * messages, the other plays frames that handleAudioFrame queues. Both loops run only while state
 * is ACTIVE, so resetInternal stops them by setting IDLE, then releases audio, notifies
 * onStateChanged and reports partner, duration and end reason to onCallEnded.
 */
package com.ralvavex.app.network

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Base64
import com.ralvavex.app.utils.PreferenceManager
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

object CallManager {

    enum class State { IDLE, OUTGOING, INCOMING, ACTIVE }

    /**
     * Volatile because the record and play loops on IO threads read it to decide when to stop.
     */
    @Volatile var state: State = State.IDLE
        private set
    @Volatile var remoteUser: String = ""
        private set
    @Volatile var isMuted: Boolean = false
        private set
    @Volatile var isSpeaker: Boolean = false
        private set
    /** Whether the current or last call was offered to us; kept after the reset for the end report. */
    @Volatile var isIncoming: Boolean = false
        private set

    var onStateChanged: ((State) -> Unit)? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var recordJob: Job? = null
    private var playJob: Job? = null
    private var recorder: AudioRecord? = null
    private var player: AudioTrack? = null
    /** Set by toggleSpeaker; resetInternal puts its route back to normal when the call ends. */
    private var audioManager: AudioManager? = null

    private const val SAMPLE_RATE = 16000
    private const val CHANNEL_IN  = AudioFormat.CHANNEL_IN_MONO
    private const val CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO
    private const val ENCODING    = AudioFormat.ENCODING_PCM_16BIT
    /**
     * The larger of the recorder and track minimum sizes, doubled; used for both devices and as
     * the read chunk size.
     */
    val bufSize = maxOf(
        AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_IN, ENCODING),
        AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_OUT, ENCODING)
    ) * 2

    /**
     * The capacity is 200, but handleAudioFrame trims it to at most 13 frames.
     */
    val playQueue = LinkedBlockingQueue<ByteArray>(200)
    private var callStartTime: Long = 0L

    /**
     * Sends call_offer; audio starts only when call_accept arrives from this same user.
     */
    fun placeCall(to: String) {
        remoteUser = to
        state = State.OUTGOING
        isIncoming = false
        isMuted  = false
        isSpeaker = false
        onStateChanged?.invoke(state)
        WebSocketManager.sendRaw(buildSignal("call_offer", to))
    }

    /**
     * State must be ACTIVE before startAudio, or both loops would exit at once.
     */
    fun acceptCall() {
        state = State.ACTIVE
        onStateChanged?.invoke(state)
        WebSocketManager.sendRaw(buildSignal("call_accept", remoteUser))
        startAudio()
    }

    fun rejectCall() {
        WebSocketManager.sendRaw(buildSignal("call_reject", remoteUser))
        resetInternal(EndReason.CANCELLED)
    }

    fun endCall() {
        WebSocketManager.sendRaw(buildSignal("call_end", remoteUser))
        resetInternal(EndReason.ENDED)
    }

    fun toggleMute() { isMuted = !isMuted }

    fun toggleSpeaker(context: Context) {
        isSpeaker = !isSpeaker
        val am = context.getSystemService(Context.AUDIO_SERVICE)
            as AudioManager
        // The application context's manager is kept so resetInternal can turn the speaker off and
        // restore normal mode.
        audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = isSpeaker
    }

    // ── Incoming call_* signals ───────────────────────────────────────────────
    fun handleSignal(type: String, from: String) {
        when (type) {
            "call_offer" -> {
                // Only an idle client takes an offer. During any other call (voice or video), the
                // offer is answered with call_reject at once.
                if (state == State.IDLE && VideoCallManager.state == VideoCallManager.State.IDLE) {
                    remoteUser = from
                    state      = State.INCOMING
                    isIncoming = true
                    isMuted    = false
                    isSpeaker  = false
                    onStateChanged?.invoke(state)
                } else {
                    WebSocketManager.sendRaw(buildSignal("call_reject", from))
                }
            }
            "call_accept" -> {
                // Only the user we are calling can accept, and only while we are still ringing
                // out; other accepts are ignored.
                if (state == State.OUTGOING && from == remoteUser) {
                    state = State.ACTIVE
                    onStateChanged?.invoke(state)
                    startAudio()
                }
            }
            "call_reject" -> {
                if (state == State.OUTGOING && from == remoteUser)
                    resetInternal(EndReason.REJECTED)
            }
            "call_end" -> {
                // A call_end from anyone but the current partner is ignored. If it comes while we
                // are still being rung, the call counts as missed.
                if (from != remoteUser) return
                val r = if (state == State.INCOMING) EndReason.MISSED
                        else                         EndReason.ENDED
                resetInternal(r)
            }
        }
    }

    fun handleAudioFrame(base64Pcm: String) {
        if (state != State.ACTIVE) return
        val pcm = Base64.decode(base64Pcm, Base64.NO_WRAP)
        // Drops the oldest frames so playback lags by little: with 12 already waiting none are
        // dropped, and the offer makes 13.
        while (playQueue.size > 12) playQueue.poll()
        playQueue.offer(pcm)
    }

    // ── Audio I/O ─────────────────────────────────────────────────────────────
    private fun startAudio() {
        // Clears frames left from an earlier call. callStartTime marks when audio began, which is
        // what the duration counts from.
        playQueue.clear()
        callStartTime = System.currentTimeMillis()

        player = AudioTrack(
            AudioManager.STREAM_VOICE_CALL,
            SAMPLE_RATE, CHANNEL_OUT, ENCODING,
            bufSize, AudioTrack.MODE_STREAM
        ).also { it.play() }

        // Without microphone permission (the callee may answer while the screen still asks for it)
        // the recorder is not initialized and cannot start: it is released, playback still runs
        // and nothing is sent.
        recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            SAMPLE_RATE, CHANNEL_IN, ENCODING,
            bufSize
        ).let { if (it.state == AudioRecord.STATE_INITIALIZED) it.apply { startRecording() } else { it.release(); null } }

        recordJob = scope.launch {
            val buf = ByteArray(bufSize)
            // With no recorder this coroutine ends at once and nothing is sent, while playback
            // still runs.
            val rec = recorder ?: return@launch
            while (state == State.ACTIVE) {
                val read = rec.read(buf, 0, buf.size)
                // When muted, frames are still read from the recorder but discarded.
                if (read > 0 && !isMuted) {
                    // Only the bytes this read filled are sent.
                    val encoded = Base64.encodeToString(buf.copyOf(read), Base64.NO_WRAP)
                    WebSocketManager.sendRaw(JSONObject().apply {
                        put("type", "audio_frame")
                        put("from", PreferenceManager.getUsername())
                        put("to",   remoteUser)
                        put("data", encoded)
                    }.toString())
                }
            }
        }

        playJob = scope.launch {
            val pl = player ?: return@launch
            while (state == State.ACTIVE) {
                // The poll does not block, so an empty queue makes the loop check state again at
                // once.
                val pcm = playQueue.poll() ?: continue
                pl.write(pcm, 0, pcm.size)
            }
        }
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────
    private fun resetInternal(reason: EndReason) {
        // Calls that never reached ACTIVE have callStartTime 0 and last 0 s; otherwise, for
        // example, 65,400 ms elapsed gives 65 s.
        val dur = if (callStartTime > 0)
            ((System.currentTimeMillis() - callStartTime) / 1000).toInt()
        else 0
        // Saved before the reset clears them; the end report needs them.
        val prevUser  = remoteUser
        val prevState = state

        // Setting IDLE first makes both audio loops leave on their next check.
        state         = State.IDLE
        remoteUser    = ""
        callStartTime = 0L
        isMuted       = false
        isSpeaker     = false
        audioManager?.apply { isSpeakerphoneOn = false; mode = AudioManager.MODE_NORMAL }
        audioManager  = null

        // Jobs are cancelled before the devices are stopped and released.
        recordJob?.cancel()
        playJob?.cancel()
        recorder?.apply { stop(); release() }
        player?.apply   { stop(); release() }
        recorder = null
        player   = null
        playQueue.clear()

        onStateChanged?.invoke(state)

        // Any call with audio counts as ENDED, whatever reason was passed. A ringing incoming call
        // becomes MISSED, so rejectCall while INCOMING (CANCELLED, 0 s) is reported as MISSED.
        val actual = when {
            dur > 0                                           -> EndReason.ENDED
            prevState == State.INCOMING                      -> EndReason.MISSED
            prevState == State.OUTGOING && reason == EndReason.REJECTED -> EndReason.REJECTED
            else -> reason
        }
        // No report when there was no partner, as with reset() while already idle.
        if (prevUser.isNotBlank())
            onCallEnded?.invoke(prevUser, dur, actual)
    }

    /**
     * Ends locally without sending any signal to the partner.
     */
    fun reset() { resetInternal(EndReason.ENDED) }

    // Called with (withUser, durationSeconds, reason) when call fully ends
    var onCallEnded: ((String, Int, EndReason) -> Unit)? = null

    enum class EndReason { ENDED, MISSED, REJECTED, CANCELLED }

    /**
     * Signal JSON with type, our username as sender, and the target user.
     */
    private fun buildSignal(type: String, to: String) = JSONObject().apply {
        put("type", type)
        put("from", PreferenceManager.getUsername())
        put("to",   to)
    }.toString()
}
