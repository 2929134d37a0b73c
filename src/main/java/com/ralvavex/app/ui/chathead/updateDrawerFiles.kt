package com.ralvavex.app.ui.chathead

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvavex.app.repository.SharedFileInfo
import com.ralvavex.app.ui.chat.SharedFilesAdapter
import kotlin.jvm.internal.Ref

/**
 * Keeps [files] as the drawer's full list and shows the part the selected tab asks for
 * (0 all, 1 images, 2 videos, 3 other files); with none to show, "No files yet" takes the list's
 * place. Main thread only.
 */
internal fun updateDrawerFiles(
    allDrawerFiles: Ref.ObjectRef<List<SharedFileInfo>>,
    files: List<SharedFileInfo>,
    drawerTab: Ref.IntRef,
    filesAdapter: SharedFilesAdapter,
    tvNoFiles: TextView,
    filesRecycler: RecyclerView
) {
    allDrawerFiles.element = files
    val shown = files.filter {
        val image = it.mimeType.startsWith("image/")
        val video = it.mimeType.startsWith("video/")
        when (drawerTab.element) {
            1 -> image
            2 -> video
            3 -> !image && !video
            else -> true
        }
    }
    filesAdapter.submitList(shown)
    tvNoFiles.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
    filesRecycler.visibility = if (shown.isEmpty()) View.GONE else View.VISIBLE
}
