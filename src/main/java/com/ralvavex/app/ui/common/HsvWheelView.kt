/*
 * Draws a disc where angle is hue and distance from the centre is saturation. A sweep gradient of
 * fully saturated hues is overlaid by a radial white-to-transparent gradient, so the centre fades
 * to white. Centre, radius and both shaders are set in onSizeChanged, so they follow the view's
 * size. A touch on the disc, or within 20px of its rim, is turned into hue and saturation, redraws
 * the thumb and fires onHsvChanged. setHsv sets the values from code, and hsvToXy maps them back
 * to a point for the thumb.
 */
package com.ralvavex.app.ui.common

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class HsvWheelView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    var hue        = 0f        // 0-360
        private set
    var saturation = 1f        // 0-1
        private set
    var onHsvChanged: (() -> Unit)? = null

    private val huePaint  = Paint(Paint.ANTI_ALIAS_FLAG)
    private val satPaint  = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 4f; color = Color.WHITE
    }
    private val thumbShadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 6f; color = Color.BLACK; alpha = 100
    }
    private var cx = 0f; private var cy = 0f; private var radius = 0f

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        cx = w / 2f; cy = h / 2f
        // The radius is the smaller half-dimension less 4px, so a 200x300 view gives a centre of
        // (100,150) and a radius of 96.
        radius = min(cx, cy) - 4f
        buildHueShader()
        buildSatShader()
    }

    private fun buildHueShader() {
        // There are 361 stops, for hues 0..360, so the sweep starts and ends on the same red and
        // shows no seam. Null positions spread the stops evenly.
        val colors = IntArray(361) { Color.HSVToColor(floatArrayOf(it.toFloat(), 1f, 1f)) }
        huePaint.shader = SweepGradient(cx, cy, colors, null)
    }

    private fun buildSatShader() {
        satPaint.shader = RadialGradient(cx, cy, radius, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawCircle(cx, cy, radius, huePaint)
        canvas.drawCircle(cx, cy, radius, satPaint)
        val (tx, ty) = hsvToXy(hue, saturation)
        canvas.drawCircle(tx, ty, 12f, thumbShadow)
        canvas.drawCircle(tx, ty, 12f, thumbPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
            val dx = event.x - cx; val dy = event.y - cy
            val dist = sqrt(dx * dx + dy * dy)
            if (dist <= radius + 20f) {
                // With y pointing down, atan2 measures angles clockwise from 3 o'clock, matching
                // the sweep gradient. Adding 360 and taking the remainder maps -180..180 to
                // 0..360, so a touch straight up (dx 0, dy -50) gives -90, which becomes 270.
                hue        = (atan2(dy, dx) * 180f / PI.toFloat() + 360f) % 360f
                // A touch in the 20px margin past the rim clamps to full saturation.
                saturation = (dist / radius).coerceIn(0f, 1f)
                invalidate()
                onHsvChanged?.invoke()
            }
        }
        // Returning true even for touches off the disc keeps MOVE events coming after a DOWN.
        return true
    }

    /**
     * Unlike touches, this does not invoke onHsvChanged and does no range check.
     */
    fun setHsv(h: Float, s: Float) { hue = h; saturation = s; invalidate() }

    private fun hsvToXy(h: Float, s: Float): Pair<Float, Float> {
        val angle = h * PI.toFloat() / 180f
        // For hue 90, saturation 0.5 and radius 96, the thumb sits 48px straight below the centre.
        return (cx + cos(angle) * s * radius) to (cy + sin(angle) * s * radius)
    }
}
