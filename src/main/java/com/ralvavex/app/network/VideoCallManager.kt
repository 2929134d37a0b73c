/*
 * VideoCallManager runs a one-to-one video call whose signaling and media all travel as JSON text
 * through WebSocketManager. Signals move the call state from IDLE through OUTGOING or INCOMING to
 * ACTIVE, and reaching ACTIVE starts the audio. Microphone PCM is base64-encoded and sent, while
 * incoming PCM is queued and played back. The camera is started separately through startCamera:
 * ImageReader YUV frames become NV21 and then JPEG, and are sent at a rate and quality chosen from
 * the socket's send queue size. Incoming JPEG frames are decoded and published through
 * remoteFrameFlow and onRemoteFrame. The audio loops, the frame thread and the signal handlers
 * share the volatile fields and stop once state leaves ACTIVE; resetInternal tears everything down
 * and reports the end reason.
 */
package com.ralvavex.app.network

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.Image
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.view.Surface

import com.ralvavex.app.utils.PreferenceManager

import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import org.json.JSONObject

/**
 * A process-wide singleton, so only one video call can exist at a time, and every field below is
 * shared by all callers.
 */
object VideoCallManager {

    private const val TAG = "VideoCM"

    // ── Video ─────────────────────────────────────────────────────────────────
    private const val FRAME_W          = 240
    private const val FRAME_H          = 180
    private const val JPEG_Q           = 40
    private const val TARGET_FPS       = 15L
    /**
     * The integer division gives 66 ms, so the sender's ceiling is about 15.15 frames per second
     * rather than exactly 15.
     */
    private const val FRAME_INTERVAL_MS = (1000L / TARGET_FPS)  // 66 ms

    // ── Audio ─────────────────────────────────────────────────────────────────
    private const val AUDIO_SAMPLE_RATE = 16000
    private const val AUDIO_CHANNEL_IN  = AudioFormat.CHANNEL_IN_MONO
    private const val AUDIO_CHANNEL_OUT = AudioFormat.CHANNEL_OUT_MONO
    private const val AUDIO_ENCODING    = AudioFormat.ENCODING_PCM_16BIT

