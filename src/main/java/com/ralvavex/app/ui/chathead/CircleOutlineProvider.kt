package com.ralvavex.app.ui.chathead

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

// Circular outline for the switcher drag ghost, so the view clips to a circle.
private class CircleOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(v: View, outline: Outline) {
        // At least 1px each way keeps the oval non-empty before layout.
        outline.setOval(0, 0, v.width.coerceAtLeast(1), v.height.coerceAtLeast(1))
    }
}
