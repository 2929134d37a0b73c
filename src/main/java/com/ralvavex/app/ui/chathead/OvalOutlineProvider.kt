package com.ralvavex.app.ui.chathead

import android.view.View
import android.view.ViewOutlineProvider

// ================================================================
// OVAL OUTLINE PROVIDER — clips the overlay stack switcher image
// into an ellipse/circle.
// ================================================================

class OvalOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(v: View, outline: android.graphics.Outline) {
        // Before layout the width and height can be 0. The floor of 1 keeps the oval non-empty.
        outline.setOval(0, 0, v.width.coerceAtLeast(1), v.height.coerceAtLeast(1))
    }
}
