/*
 * Links the overlay seek bar to the video: while dragging, the label follows the thumb and the
 * shared userSeeking flag makes MediaProgressUpdater skip its updates; on release the flag clears
 * and playback seeks to the chosen position.
 */
package com.ralvavex.app.ui.chathead

import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import kotlin.jvm.internal.Ref

// ================================================================
// SEEKBAR LISTENER — drives the video time-readout and performs the
// actual seek when the user drags the progress bar.
// ================================================================

class OverlaySeekBarListener(
                private val tvPos: TextView,
                private val userSeeking: Ref.BooleanRef,
                private val videoView: VideoView
            ) : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
                    if (fromUser) tvPos.text = formatTime(p)
                }
                override fun onStartTrackingTouch(sb: SeekBar) { userSeeking.element = true }
                override fun onStopTrackingTouch(sb: SeekBar) {
                    userSeeking.element = false
                    // The progress is treated as milliseconds, the same unit MediaProgressUpdater
                    // writes from currentPosition.
                    try { videoView.seekTo(sb.progress) } catch (_: Exception) {}
                }
            }
