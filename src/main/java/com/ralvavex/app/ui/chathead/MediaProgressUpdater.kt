package com.ralvavex.app.ui.chathead

import android.os.Handler
import android.widget.TextView
import android.widget.VideoView
import kotlin.jvm.internal.Ref

// ================================================================
// PROGRESS UPDATER — guarded by identity check so stale runnables
// die when the overlay is replaced or closed.
// ================================================================

class MediaProgressUpdater(
                private val service: ChatHeadService,
                private val container: OverlayMediaContainer,
                private val userSeeking: Ref.BooleanRef,
                private val videoView: VideoView,
                private val seek: android.widget.SeekBar,
                private val tvPos: TextView,
                private val ctrlHandler: Handler
            ) : Runnable {
                /**
                 * Reschedules itself every 500 ms with no other stop condition. Closing or
                 * replacing the overlay is the only thing that ends the loop.
                 */
                override fun run() {
                    // Stop once the overlay was closed or replaced
                    if (service.mediaOverlayView !== container) return
                    try {
                        // Skipped during a drag or when paused, so the bar keeps its last
                        // position.
                        if (!userSeeking.element && videoView.isPlaying) {
                            seek.progress = videoView.currentPosition
                            tvPos.text = formatTime(videoView.currentPosition)
                        }
                    } catch (_: Exception) {}
                    // Continue polling every 500 ms
                    ctrlHandler.postDelayed(this, 500)
                }
            }