    // Buffer = twice the larger of the input and output min buffers
    private val audioBufSize get() = maxOf(
        AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_IN, AUDIO_ENCODING),
        AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_OUT, AUDIO_ENCODING)
    ) * 2

    // ── State ─────────────────────────────────────────────────────────────────
    enum class State { IDLE, OUTGOING, INCOMING, ACTIVE }
    enum class EndReason { ENDED, MISSED, REJECTED, CANCELLED }
    /**
     * Written by the signaling methods and read by IO coroutines and the camera frame thread,
     * which is why it is volatile and why the audio loops poll it as their stop condition.
     */
    @Volatile var state: State = State.IDLE; private set
    @Volatile var remoteUser = ""; private set
    /**
     * Muting keeps the recorder reading and only discards the chunks, so the microphone stays open
     * and unmuting takes effect on the next read.
     */
    @Volatile var isMuted = false
    /**
     * Flipping only changes this flag; the new lens is used on the next startCamera call.
     */
    @Volatile var useFrontCamera = true; private set
    /** Whether the current or last call was offered to us; kept after the reset for the end report. */
    @Volatile var isIncoming = false; private set

    // ── Callbacks ─────────────────────────────────────────────────────────────
    var onStateChanged: ((State) -> Unit)? = null

    /**
     * Invoked from a Dispatchers.Default coroutine, not the main thread, after the frame has been
     * emitted to the flow.
     */
    var onRemoteFrame: ((Bitmap) -> Unit)? = null

    /** Emits every decoded remote frame. */
    private val _remoteFrameFlow = MutableSharedFlow<Bitmap>(extraBufferCapacity = 4)
    /**
     * Without replay, frames emitted while nobody collects are lost, and tryEmit drops a frame
     * when four are already waiting for slow collectors.
     */
    val remoteFrameFlow: SharedFlow<Bitmap> = _remoteFrameFlow
    var onCallEnded: ((remoteUser: String, durationSec: Int, reason: EndReason) -> Unit)? = null

    // ── Audio/video ───────────────────────────────────────────────────────────
    private val playQueue = LinkedBlockingQueue<ByteArray>(200)
    private val encodeQueue = LinkedBlockingQueue<ByteArray>(2)

    private var audioTrack: AudioTrack? = null
    private var audioRecord: AudioRecord? = null
    private var recordJob: Job? = null
    private var playJob:   Job? = null
    /**
     * Zero means the call clock has not started; it is set only when the first camera capture
     * session is configured, so a call without video reports a duration of 0.
     */
    private var callStartTime = 0L

    // ── Camera ────────────────────────────────────────────────────────────────
    private var cameraDevice: CameraDevice?             = null
    private var captureSession: CameraCaptureSession?   = null
    private var imageReader: ImageReader?               = null
    private var cameraThread: HandlerThread?       = null
    private var cameraHandler: Handler?            = null
    private var frameThread: HandlerThread?        = null
    private var frameHandler: Handler?             = null
    /**
     * Set by the frame listener while one frame is being converted and sent, so later images are
     * closed unprocessed instead of piling up.
     */
    @Volatile private var isEncodingFrame = false

    // ── Signaling ─────────────────────────────────────────────────────────────

    fun placeCall(to: String) {
        // No busy check is made here; the listener is told OUTGOING before the offer goes out, and
        // the call waits for an accept or reject routed through handleSignal.
        remoteUser = to
        state      = State.OUTGOING
        isIncoming = false
        onStateChanged?.invoke(state)
        sendSignal("video_call_offer", to)
    }

    fun acceptCall() {
        // The state must become ACTIVE before startAudio, because both audio loops run only while
        // state is ACTIVE and would exit at once otherwise.
        state = State.ACTIVE
        onStateChanged?.invoke(state)
        sendSignal("video_call_accept", remoteUser)
        startAudio()
    }

    fun rejectCall() {
        // The signal goes out before the reset because resetInternal clears remoteUser. Rejecting
        // a ringing call reports MISSED, not CANCELLED, since resetInternal maps any INCOMING
        // state with zero duration to MISSED.
        sendSignal("video_call_reject", remoteUser)
        resetInternal(EndReason.CANCELLED)
    }

    fun endCall() {
        // Sent before the reset for the same reason: remoteUser is blank afterwards.
        sendSignal("video_call_end", remoteUser)
        resetInternal(EndReason.ENDED)
    }

    fun flipCamera() { useFrontCamera = !useFrontCamera }

    /**
     * Accept, reject and end are acted on only when they come from the current remoteUser, so
     * stray signals from other users cannot change this call.
     */
    fun handleSignal(type: String, from: String) {
        when (type) {
            "video_call_offer" -> {
                // A new offer while busy (voice or video) is refused without touching the current
                // remoteUser or state.
                if (state != State.IDLE || CallManager.state != CallManager.State.IDLE) {
                    // Already in a call — auto-reject
                    sendSignal("video_call_reject", from)
                    // Returning here leaves remoteUser and state untouched, and no state callback
                    // fires.
                    return
                }
                remoteUser = from
                state      = State.INCOMING
                isIncoming = true
                onStateChanged?.invoke(state)
            }
            "video_call_accept" -> {
                if (state == State.OUTGOING && from == remoteUser) {
                    state = State.ACTIVE
                    onStateChanged?.invoke(state)
                    startAudio()
                }
            }
            "video_call_reject" -> {
                // A reject counts only while our offer is still pending; once ACTIVE it is
                // ignored.
                if (state == State.OUTGOING && from == remoteUser) resetInternal(EndReason.REJECTED)
            }
            "video_call_end" -> {
                // While IDLE, remoteUser is blank, so an end from any named user is ignored.
                if (from != remoteUser) return
                // If we were ringing (INCOMING), the caller cancelled before we answered
                val reason = if (state == State.INCOMING) EndReason.MISSED else EndReason.ENDED
                resetInternal(reason)
            }
        }
    }

    fun handleVideoFrame(base64Jpeg: String) {
        // The state is checked only here; a frame already launched can still be delivered just
        // after the call ends.
        if (state != State.ACTIVE) return
        scope.launch(Dispatchers.Default) {
            try {
                val bytes  = Base64.decode(base64Jpeg, Base64.NO_WRAP)
                // Bytes that do not decode to an image give null and are dropped silently.
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@launch
                _remoteFrameFlow.tryEmit(bitmap)
                onRemoteFrame?.invoke(bitmap)
            } catch (e: Exception) {
                Log.w(TAG, "Frame decode error: ${e.message}")
            }
        }
    }

    fun handleAudioFrame(base64Pcm: String) {
        if (state != State.ACTIVE) return
        try {
            val bytes = Base64.decode(base64Pcm, Base64.NO_WRAP)
            // Drop oldest if buffer > 12 frames behind to stay real-time
            while (playQueue.size > 12) playQueue.poll()
            // Trimming to 12 before the offer keeps the backlog at 13 chunks at most: with 15
            // queued, three oldest are polled, then the new one is added. The 200 capacity is then
            // reached only if producers race, and offer never blocks.
            if (!playQueue.offer(bytes)) {
                Log.w(TAG, "Audio play queue full — dropping frame")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Audio frame decode error: ${e.message}")
        }
    }

    // ── Audio ─────────────────────────────────────────────────────────────────

    fun toggleMute() { isMuted = !isMuted }

    private fun startAudio() {
        // Any earlier recorder, track and queued audio are released first, so a repeated accept
        // cannot leave two recorders running.
        stopAudio()
        val bufSize = audioBufSize

        // AudioTrack — voice playback (stream mode)
        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(AUDIO_SAMPLE_RATE)
                    .setEncoding(AUDIO_ENCODING)
                    .setChannelMask(AUDIO_CHANNEL_OUT)
                    .build()
            )
            .setBufferSizeInBytes(bufSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        // The track and the recorder share one buffer size from audioBufSize, read once here
        // because the getter recomputes it on every access.
        audioTrack?.play()

        // AudioRecord — microphone capture
        @Suppress("MissingPermission")
        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            AUDIO_SAMPLE_RATE,
            AUDIO_CHANNEL_IN,
            AUDIO_ENCODING,
            bufSize
        )
        // On failure the recorder is nulled, so the record loop below breaks on its first pass
        // while playback still runs.
        if (audioRecord?.state != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord init failed")
            audioRecord = null
        }
        audioRecord?.startRecording()

        // Record thread — send PCM chunks via WS raw text
        recordJob = scope.launch(Dispatchers.IO) {
            // Each read fills half the buffer. For example, a 2560-byte buffer gives 1280-byte
            // reads: 640 16-bit mono samples, or 40 ms at 16 kHz.
            val buf = ByteArray(bufSize / 2)
            while (isActive && state == State.ACTIVE) {
                // A null recorder means stopAudio has run or the mic could not start, so the loop
                // ends.
                val n = audioRecord?.read(buf, 0, buf.size) ?: break
                // copyOf(n) trims the chunk to the bytes actually read, so a short read never
                // sends stale data from the previous pass.
                if (n > 0 && !isMuted) {
                    val b64   = Base64.encodeToString(buf.copyOf(n), Base64.NO_WRAP)
                    WebSocketManager.sendRaw(JSONObject().apply {
                        put("type", "video_audio_frame")
                        put("from", PreferenceManager.getUsername())
                        put("to",   remoteUser)
                        put("data", b64)
                    }.toString())
                }
            }
        }

        // Play thread — drain queue into AudioTrack
        playJob = scope.launch(Dispatchers.IO) {
            // The 200 ms poll timeout lets the loop recheck cancellation and state at least that
            // often, even when no remote audio arrives.
            while (isActive && state == State.ACTIVE) {
                try {
                    val chunk = playQueue.poll(200, java.util.concurrent.TimeUnit.MILLISECONDS)
                    // In stream mode write blocks until the track accepts the data, which paces
                    // this loop to the playback rate.
                    chunk?.let { audioTrack?.write(it, 0, it.size) }
                } catch (_: InterruptedException) { break }
            }
        }
    }

    private fun stopAudio() {
        // The jobs are cancelled and the references nulled; a record loop still inside read then
        // finds a null recorder on its next pass and breaks.
        recordJob?.cancel(); recordJob = null
        playJob?.cancel();   playJob   = null
        // Exceptions are swallowed so that the track is still released and the queue still cleared
        // when stopping the recorder fails.
        try { audioRecord?.stop();  audioRecord?.release()  } catch (_: Exception) {}
        try { audioTrack?.stop();   audioTrack?.release()   } catch (_: Exception) {}
        audioRecord = null
        audioTrack  = null
        playQueue.clear()
    }

    // ── Camera ────────────────────────────────────────────────────────────────

    private val startDelayHandler = Handler(Looper.getMainLooper())
    /**
     * Used to post the delayed start onto the main looper, so startCameraInternal runs on the main
     * thread.
     */
    private var pendingStartRunnable: Runnable? = null

    /**
     * True from a start request until the camera opens; stopCamera clears it.
     */
    @Volatile private var isCameraStarting = false

    fun startCamera(context: Context, previewSurface: Surface? = null) {
        // Cancel any pending start and tear down synchronously for clean state
        pendingStartRunnable?.let { startDelayHandler.removeCallbacks(it) }
        pendingStartRunnable = null
        // Stopping synchronously first means the delayed start never overlaps an open device, and
        // calls made within 150 ms of each other collapse into the last one.
        stopCamera()
        isCameraStarting = true

        // Open the new camera after a 150 ms delay, once the previous one has been closed.
        val r = Runnable {
            pendingStartRunnable = null
            startCameraInternal(context, previewSurface)
        }
        pendingStartRunnable = r
        // Rapid calls, such as flipping twice, remove the earlier runnable, so only the latest
        // surface and lens setting are used.
        startDelayHandler.postDelayed(r, 150)
    }

    private fun startCameraInternal(context: Context, previewSurface: Surface?) {
        // Each start gets fresh camera and frame threads; stopCamera quits them, and onOpened
        // compares against this exact thread to detect that it has been superseded.
        val ct = HandlerThread("CameraThread").also { it.start() }
        cameraThread  = ct
        cameraHandler = Handler(ct.looper)

        val ft = HandlerThread("FrameThread").also { it.start() }
        frameThread  = ft
        frameHandler = Handler(ft.looper)

        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // The threads are already running when no camera id is found; they stay up until the next
        // stopCamera.
        val cameraId = selectCamera(manager, useFrontCamera) ?: return

        // The reader size is fixed at FRAME_W by FRAME_H, and holding up to four images leaves
        // acquireLatestImage room to skip older ones.
        imageReader = ImageReader.newInstance(FRAME_W, FRAME_H, ImageFormat.YUV_420_888, 4)
        // The listener runs on the frame thread, and acquireLatestImage discards any older queued
        // images, so only the newest frame is considered.
        imageReader!!.setOnImageAvailableListener({ reader ->
            val image = reader.acquireLatestImage() ?: return@setOnImageAvailableListener
            // Skip if previous frame is still being encoded/sent — prevents queue buildup
            if (isEncodingFrame) { image.close(); return@setOnImageAvailableListener }
            // The finally block below always closes the image and clears the flag, so an exception
            // in encoding or sending cannot stall later frames.
            isEncodingFrame = true
            try {
                val jpeg = yuvToJpeg(image)
                sendVideoFrame(jpeg)
            } finally {
                image.close()
                isEncodingFrame = false
            }
        }, frameHandler)

        try {
            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // A stopCamera (or a newer start) since this open has released what it needs.
                    if (cameraThread !== ct) { camera.close(); return }
                    // Reached only for the current start; the camera becomes owned here and is
                    // closed by stopCamera.
                    isCameraStarting = false
                    cameraDevice = camera
                    val targets = mutableListOf(imageReader!!.surface)
                    previewSurface?.let { targets.add(it) }

                    // The session gets the reader surface plus the optional preview, and the
                    // repeating request must target only surfaces listed here.
                    camera.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(session: CameraCaptureSession) {
                            captureSession = session
                            // Only the first session starts the clock: a flip or a new preview
                            // surface restarts the camera within the same call.
                            if (callStartTime == 0L) callStartTime = System.currentTimeMillis()
                            // Preview template with auto-exposure allowed from 8 to 30 fps and
                            // continuous video autofocus; the frame rate actually sent is limited
                            // later by sendVideoFrame.
                            val req = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                addTarget(imageReader!!.surface)
                                previewSurface?.let { addTarget(it) }
                                set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, android.util.Range(8, 30))
                                set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                            }.build()
                            // The repeating request keeps producing frames into the reader until
                            // the session or device is closed.
                            session.setRepeatingRequest(req, null, cameraHandler)
                        }
                        override fun onConfigureFailed(s: CameraCaptureSession) {
                            Log.e(TAG, "Session config failed")
                        }
                    }, cameraHandler)
                }
                // The device is closed and forgotten, but the session, reader and threads are left
                // for stopCamera to release.
                override fun onDisconnected(camera: CameraDevice) { camera.close(); cameraDevice = null }
                override fun onError(camera: CameraDevice, error: Int) { camera.close(); cameraDevice = null }
            }, cameraHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Camera open error: ${e.message}")
        } catch (e: SecurityException) {
            Log.e(TAG, "Camera permission denied")
        }
    }

    /**
     * Each step is null-safe and swallows exceptions, so calling it repeatedly or with nothing
     * open is harmless. The session is closed before the device and the reader, and the threads
     * quit last.
     */
    fun stopCamera() {
        pendingStartRunnable?.let { startDelayHandler.removeCallbacks(it) }
        pendingStartRunnable = null
        isCameraStarting = false
        isEncodingFrame = false
        try { captureSession?.close()  } catch (_: Exception) {}
        try { cameraDevice?.close()    } catch (_: Exception) {}
        try { imageReader?.close()     } catch (_: Exception) {}
        captureSession = null; cameraDevice = null; imageReader = null
        cameraThread?.quitSafely(); frameThread?.quitSafely()
        cameraThread = null; frameHandler = null; cameraHandler = null; frameThread = null
    }

    /**
     * The first lens with the wanted facing wins; failing that, the first listed camera is used.
     * For example, preferring front on a device with only a back camera returns that back camera's
     * id, and a device with no cameras gives null.
     */
    private fun selectCamera(manager: CameraManager, preferFront: Boolean): String? {
        for (id in manager.cameraIdList) {
            val chars = manager.getCameraCharacteristics(id)
            val facing = chars.get(CameraCharacteristics.LENS_FACING)
            if (preferFront && facing == CameraCharacteristics.LENS_FACING_FRONT) return id
            if (!preferFront && facing == CameraCharacteristics.LENS_FACING_BACK) return id
        }
        return manager.cameraIdList.firstOrNull()
    }

    private fun yuvToJpeg(image: Image): ByteArray {
        val w = image.width; val h = image.height
        val yPlane = image.planes[0]; val uPlane = image.planes[1]; val vPlane = image.planes[2]
        val yRowStride = yPlane.rowStride
        val uvRowStride = uPlane.rowStride
        val uvPixelStride = uPlane.pixelStride
        // NV21 needs a full Y plane plus one V and one U byte per 2x2 block: 240 by 180 gives
        // 43200 + 21600 = 64800 bytes.
        val nv21 = ByteArray(w * h * 3 / 2)

        // Y plane (full resolution)
        val yBuf = yPlane.buffer
        // Without row padding the Y plane can be copied in one block; otherwise each row is read
        // from its stride offset, skipping the padding.
        if (yRowStride == w) {
            yBuf.get(nv21, 0, w * h)
        } else {
            for (row in 0 until h) { yBuf.position(row * yRowStride); yBuf.get(nv21, row * w, w) }
        }

        // UV interleaved → NV21 (V before U)
        val uBuf = uPlane.buffer; val vBuf = vPlane.buffer
        var pos = w * h
        // Chroma is subsampled by two in both directions. The U plane's row and pixel strides are
        // used to index both planes, and V is written before U, as NV21 requires.
        for (row in 0 until h / 2) {
            for (col in 0 until w / 2) {
                val uvIdx = row * uvRowStride + col * uvPixelStride
                vBuf.position(uvIdx); nv21[pos++] = vBuf.get()
                uBuf.position(uvIdx); nv21[pos++] = uBuf.get()
            }
        }

        val out = ByteArrayOutputStream(w * h / 4)
        // The JPEG quality is the adaptiveQ left by the previous frame's adaptQuality call, since
        // adaptQuality runs only after encoding, in sendVideoFrame.
        YuvImage(nv21, ImageFormat.NV21, w, h, null)
            .compressToJpeg(Rect(0, 0, w, h), adaptiveQ, out)
        return out.toByteArray()
    }

    // ── Adaptive resolution & rate ────────────────────────────────────────────
    // Chosen from the current WebSocket send queue size.
    @Volatile private var adaptiveW        = FRAME_W
    /**
     * Only adaptiveQ and adaptiveInterval are read when encoding and sending.
     */
    @Volatile private var adaptiveH        = FRAME_H
    @Volatile private var adaptiveQ        = JPEG_Q
    @Volatile private var adaptiveInterval = FRAME_INTERVAL_MS
    @Volatile private var lastSentMs       = 0L

    private fun adaptQuality() {
        val q    = WebSocketManager.queueSize()
        // Thresholds are checked from the largest down. For example, a queue size of 30000 falls
        // into the middle tier: quality 34 and an 83 ms interval, about 12 fps.
        when {
            // > 48000 queued → critical: 160×120, Q28, 8 fps
            q > 48000L -> { adaptiveW = 160; adaptiveH = 120; adaptiveQ = 28; adaptiveInterval = 125 }
            // > 24000 queued → degrade: 200×150, Q34, 12 fps
            q > 24000L -> { adaptiveW = 200; adaptiveH = 150; adaptiveQ = 34; adaptiveInterval = 83  }
            // normal      → 240×180, Q40, 15 fps
            else            -> { adaptiveW = FRAME_W; adaptiveH = FRAME_H; adaptiveQ = JPEG_Q; adaptiveInterval = FRAME_INTERVAL_MS }
        }
    }

    private fun sendVideoFrame(jpegBytes: ByteArray) {
        if (state != State.ACTIVE) return
        adaptQuality()
        val now = System.currentTimeMillis()
        // The frame has already been encoded when this check drops it. For example, with a 66 ms
        // interval and the last send at 1000 ms, a frame at 1050 is dropped and one at 1070 is
        // sent.
        if (now - lastSentMs < adaptiveInterval) return   // respect target frame rate
        // Hard guard: skip if socket queue is too full
        if (WebSocketManager.queueSize() > 64000L) {
            Log.w(TAG, "WS buffer full — dropping frame")
            return
        }
        // The timestamp moves only on an actual send, so frames dropped by the 64000 guard do not
        // delay the next attempt.
        lastSentMs = now
        val b64 = Base64.encodeToString(jpegBytes, Base64.NO_WRAP)
        WebSocketManager.sendRaw(JSONObject().apply {
            put("type", "video_frame")
            put("from", PreferenceManager.getUsername())
            put("to",   remoteUser)
            put("data", b64)
        }.toString())
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    private fun resetInternal(reason: EndReason) {
        // Duration is counted in whole seconds from the first configured camera session; a call
        // that never started video gives 0.
        val dur = if (callStartTime > 0) ((System.currentTimeMillis() - callStartTime) / 1000).toInt() else 0
        val prevUser = remoteUser; val prevState = state
        // State becomes IDLE before the teardown, so the audio loops and the frame sender see a
        // non-ACTIVE state and stop sending.
        state = State.IDLE; remoteUser = ""; callStartTime = 0L; lastSentMs = 0L
        stopCamera(); stopAudio()
        onStateChanged?.invoke(state)
        // Any nonzero duration reports ENDED whatever the requested reason, so a 5-second call
        // ended by either side is ENDED. A zero-length ring that was INCOMING reports MISSED;
        // otherwise the requested reason stands.
        val effectiveReason = when {
            dur > 0          -> EndReason.ENDED
            prevState == State.INCOMING -> EndReason.MISSED
            reason == EndReason.REJECTED -> EndReason.REJECTED
            else -> reason
        }
        // Resetting while already IDLE has a blank previous user, so no end report fires.
        if (prevUser.isNotBlank()) onCallEnded?.invoke(prevUser, dur, effectiveReason)
    }

    /**
     * Public teardown that reports ENDED, subject to the same reason mapping as the other endings.
     */
    fun reset() = resetInternal(EndReason.ENDED)

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun sendSignal(type: String, to: String) {
        // Signals carry only type, sender and recipient; the sender name is read from preferences
        // on each send.
        val payload = JSONObject().apply {
            put("type", type)
            put("from", PreferenceManager.getUsername())
            put("to",   to)
        }.toString()
        WebSocketManager.sendRaw(payload)
    }

    /**
     * The SupervisorJob keeps one failing coroutine, such as a frame decode, from cancelling the
     * audio loops that share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
