/*
 * Builds a colour-picker dialog from a hue/saturation wheel and a brightness seek bar, seeded by
 * splitting the initial colour into HSV. Both controls call one local preview routine that
 * repaints a swatch and a hex label. When OK is pressed, the colour is recomputed from the same
 * controls and passed to the callback; Cancel passes nothing. The dialog is built once when the
 * object is created, and show() only displays it.
 */
package com.ralvavex.app.ui.common

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ralvavex.app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class HsvColorPickerDialog(
    context: Context,
    initialColor: Int,
    private val onColorSelected: (Int) -> Unit
) {
    /**
     * The lambda is invoked at once, so the views are inflated and their listeners wired a single
     * time, during construction.
     */
    private val dialog: AlertDialog = {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_hsv_color_picker, null)
        val hsvWheel  = view.findViewById<HsvWheelView>(R.id.hsvWheel)
        val sbBright  = view.findViewById<SeekBar>(R.id.sbBrightness)
        val preview   = view.findViewById<View>(R.id.viewColorPreview)
        val tvHex     = view.findViewById<TextView>(R.id.tvHexValue)

        val hsv = FloatArray(3)
        Color.colorToHSV(initialColor, hsv)
        hsvWheel.setHsv(hsv[0], hsv[1])
        sbBright.progress = (hsv[2] * 100).toInt()

        fun updatePreview() {
            val h = hsvWheel.hue
            val s = hsvWheel.saturation
            // Progress is divided by 100, matching the ×100 used when seeding it. Seeding
            // truncates, so a value of 0.557 becomes 55, and an untouched dialog can return a
            // colour a step darker than the initial one.
            val v = sbBright.progress / 100f
            val color = Color.HSVToColor(floatArrayOf(h, s, v))
            preview.setBackgroundColor(color)
            // The mask drops the alpha byte, so 0xFF3366CC is shown as "#3366CC", always with six
            // digits.
            tvHex.text = String.format("#%06X", 0xFFFFFF and color)
        }

        hsvWheel.onHsvChanged = { updatePreview() }
        sbBright.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) { updatePreview() }
            override fun onStartTrackingTouch(sb: SeekBar)  {}
            override fun onStopTrackingTouch(sb: SeekBar)   {}
        })

        updatePreview()

        MaterialAlertDialogBuilder(context)
            .setTitle("Pick Color")
            .setView(view)
            .setPositiveButton("OK") { _, _ ->
                val h = hsvWheel.hue
                val s = hsvWheel.saturation
                val v = sbBright.progress / 100f
                // This repeats the preview's computation rather than reading the swatch, so the
                // result always matches the controls at the moment of the press.
                onColorSelected(Color.HSVToColor(floatArrayOf(h, s, v)))
            }
            .setNegativeButton("Cancel", null)
            .create()
    }()

    fun show() = dialog.show()
}
