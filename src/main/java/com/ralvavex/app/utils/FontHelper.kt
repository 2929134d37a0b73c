package com.ralvavex.app.utils

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Applies the chosen system font family to the text of a view tree. */
object FontHelper {

    /** Sets [family] on every TextView under [root], keeping each one's bold/italic style. */
    fun apply(root: View, family: String) {
        if (root is TextView) root.typeface = Typeface.create(family, root.typeface?.style ?: Typeface.NORMAL)
        if (root is ViewGroup) for (i in 0 until root.childCount) apply(root.getChildAt(i), family)
    }

    /** Whether the device has [family]: an unknown family falls back to the default typeface. */
    fun isFamilyAvailable(family: String): Boolean =
        family == "sans-serif" || Typeface.create(family, Typeface.NORMAL) != Typeface.DEFAULT
}
