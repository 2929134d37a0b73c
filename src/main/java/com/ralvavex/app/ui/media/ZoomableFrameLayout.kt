package com.ralvavex.app.ui.media

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout

/**
 * Frame that pinch-zooms (1× to 4×) and pans its first child, e.g. a video surface, by scaling and
 * translating it; a double tap resets it. The child is never dragged past its own edges.
 * Touches still reach the child.
 */
class ZoomableFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var zoom = 1f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoom = (zoom * detector.scaleFactor).coerceIn(1f, MAX_ZOOM)
            moveChild(0f, 0f)
            return true
        }
    })

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (zoom <= 1f) return false
            moveChild(-dx, -dy)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            resetZoom()
            return true
        }
    })

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(ev)
        gestures.onTouchEvent(ev)
        parent?.requestDisallowInterceptTouchEvent(zoom > 1f || ev.pointerCount > 1)
        super.dispatchTouchEvent(ev)
        // Claims the whole gesture so the detectors see every event of it.
        return true
    }

    /** Back to 1×, centred. */
    fun resetZoom() {
        zoom = 1f
        getChildAt(0)?.apply { scaleX = 1f; scaleY = 1f; translationX = 0f; translationY = 0f }
    }

    private fun moveChild(dx: Float, dy: Float) {
        val child = getChildAt(0) ?: return
        child.scaleX = zoom
        child.scaleY = zoom
        // Scaling is about the child's centre, so it may move by half the extra size each way.
        val maxX = child.width * (zoom - 1f) / 2f
        val maxY = child.height * (zoom - 1f) / 2f
        child.translationX = (child.translationX + dx).coerceIn(-maxX, maxX)
        child.translationY = (child.translationY + dy).coerceIn(-maxY, maxY)
    }

    private companion object {
        const val MAX_ZOOM = 4f
    }
}
