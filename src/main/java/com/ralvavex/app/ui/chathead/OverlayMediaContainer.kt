/*
 * Hosts the media overlay and closes it when BACK is released, by removing the service's current
 * overlay view and clearing the reference; other keys dispatch normally.
 */
package com.ralvavex.app.ui.chathead

import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.widget.FrameLayout

// ================================================================
// MEDIA OVERLAY CONTAINER — swallows BACK key to close the overlay.
// ================================================================

class OverlayMediaContainer(ctx: ContextThemeWrapper, private val service: ChatHeadService) : FrameLayout(ctx) {
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK &&
            event.action == KeyEvent.ACTION_UP) {
            service.mediaOverlayView?.let { try { service.wm.removeView(it) } catch (_: Exception) {} }
            // This reference is cleared even when removeView throws, so MediaProgressUpdater stops
            // reposting itself.
            service.mediaOverlayView = null
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
