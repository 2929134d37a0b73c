/*
 * A URL span whose click hands the URL to the adapter's onOpenUrl callback when one is set.
 * Otherwise it opens the URL in a new task and ignores launch failures.
 */
package com.ralvavex.app.ui.chat

import android.content.Intent
import android.net.Uri
import android.text.style.URLSpan
import android.view.View

internal class LinkSpan(private val u: String, private val adapter: MessageAdapter) : URLSpan(u) {
    override fun onClick(widget: View) {
        adapter.onOpenUrl?.invoke(u) ?: run {
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(u)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            try { widget.context.startActivity(i) } catch (e: Exception) {}
        }
    }
}
