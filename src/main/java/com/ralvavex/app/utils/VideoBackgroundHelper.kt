/*
 * Uses the same deferred start on a SurfaceView: applyPath() either starts at once or stores the
 * path until surfaceCreated fires. startVideo() then prepares a MediaPlayer asynchronously against
 * the view's holder. surfaceReady and pendingPath are shared between the holder callback and the
 * public calls, and every path that ends playback goes through stopVideo(). The display surface
 * belongs to the SurfaceView, so only the player is released here.
 */
package com.ralvavex.app.utils

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import java.io.File

/**
 * Plays a muted, looping video on a SurfaceView.
 */
class VideoBackgroundHelper(
    private val context: Context,
    private val surfaceView: SurfaceView
) {
    /**
     * Created in startVideo() and released only in stopVideo(); null means nothing is playing or
     * preparing.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var surfaceReady = false
    private var pendingPath: String? = null

    init {
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surfaceReady = true
                // Uses the holder passed to the callback, whose surface now exists.
                pendingPath?.let { startVideo(it, holder) }
                pendingPath = null
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            // Tearing down here keeps the player from drawing to a surface that is going away.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                surfaceReady = false
                stopVideo()
            }
        })
    }

    fun applyPath(path: String?) {
        stopVideo()
        // Only null and existence are checked; a file MediaPlayer cannot play ends up in the error
        // listener or in the catch in startVideo().
        if (path == null || !File(path).exists()) {
            surfaceView.visibility = View.GONE
            return
        }
        surfaceView.visibility = View.VISIBLE
        if (surfaceReady) {
            startVideo(path, surfaceView.holder)
        } else {
            // surfaceCreated will start it
            pendingPath = path
        }
    }

    private fun startVideo(path: String, holder: SurfaceHolder) {
        // Any earlier player is released first, so two players never share the holder.
        stopVideo()
        try {
            // Stored at once, so stopVideo() releases it even when the setup below throws.
            val mp = MediaPlayer().also { mediaPlayer = it }.apply {
                setDataSource(context, Uri.fromFile(File(path)))
                // Sends output to the holder's surface, which the SurfaceView owns.
                setDisplay(holder)
                isLooping = true
                setVolume(0f, 0f)
                setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                setOnPreparedListener { player ->
                    if (surfaceReady) {
                        try {
                            player.start()
                        } catch (_: Exception) {
                        }
                    } else {
                        stopVideo()
                    }
                }
                setOnErrorListener { _, _, _ ->
                    stopVideo()
                    // Returning true below marks the error as handled; hiding the view leaves no
                    // blank surface on screen.
                    surfaceView.visibility = View.GONE
                    true
                }
                prepareAsync()
            }
            mediaPlayer = mp
        } catch (_: Exception) {
            stopVideo()
            surfaceView.visibility = View.GONE
        }
    }

    private fun stopVideo() {
        // Steps are guarded separately, so an IllegalStateException from stop() on an unprepared
        // player still lets release() run.
        mediaPlayer?.let {
            try {
                it.stop()
            } catch (_: Exception) {
            }
            try {
                it.reset()
            } catch (_: Exception) {
            }
            try {
                it.release()
            } catch (_: Exception) {
            }
        }
        mediaPlayer = null
    }

    /**
     * Also drops any pending path, so a later surfaceCreated starts nothing; the holder callback
     * stays registered.
     */
    fun release() {
        stopVideo()
        pendingPath = null
    }
}
