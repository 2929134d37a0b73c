/*
 * Fetches a contact's shared file list on the caller's dispatcher, then hands it to
 * updateDrawerFiles on the main thread together with the drawer's file holder, tab, adapter, empty
 * label and list.
 */
package com.ralvavex.app.ui.chathead

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvavex.app.repository.FileRepository
import com.ralvavex.app.repository.SharedFileInfo
import com.ralvavex.app.ui.chat.SharedFilesAdapter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers

internal suspend fun loadSharedFiles(
    contactId: String,
    allDrawerFiles: Ref.ObjectRef<List<SharedFileInfo>>,
    drawerTab: Ref.IntRef,
    filesAdapter: SharedFilesAdapter,
    tvNoFiles: TextView,
    filesRecycler: RecyclerView
) {
    val files = FileRepository.getSharedFiles(contactId)
    // Only the fetch stays off the main thread, since the view updates must run on it.
    kotlinx.coroutines.withContext(Dispatchers.Main) {
        updateDrawerFiles(allDrawerFiles, files, drawerTab, filesAdapter, tvNoFiles, filesRecycler)
    }
}
