package com.ralvavex.app.ui.chat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.ralvavex.app.R
import java.util.Random

/**
 * Voice-note waveform: a row of bars whose heights come from a seed (the message id), so each
 * note always shows the same shape. Bars up to the progress fraction are drawn in gold. While
 * enabled, touching or dragging moves the progress, and lifting the finger reports the fraction
 * (0..1) to the seek-stop listener. Progress updates are ignored while the user drags.
 */
class WaveformView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val bars = FloatArray(BAR_COUNT) { 0.5f }
    private var progress = 0f
    private var dragging = false
    private var onSeekStop: ((Float) -> Unit)? = null
    private val playedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.color_gold) }
    private val restPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.color_text_secondary) }

    /** Sets the bar heights from [seed]; the same seed always gives the same waveform. */
    fun setSeed(seed: String) {
        val rnd = Random(seed.hashCode().toLong())
        for (i in bars.indices) bars[i] = 0.25f + 0.75f * rnd.nextFloat()
        invalidate()
    }

    /** Shows [f] (clamped to 0..1) of the note as played, unless the user is dragging. */
    fun setProgressFraction(f: Float) {
        if (dragging) return
        progress = f.coerceIn(0f, 1f)
        invalidate()
    }

    /** [listener] gets the fraction where a touch on the waveform ended. */
    fun setOnSeekStop(listener: (Float) -> Unit) {
        onSeekStop = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        if (w <= 0 || h <= 0) return
        val slot = w / BAR_COUNT.toFloat()
        val barW = slot * 0.6f
        val radius = barW / 2f
        val alpha = if (isEnabled) 255 else 100
        playedPaint.alpha = alpha
        restPaint.alpha = alpha
        for (i in bars.indices) {
            val barH = (bars[i] * h).coerceAtLeast(barW)
            val left = paddingLeft + i * slot + (slot - barW) / 2f
            val top = paddingTop + (h - barH) / 2f
            val paint = if ((i + 0.5f) / BAR_COUNT <= progress) playedPaint else restPaint
            canvas.drawRoundRect(left, top, left + barW, top + barH, radius, radius, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        val w = (width - paddingLeft - paddingRight).coerceAtLeast(1)
        val f = ((event.x - paddingLeft) / w).coerceIn(0f, 1f)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                dragging = true
                progress = f
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                dragging = false
                progress = f
                invalidate()
                performClick()
                onSeekStop?.invoke(f)
            }
            MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private companion object {
        const val BAR_COUNT = 36
    }
}
