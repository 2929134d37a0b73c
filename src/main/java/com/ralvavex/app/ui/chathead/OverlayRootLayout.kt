package com.ralvavex.app.ui.chathead

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Root of the chat-head chat window (layout_chat_head_overlay). The window is touch-modal, so a
 * tap outside it arrives here out of bounds; that tap, or BACK, calls [onDismiss], which folds the
 * window back into the bubble. With no [onDismiss] set, both go on as usual.
 */
class OverlayRootLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    var onDismiss: (() -> Unit)? = null

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val dismiss = onDismiss
        if (dismiss != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            // The down event is swallowed too, so nothing behind reacts to half a BACK press.
            if (event.action == KeyEvent.ACTION_UP) dismiss()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val dismiss = onDismiss
        val outside = ev.actionMasked == MotionEvent.ACTION_OUTSIDE ||
            (ev.actionMasked == MotionEvent.ACTION_UP &&
                (ev.x < 0 || ev.y < 0 || ev.x > width || ev.y > height))
        if (dismiss != null && outside) {
            dismiss()
            return true
        }
        return super.dispatchTouchEvent(ev)
    }
}
