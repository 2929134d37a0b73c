/*
 * Fetches preview data for a URL, fills the domain, title and optional description views, and
 * loads the preview image with Coil. It then sets up touch handling on the preview layout so that
 * a tap opens the URL and a long press copies it. The touch state is held in locals captured by
 * the listener: the down position and the long-press flag. A main-looper Handler runs the delayed
 * copy.
 */
package com.ralvavex.app.ui.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import coil.Coil
import coil.request.ImageRequest
import com.ralvavex.app.utils.LinkPreviewHelper
import kotlin.math.abs

internal suspend fun applyLinkPreview(
    url: String,
    tvDomain: TextView,
    tvTitle: TextView,
    tvDesc: TextView,
    imageView: ImageView,
    previewLayout: ViewGroup,
    adapter: MessageAdapter
) {
    // A failed fetch or a blank title returns before anything is set, so the layout's visibility
    // is left unchanged.
    val data = LinkPreviewHelper.fetch(url) ?: return
    if (data.title.isNullOrBlank()) return
    tvDomain.text = data.domain
    tvTitle.text  = data.title
    if (!data.description.isNullOrBlank()) { tvDesc.text = data.description; tvDesc.visibility = VISIBLE }
    else { tvDesc.visibility = GONE }
    data.imageUrl?.let { imgUrl ->
        val loader = Coil.imageLoader(imageView.context)
        val request = ImageRequest.Builder(imageView.context)
            .data(imgUrl)
            .target(imageView)
            .listener(PreviewImageListener(imageView, imageView))
            .build()
        loader.enqueue(request)
    }
    // Touch-based long press: a long press copies the URL, a tap opens it
    var isLongPress = false
    val longPressMs = ViewConfiguration.getLongPressTimeout().toLong()
    val handler = android.os.Handler(android.os.Looper.getMainLooper())
    // Where the finger went down, and how far it may drift (the system touch slop) and still press.
    var downX = 0f
    var downY = 0f
    val slop = ViewConfiguration.get(previewLayout.context).scaledTouchSlop
    val longPressRunnable = Runnable {
        isLongPress = true
        val cm = previewLayout.context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        cm.setPrimaryClip(android.content.ClipData.newPlainText("URL", url))
        Toast.makeText(previewLayout.context, "Link copied", Toast.LENGTH_SHORT).show()
    }
    previewLayout.setOnTouchListener { _, ev ->
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                isLongPress = false
                downX = ev.x; downY = ev.y
                // The copy runs only if no up, cancel or slop-exceeding move removes it before the
                // system long-press timeout ends.
                handler.postDelayed(longPressRunnable, longPressMs)
                true
            }
            MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(longPressRunnable)
                if (!isLongPress) {
                    // If the adapter has no onOpenUrl callback, the URL is opened with an
                    // ACTION_VIEW intent instead.
                    adapter.onOpenUrl?.invoke(url) ?: run {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                        // The new-task flag lets a context that is not an activity start the
                        // intent, and any launch failure is swallowed.
                        try { previewLayout.context.startActivity(i) } catch (e: Exception) {}
                    }
                }
                // The flag is reset so the next gesture starts out as a tap.
                isLongPress = false
                true
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_MOVE -> {
                // A cancel, or a move past the touch slop, cancels the pending copy; a finger's
                // jitter does not. Returning false leaves the event for other handlers.
                if (ev.action == MotionEvent.ACTION_CANCEL ||
                    abs(ev.x - downX) > slop || abs(ev.y - downY) > slop) {
                    handler.removeCallbacks(longPressRunnable)
                    isLongPress = false
                }
                false
            }
            else -> false
        }
    }
    // The layout is shown only after the views are filled and the listener is attached.
    previewLayout.visibility = VISIBLE
}
