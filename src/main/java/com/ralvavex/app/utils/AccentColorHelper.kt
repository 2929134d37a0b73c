package com.ralvavex.app.utils

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout

/**
 * Walks the entire view tree of a screen and replaces every currently-displayed
 * instance of [oldAccent] with [accentColor].  Safe to call repeatedly.
 */
object AccentColorHelper {

    // The factory gold colour used as the "old" accent when not yet customised
    val GOLD: Int = Color.parseColor("#D4AF37")

    /** Re-tint every recognisable accent element on [root]. */
    fun apply(root: View, accentColor: Int, oldAccent: Int = GOLD) {
        // One ColorStateList is built per call and shared by every view tinted in this walk.
        val csl = ColorStateList.valueOf(accentColor)
        walk(root, accentColor, csl, oldAccent)
    }

    private fun walk(view: View, accent: Int, csl: ColorStateList, old: Int) {
        tint(view, accent, csl, old)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) walk(view.getChildAt(i), accent, csl, old)
        }
    }

    // ── Per-widget logic ──────────────────────────────────────────────────

    private fun tint(view: View, accent: Int, csl: ColorStateList, old: Int) {
        // Only the first matching branch runs, so subclasses must come before their bases.
        // FloatingActionButton is an ImageView, and SwitchCompat and MaterialButton are TextViews.
        when (view) {
            is TabLayout -> {
                view.setSelectedTabIndicatorColor(accent)
                // The existing unselected colour is kept, with gray if none is set. Only the
                // selected colour becomes the accent.
                val unselected = view.tabTextColors?.defaultColor ?: Color.GRAY
                view.setTabTextColors(unselected, accent)
            }
            is CardView -> {
                // Cards that use the accent colour as background
                if (isAccentColor(view.cardBackgroundColor, old))
                    view.setCardBackgroundColor(accent)
            }
            is FloatingActionButton -> {
                if (isAccentColor(view.backgroundTintList, old)) view.backgroundTintList = csl
                if (isAccentColor(view.imageTintList, old))     view.imageTintList = csl
            }
            is SwitchCompat -> {
                // Build an explicit ColorStateList so the switch always shows
                // the accent alongside the OFF state.
                val r = Color.red(accent); val g = Color.green(accent); val b = Color.blue(accent)
                // Thumb: solid accent when on, dimmed accent when off
                val thumbOn  = accent
                // Alphas are 0xA0 = 160/255 (about 63%), 0x78 = 120 (about 47%) and 0x3C = 60
                // (about 24%), all on the accent's RGB.
                val thumbOff = Color.argb(0xA0, r, g, b)
                // Track: semi-transparent when on, very dim when off
                val trackOn  = Color.argb(0x78, r, g, b)
                val trackOff = Color.argb(0x3C, r, g, b)
                // Switches are retinted whatever their current colour. The first state set matches
                // checked and the negated one matches unchecked.
                view.thumbTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked),
                            intArrayOf(-android.R.attr.state_checked)),
                    intArrayOf(thumbOn, thumbOff))
                view.trackTintList = ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_checked),
                            intArrayOf(-android.R.attr.state_checked)),
                    intArrayOf(trackOn, trackOff))
            }
            is SeekBar -> {
                // Seek bars are retinted whether or not they currently use the accent.
                view.progressTintList = csl
                view.thumbTintList    = csl
            }
            is ImageView -> {
                if (isAccentColor(view.imageTintList, old)) view.imageTintList = csl
            }
            is MaterialButton -> {
                // Buttons whose text or background uses the accent colour
                if (isAccentText(view, old)) view.setTextColor(csl)
                if (isAccentColor(view.backgroundTintList, old))
                    view.backgroundTintList = csl
            }
            is TextView -> {
                // Highlight labels that use the accent colour directly
                if (isAccentTextColor(view.currentTextColor, old))
                    view.setTextColor(accent)
            }
        }
    }

    // ── Text colour ───────────────────────────────────────────────────────

    /**
     * Walk [root] and replace every explicit (non-danger) text colour with
     * [textColor].  Pass null to restore the default off-white (#F0F0F5).
     */
    fun applyTextColor(root: View, textColor: Int?) {
        walkText(root, textColor)
    }

    private fun walkText(view: View, textColor: Int?) {
        // Leave MaterialButton alone here – it is handled separately below
        if (view is TextView && view !is MaterialButton && !isDangerColor(view.currentTextColor)) {
            if (textColor != null) {
                view.setTextColor(textColor)
            } else {
                // Restore default off-white
                view.setTextColor(Color.parseColor("#F0F0F5"))
            }
        }
        // For MaterialButton: only override if the button has a non-danger
        // colour AND textColor is set.
        if (view is MaterialButton && !isDangerColor(view.currentTextColor)) {
            // Unlike plain TextViews, a null colour leaves button text as it is rather than
            // resetting it.
            if (textColor != null) view.setTextColor(textColor)
            // null → leave button text colour untouched
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) walkText(view.getChildAt(i), textColor)
        }
    }

    /** True when the colour is close to the app's danger red (#CF6679). */
    private fun isDangerColor(c: Int): Boolean {
        val dr = Color.red(DANGER); val dg = Color.green(DANGER); val db = Color.blue(DANGER)
        val cr = Color.red(c); val cg = Color.green(c); val cb = Color.blue(c)
        // Each channel must be within 39 of DANGER (207, 102, 121). For example, (240, 102, 121)
        // differs by 33 in red and counts as danger.
        return Math.abs(cr - dr) < 40 && Math.abs(cg - dg) < 40 && Math.abs(cb - db) < 40
    }

    /** Returns DANGER for normal colours, but swaps to orange if the chosen accent is too close. */
    fun safeDangerColor(accentColor: Int): Int {
        val ar = Color.red(accentColor); val ag = Color.green(accentColor); val ab = Color.blue(accentColor)
        val dr = Color.red(DANGER);        val dg = Color.green(DANGER);        val db = Color.blue(DANGER)
        // This uses a wider tolerance of 60 than isDangerColor. For example, accent #E05070 (224,
        // 80, 112) differs by 17, 22 and 9, so orange is returned.
        val closeToDanger = Math.abs(ar - dr) < 60 && Math.abs(ag - dg) < 60 && Math.abs(ab - db) < 60
        return if (closeToDanger) Color.parseColor("#FF8C00") else DANGER
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun isAccentColor(csl: ColorStateList?, old: Int): Boolean {
        if (csl == null) return false
        // Alpha is forced opaque, so only RGB is compared. A translucent 0x80D4AF37 becomes
        // 0xFFD4AF37 and matches GOLD.
        val c = csl.defaultColor or 0xFF000000.toInt()
        // GOLD always matches as well as old. Elements still in the factory colour are retinted
        // even after the accent has changed before.
        return c == (GOLD or 0xFF000000.toInt()) || c == (old or 0xFF000000.toInt())
    }

    private fun isAccentText(tv: MaterialButton, old: Int): Boolean =
        isAccentTextColor(tv.currentTextColor, old)

    private fun isAccentTextColor(textColor: Int, old: Int): Boolean {
        val c = textColor or 0xFF000000.toInt()
        return c == (GOLD or 0xFF000000.toInt()) || c == (old or 0xFF000000.toInt())
    }

    // Danger red
    private val DANGER = Color.parseColor("#CF6679")
}
