/*
 * Plays a local video file muted and looping on a TextureView, optionally with an ImageView cover
 * that stays in front until the first frame is ready. play() checks the path, then either starts
 * at once or stores it in pendingPath until the texture listener reports the surface available.
 * start() builds a Surface and a MediaPlayer and prepares it asynchronously. The prepared, error
 * and texture-destroyed callbacks and every public call end playback through stop(), which
 * releases the player and the Surface together.
 */
package com.ralvavex.app.utils

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import java.io.File

class MutedLoopVideoHelper(
    private val context: Context,
    private val textureView: TextureView
) {
    /**
     * Created in start() along with surface and released only by stop(); null means nothing is
     * playing or preparing.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var surface: Surface? = null
    /**
     * Set by the texture listener, or by play() when the view is already available; start() clears
     * it when the texture turns out to be missing.
     */
    private var surfaceReady = false
    /**
     * Path waiting for a surface; onSurfaceTextureAvailable consumes it once, and start() stores
     * it again if the texture is still null.
     */
    private var pendingPath: String? = null
    /**
     * Kept so the prepared callback, which runs later, can hide the cover once playback begins.
     */
    private var coverImage: ImageView? = null

    init {
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                surfaceReady = true
                // Cleared before start() so that start() can store it again if the texture is
                // still missing.
                pendingPath?.let {
                    pendingPath = null
                    start(it)
                }
            }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) = Unit
            // Playback stops before the texture goes away; returning true lets the TextureView
            // release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                surfaceReady = false
                stop()
                return true
            }
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
        }
    }

    /**
     * Example: an existing "/files/intro.MP4" passes because isVideoPath lowercases; "clip.gif" or
     * a missing file hides the texture and leaves the cover as it was.
     */
    fun play(path: String?, imageView: ImageView? = null) {
        stop()
        coverImage = imageView
        if (path.isNullOrBlank() || !File(path).exists() || !ProfileMediaHelper.isVideoPath(path)) {
            textureView.visibility = View.GONE
            return
        }
        textureView.visibility = View.VISIBLE
        // The cover sits in front of the texture until the prepared callback hides it; without a
        // drawable there is nothing to show, so it is hidden.
        imageView?.let {
            if (it.drawable != null) {
                it.visibility = View.VISIBLE
                it.bringToFront()
            } else {
                it.visibility = View.GONE
            }
        }
        if (surfaceReady && textureView.surfaceTexture != null) {
            start(path)
        } else if (textureView.isAvailable && textureView.surfaceTexture != null) {
            surfaceReady = true
            start(path)
        } else {
            pendingPath = path
        }
    }

    fun clear(imageView: ImageView? = null) {
        stop()
        pendingPath = null
        textureView.visibility = View.GONE
        imageView?.visibility = View.VISIBLE
        coverImage = null
    }

    private fun start(path: String) {
        stop()
        // A missing texture turns the call back into a pending one for onSurfaceTextureAvailable.
        val st = textureView.surfaceTexture ?: run {
            pendingPath = path
            surfaceReady = false
            return
        }
        try {
            // Both are stored at once, so stop() releases them even when the setup below throws.
            val surface = Surface(st).also { this.surface = it }
            val mp = MediaPlayer().also { mediaPlayer = it }.apply {
                setDataSource(context, Uri.fromFile(File(path)))
                setSurface(surface)
                isLooping = true
                setVolume(0f, 0f)
                setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                setOnPreparedListener { p ->
                    try {
                        // The texture can be destroyed during preparation; starting then would
                        // draw to a released surface, so the player is torn down instead.
                        if (!surfaceReady) {
                            this@MutedLoopVideoHelper.stop()
                            return@setOnPreparedListener
                        }
                        p.start()
                        textureView.visibility = View.VISIBLE
                        textureView.bringToFront()
                        coverImage?.visibility = View.GONE
                    } catch (_: Exception) {
                    }
                }
                // Returning true marks the error as handled, so MediaPlayer does not also report
                // completion.
                setOnErrorListener { _, _, _ ->
                    this@MutedLoopVideoHelper.stop()
                    textureView.visibility = View.GONE
                    true
                }
                // Returns at once; playback begins only in the prepared callback above.
                prepareAsync()
            }
            mediaPlayer = mp
        } catch (_: Exception) {
            // Any setup failure, such as an unreadable data source, releases whatever was built
            // and hides the texture.
            stop()
            textureView.visibility = View.GONE
        }
    }

    private fun stop() {
        // Each step is guarded on its own, because stop() throws IllegalStateException on a player
        // that never finished preparing, and that must not skip release().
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
        // Only the Surface wrapper is released here; the SurfaceTexture itself stays with the
        // view.
        surface?.release()
        surface = null
    }

    /**
     * Unlike clear(), this leaves view visibility untouched, and the texture listener stays
     * installed.
     */
    fun release() {
        stop()
        pendingPath = null
        coverImage = null
    }
}
