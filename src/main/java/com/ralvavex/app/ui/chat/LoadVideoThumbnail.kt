/*
 * Fetches a video's first frame, stores it in the adapter's thumbCache under the URL, and shows
 * it. A null result changes nothing.
 */
package com.ralvavex.app.ui.chat

import android.widget.ImageView

internal suspend fun loadVideoThumbnail(
    imageView: ImageView,
    adapter: MessageAdapter,
    url: String
) {
    val bmp = fetchVideoThumbnail(url, adapter, imageView.context)
    if (bmp != null) {
        adapter.thumbCache.put(url, bmp)
        imageView.setImageBitmap(bmp)
    }
}
