/*
 * Shows the attachments of one conversation in a bottom sheet, split into four tabs by MIME type.
 * The contact name travels in the fragment arguments set by newInstance. onViewCreated wires up
 * the list, the send button and the tabs, then loadFiles reads the attachment rows once on the IO
 * dispatcher into allFiles. Every load and tab change ends in updateList, which filters allFiles
 * by currentTab. Both user actions go to the host-set listener and then dismiss the sheet.
 */
package com.ralvavex.app.ui.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.databinding.BottomSheetSharedFilesBinding
import com.ralvavex.app.repository.SharedFileInfo
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Bottom sheet listing every attachment exchanged in a conversation, filterable by
 * All / Images / Videos / Files, with a send-file action delegated to the [Listener].
 */
class SharedFilesBottomSheet : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "SharedFilesBottomSheet"
        private const val ARG_CONTACT = "contact"

        fun newInstance(contactUsername: String): SharedFilesBottomSheet {
            return SharedFilesBottomSheet().apply {
                arguments = Bundle().apply { putString(ARG_CONTACT, contactUsername) }
            }
        }
    }

    interface Listener {
        fun onSendFileClicked()
        fun onDownloadFileFromDrawer(info: SharedFileInfo)
    }

    /**
     * Set by the host after creation; when null, tapping send or a file still dismisses the sheet
     * but reports nothing.
     */
    var listener: Listener? = null

    private var _binding: BottomSheetSharedFilesBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it while _binding is null throws
     * NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * Unfiltered result of loadFiles; each tab switch refilters this list instead of querying
     * again.
     */
    private var allFiles: List<SharedFileInfo> = emptyList()
    private var currentTab = 0
    private lateinit var adapter: SharedFilesAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = BottomSheetSharedFilesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter must exist before loadFiles runs, because updateList submits to this
        // lateinit property.
        adapter = SharedFilesAdapter { file ->
            listener?.onDownloadFileFromDrawer(file)
            dismiss()
        }
        binding.rvSharedFiles.layoutManager = LinearLayoutManager(requireContext())
        binding.rvSharedFiles.adapter = adapter

        binding.btnSendFile.setOnClickListener {
            listener?.onSendFileClicked()
            dismiss()
        }

        // Build tabs programmatically.
        listOf("All", "Images", "Videos", "Files").forEach { label ->
            binding.tabLayoutFiles.addTab(binding.tabLayoutFiles.newTab().setText(label))
        }
        binding.tabLayoutFiles.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                currentTab = tab?.position ?: 0
                updateList()
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        })

        loadFiles()
    }

    /** Loads the conversation's attachments once and shows them. */
    private fun loadFiles() {
        // A missing or blank contact returns early, leaving allFiles empty and the list as
        // inflated.
        val contact = arguments?.getString(ARG_CONTACT)?.takeIf { it.isNotBlank() } ?: return
        lifecycleScope.launch {
            // Take the first emission of the attachments query.
            val messages = withContext(Dispatchers.IO) {
                // Only the first emission is used, so attachments added while the sheet is open
                // appear only after it is reopened.
                RalvavexApp.database.messageDao().getAttachmentsForConversation(contact).first()
            }

            allFiles = messages.mapNotNull { msg ->
                val attId = msg.attachmentId ?: return@mapNotNull null
                SharedFileInfo(
                    fileId = attId,
                    fileName = msg.attachmentName ?: "file",
                    mimeType = msg.attachmentMime ?: "application/octet-stream",
                    size = msg.attachmentSize,
                    uploadedBy = msg.fromUser,
                    uploadedAt = msg.timestamp
                )
            }
            updateList()
        }
    }

    private fun updateList() {
        val filtered = when (currentTab) {
            1 -> allFiles.filter { it.mimeType.startsWith("image/") }
            2 -> allFiles.filter { it.mimeType.startsWith("video/") }
            // Files is the complement of the two other filters: application/pdf shows here, while
            // image/png does not.
            3 -> allFiles.filter {
                !it.mimeType.startsWith("image/") && !it.mimeType.startsWith("video/")
            }
            else -> allFiles
        }

        adapter.submitList(filtered)
        // An empty result hides the list and shows the no-files text, for example on the Videos
        // tab when only images were shared.
        binding.tvNoFiles.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        binding.rvSharedFiles.visibility = if (filtered.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
