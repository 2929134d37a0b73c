package com.ralvavex.app.ui.chat

import android.Manifest
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.recyclerview.widget.LinearLayoutManager
import coil.load
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.ralvavex.app.R
import com.ralvavex.app.databinding.ActivityChatBinding
import com.ralvavex.app.model.Message
import com.ralvavex.app.network.CallManager
import com.ralvavex.app.network.MediaAuth
import com.ralvavex.app.network.VideoCallManager
import com.ralvavex.app.notifications.NotificationHelper
import com.ralvavex.app.repository.SharedFileInfo
import com.ralvavex.app.ui.call.CallActivity
import com.ralvavex.app.ui.call.VideoCallActivity
import com.ralvavex.app.ui.media.MediaViewerActivity
import com.ralvavex.app.utils.AppUpdateHelper
import com.ralvavex.app.utils.CallConfirm
import com.ralvavex.app.utils.LinkPreviewHelper
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.ProfileMediaHelper
import com.ralvavex.app.utils.VideoBackgroundHelper
import com.ralvavex.app.utils.hide
import com.ralvavex.app.utils.show
import com.ralvavex.app.utils.toAvatarColor
import com.ralvavex.app.utils.toast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One conversation, 1:1 or group. Started with [EXTRA_CONTACT] (the contact's username, or the
 * group id for a group) and, for a group, [EXTRA_GROUP_ID] and [EXTRA_GROUP_NAME].
 *
 * Shows the messages of [ChatViewModel] through a [MessageAdapter] and sends text (optionally as a
 * "> quote\n\nreply"), files, camera photos (kept in the draft bar until sent) and voice notes
 * (sent at once from the send button, or previewed first with the play button). While the chat is
 * on screen it is the [activeChatContact] and its messages are marked read.
 */
class ChatActivity : AppCompatActivity(), SharedFilesBottomSheet.Listener {

    lateinit var binding: ActivityChatBinding

    /** The conversation id: the contact's username, or the group id of a group chat. */
    lateinit var contactName: String
        private set
    private var groupId: String? = null
    private var groupName: String? = null

    val viewModel: ChatViewModel by viewModels { viewModelFactory { initializer { ChatViewModel(contactName) } } }

    lateinit var adapter: MessageAdapter

    /** Incoming messages that arrived while the list was scrolled up (badge on the jump FAB). */
    var fabUnreadCount = 0
        private set
    /** Id of the newest message of the last list shown; the baseline for the unread badge. */
    var lastSeenNewestId: String? = null
    /** Set after the first automatic scroll to the newest message. */
    var hasAutoScrolledOnce = false

    private var draftName: String? = null
    private var draftMime = ""
    private var draftBytes: ByteArray? = null
    private var replyTo: Message? = null
    private var recorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var recordStartMs = 0L
    private var recordTimerJob: Job? = null
    private var pendingVoice: File? = null
    private var cameraUri: Uri? = null
    private var videoBg: VideoBackgroundHelper? = null
    private var onPermissionGranted: (() -> Unit)? = null

    private val filePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.uploadAndSendFile(this, uri)
    }

    private val cameraLauncher = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = cameraUri
        if (ok && uri != null) lifecycleScope.launch(Dispatchers.IO) { handleCameraResult(this@ChatActivity, uri, "image/jpeg") }
    }

    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) onPermissionGranted?.invoke() else toast("Permission denied")
        onPermissionGranted = null
    }

    /** Mirrors playback of the pending (previewed) voice note on the recording bar. */
    private val pendingVoiceListener = object : AudioPlayerManager.Listener {
        override fun onStateChanged(messageId: String, playing: Boolean, paused: Boolean) {
            if (messageId == PENDING_VOICE_ID && recorder == null)
                binding.btnPlayPendingRecording.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        }
        override fun onProgress(messageId: String, positionMs: Int, durationMs: Int, fraction: Float) {
            if (messageId == PENDING_VOICE_ID) binding.waveformPendingRecording.setProgressFraction(fraction)
        }
        override fun onCompleted(messageId: String) {
            if (messageId == PENDING_VOICE_ID) binding.waveformPendingRecording.setProgressFraction(0f)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contact = intent.getStringExtra(EXTRA_CONTACT)
        if (contact.isNullOrBlank()) { finish(); return }
        contactName = contact
        groupId = intent.getStringExtra(EXTRA_GROUP_ID)
        groupName = intent.getStringExtra(EXTRA_GROUP_NAME)
        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel.groupId = groupId
        viewModel.groupName = groupName.orEmpty()

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.btnCall.isVisible = groupId == null
        binding.btnVideoCall.isVisible = groupId == null
        binding.btnCall.setOnClickListener { startCall(contactName, video = false) }
        binding.btnVideoCall.setOnClickListener { startCall(contactName, video = true) }
        binding.btnChatSettings.setOnClickListener { ChatSettingsActivity.start(this, contactName, groupName.orEmpty()) }
        videoBg = VideoBackgroundHelper(this, binding.svChatVideoBg)

        adapter = MessageAdapter(
            currentUser = viewModel.currentUser,
            contactUsername = contactName,
            isGroupChat = groupId != null,
            onDownload = { m -> if (isMedia(m)) openMedia(m) else viewModel.downloadAttachment(this, m) },
            onTapMedia = ::openMedia,
            onLongPress = ::showMessageActions,
            onCallBack = { user -> startCall(user, video = false) },
            onReplyJump = ::jumpToQuoted,
            onApkDownload = { m -> AppUpdateHelper.openDownload(this, LinkPreviewHelper.firstUrl(m.encryptedPayload)) }
        )
        val layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        binding.rvMessages.layoutManager = layoutManager
        binding.rvMessages.adapter = adapter
        binding.rvMessages.addOnScrollListener(ChatScrollListener(layoutManager, this))
        binding.fabScrollBottom.setOnClickListener {
            if (adapter.itemCount > 0) binding.rvMessages.scrollToPosition(adapter.itemCount - 1)
            updateFabUnreadBadge(0)
        }

        // Composer
        binding.etMessage.doAfterTextChanged { text ->
            if (!text.isNullOrBlank()) viewModel.sendTyping()
            updateSendButton()
        }
        binding.btnVoiceOrSend.setOnClickListener { onSendOrVoice() }
        binding.btnAttach.setOnClickListener { filePicker.launch("*/*") }
        binding.btnCamera.setOnClickListener { withPermission(Manifest.permission.CAMERA) { takePhoto() } }
        binding.btnClearDraft.setOnClickListener { clearDraft() }
        binding.btnCancelReply.setOnClickListener { cancelReply() }
        binding.btnEmoji.setOnClickListener {
            EmojiPickerBottomSheet { emoji ->
                val et = binding.etMessage
                val start = minOf(et.selectionStart, et.selectionEnd).coerceAtLeast(0)
                val end = maxOf(et.selectionStart, et.selectionEnd).coerceAtLeast(0)
                et.text?.replace(start, end, emoji)
            }.show(supportFragmentManager, "emoji_picker")
        }

        // Voice notes
        binding.btnCancelRecording.setOnClickListener { discardRecording() }
        binding.btnPlayPendingRecording.setOnClickListener { onPendingPlayClicked() }
        binding.waveformPendingRecording.setOnSeekStop { f -> AudioPlayerManager.seekFraction(PENDING_VOICE_ID, f) }
        AudioPlayerManager.addListener(pendingVoiceListener)

        // In-chat search
        binding.btnSearch.setOnClickListener { binding.searchBar.show(); binding.etSearchQuery.requestFocus() }
        binding.btnSearchClose.setOnClickListener {
            binding.etSearchQuery.setText("")
            binding.searchBar.hide()
            adapter.setFilter("")
        }
        binding.etSearchQuery.doAfterTextChanged { adapter.setFilter(it?.toString().orEmpty()) }

        supportFragmentManager.addFragmentOnAttachListener { _, f -> (f as? SharedFilesBottomSheet)?.listener = this }
        lifecycleScope.observeChatState(this)
        groupId?.let { gid -> lifecycleScope.launch(Dispatchers.IO) { loadGroupMemberSubtitle(gid) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Another conversation: reopen with the new extras.
        if (intent.getStringExtra(EXTRA_CONTACT) != contactName) { finish(); startActivity(intent) }
    }

    override fun onResume() {
        super.onResume()
        activeChatContact = contactName
        viewModel.setChatVisible(true)
        NotificationHelper.cancelMessageNotifications(this, contactName)
        applyHeaderAndLook()
    }

    override fun onPause() {
        super.onPause()
        if (activeChatContact == contactName) activeChatContact = null
        viewModel.setChatVisible(false)
        viewModel.clearContactTyping()
    }

    override fun onDestroy() {
        AudioPlayerManager.removeListener(pendingVoiceListener)
        if (::binding.isInitialized) discardRecording()
        videoBg?.release()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_SHARED_FILES, 0, "Shared files")
        menu.add(Menu.NONE, MENU_EXPORT, 1, "Export chat")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        MENU_SHARED_FILES -> {
            SharedFilesBottomSheet.newInstance(contactName).show(supportFragmentManager, SharedFilesBottomSheet.TAG)
            true
        }
        MENU_EXPORT -> { exportChat(); true }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onSendFileClicked() = filePicker.launch("*/*")

    override fun onDownloadFileFromDrawer(info: SharedFileInfo) {
        lifecycleScope.launch(Dispatchers.IO) { downloadFileFromDrawer(info) }
    }

    /** Sets the unread count on the jump-to-bottom button; 0 hides the badge. */
    fun updateFabUnreadBadge(count: Int) {
        fabUnreadCount = count
        binding.tvFabUnreadBadge.text = if (count > 99) "99+" else count.toString()
        binding.tvFabUnreadBadge.isVisible = count > 0
    }

    /** Shows the group's member list as the toolbar subtitle. */
    fun applyMemberSubtitle(text: String) = setGroupMemberSubtitle(this, text)

    /** Puts a photo into the draft bar; it is uploaded with the next send, or dropped by its close button. */
    fun setImageDraftBytes(fileName: String, mimeType: String, bytes: ByteArray, previewUri: Uri) {
        draftName = fileName
        draftMime = mimeType
        draftBytes = bytes
        binding.ivDraftThumb.load(previewUri)
        binding.tvDraftFileName.text = fileName
        binding.draftBar.show()
        updateSendButton()
    }

    /** Title, avatar and the per-chat look (text colour, background colour, image or video). */
    private fun applyHeaderAndLook() {
        supportActionBar?.title = if (groupId != null) groupName ?: "Group" else PreferenceManager.displayNameFor(contactName)
        binding.toolbarAvatarCard.setCardBackgroundColor(contactName.toAvatarColor())
        val pic = ProfileMediaHelper.contactPic(this, contactName)
        when {
            pic == null -> binding.ivToolbarAvatar.setImageDrawable(null)
            ProfileMediaHelper.isVideoPath(pic.path) -> binding.ivToolbarAvatar.setImageBitmap(ProfileMediaHelper.videoFrameBitmap(pic.path))
            else -> binding.ivToolbarAvatar.load(pic)
        }
        adapter.messageTextColor = PreferenceManager.chatTextColorInt(contactName)
        val bg = ChatSettingsActivity.getChatBgColor(this, contactName)?.let { runCatching { Color.parseColor(it) }.getOrNull() }
        binding.root.setBackgroundColor(bg ?: ContextCompat.getColor(this, R.color.color_background))
        val image = PreferenceManager.getChatImageBg(contactName)?.let(::File)?.takeIf { it.exists() }
        binding.ivChatImageBg.isVisible = image != null
        if (image != null) binding.ivChatImageBg.load(image)
        videoBg?.applyPath(PreferenceManager.getChatVideoBg(contactName))
    }

    private fun updateSendButton() {
        val send = recorder != null || pendingVoice != null || draftBytes != null || !binding.etMessage.text.isNullOrBlank()
        binding.btnVoiceOrSend.setImageResource(if (send) R.drawable.ic_send else R.drawable.ic_mic)
    }

    /** Send button: ends a recording or sends the previewed voice note, the draft and the text; with nothing to send it starts recording. */
    private fun onSendOrVoice() {
        if (recorder != null || pendingVoice != null) {
            val file = if (recorder != null) finishRecorder() else pendingVoice
            if (AudioPlayerManager.isActive(PENDING_VOICE_ID)) AudioPlayerManager.stopCurrent()
            pendingVoice = null
            binding.recordingBar.hide()
            updateSendButton()
            if (file != null) sendPendingVoice(file) else toast("Recording too short")
            return
        }
        val text = binding.etMessage.text?.toString()?.trim().orEmpty()
        val draft = draftBytes
        if (draft == null && text.isEmpty()) {
            withPermission(Manifest.permission.RECORD_AUDIO) { startRecording() }
            return
        }
        if (draft != null) {
            viewModel.uploadAndSendBytes(draftName ?: "photo.jpg", draftMime, draft)
            clearDraft()
        }
        if (text.isNotEmpty()) {
            val quote = replyTo?.let { "> " + bodyOf(it).take(200).replace("\n", "\n> ") + "\n\n" }
            viewModel.sendMessage((quote ?: "") + text)
            binding.etMessage.setText("")
            cancelReply()
        }
    }

    private fun clearDraft() {
        draftName = null
        draftBytes = null
        binding.ivDraftThumb.setImageDrawable(null)
        binding.draftBar.hide()
        updateSendButton()
    }

    private fun takePhoto() {
        val dir = File(cacheDir, "camera").apply { mkdirs() }
        val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(this, "$packageName.provider", file)
        cameraUri = uri
        try { cameraLauncher.launch(uri) } catch (_: Exception) { toast("No camera app available") }
    }

    private fun withPermission(permission: String, action: () -> Unit) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) action()
        else { onPermissionGranted = action; permissionLauncher.launch(permission) }
    }

    private fun elapsedLabel() = AudioPlayerManager.formatMs((SystemClock.elapsedRealtime() - recordStartMs).toInt())

    private fun startRecording() {
        val file = File(cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        val rec = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(this) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioEncodingBitRate(64_000)
            rec.setAudioSamplingRate(44_100)
            rec.setOutputFile(file.absolutePath)
            rec.prepare()
            rec.start()
        } catch (_: Exception) {
            rec.release()
            file.delete()
            toast("Could not start recording")
            return
        }
        recorder = rec
        recordingFile = file
        recordStartMs = SystemClock.elapsedRealtime()
        binding.waveformPendingRecording.visibility = View.INVISIBLE
        binding.btnPlayPendingRecording.setImageResource(R.drawable.ic_pause)
        binding.recordingBar.show()
        recordTimerJob = lifecycleScope.launch {
            while (true) { binding.tvRecordingHint.text = "Recording ${elapsedLabel()}"; delay(500) }
        }
        updateSendButton()
    }

    /** Stops and releases the recorder. Returns the recording, or null (file deleted) when nothing usable was recorded. */
    private fun finishRecorder(): File? {
        val rec = recorder ?: return null
        val file = recordingFile
        recorder = null
        recordingFile = null
        recordTimerJob?.cancel()
        // stop() throws when (almost) nothing was recorded.
        val ok = try { rec.stop(); true } catch (_: Exception) { false }
        rec.release()
        if (!ok) file?.delete()
        return if (ok) file else null
    }

    /** While recording: stop and preview the note. While previewing: play or pause it. */
    private fun onPendingPlayClicked() {
        if (recorder == null) {
            pendingVoice?.let { AudioPlayerManager.toggle(PENDING_VOICE_ID, it.absolutePath) }
            return
        }
        val length = elapsedLabel()
        val file = finishRecorder()
        if (file == null) { discardRecording(); toast("Recording too short"); return }
        pendingVoice = file
        binding.tvRecordingHint.text = "Voice note $length"
        binding.btnPlayPendingRecording.setImageResource(R.drawable.ic_play)
        binding.waveformPendingRecording.setSeed(file.name)
        binding.waveformPendingRecording.setProgressFraction(0f)
        binding.waveformPendingRecording.visibility = View.VISIBLE
    }

    /** Drops a running recording or the previewed note and hides the recording bar. */
    private fun discardRecording() {
        finishRecorder()?.delete()
        if (AudioPlayerManager.isActive(PENDING_VOICE_ID)) AudioPlayerManager.stopCurrent()
        pendingVoice?.delete()
        pendingVoice = null
        binding.recordingBar.hide()
        updateSendButton()
    }

    private fun isMedia(msg: Message): Boolean =
        msg.attachmentMime.orEmpty().let { it.startsWith("image/") || it.startsWith("video/") }

    private fun openMedia(msg: Message) {
        val id = msg.attachmentId ?: return
        MediaViewerActivity.start(this, id, msg.attachmentName ?: "file",
            msg.attachmentMime ?: "application/octet-stream", MediaAuth.fileUrl(id))
    }

    private fun startCall(user: String, video: Boolean) {
        if (video) {
            if (VideoCallManager.state != VideoCallManager.State.IDLE) { toast("Already in a call"); return }
            CallConfirm.video(this, user) {
                VideoCallManager.placeCall(user)
                startActivity(VideoCallActivity.outgoingIntent(this, user))
            }
        } else {
            if (CallManager.state != CallManager.State.IDLE) { toast("Already in a call"); return }
            CallConfirm.voice(this, user) {
                CallManager.placeCall(user)
                startActivity(CallActivity.outgoingIntent(this, user))
            }
        }
    }

    /** The text a message shows below its own quote, or "📎 name" for an attachment. */
    private fun bodyOf(msg: Message): String {
        if (msg.isAttachment) return "📎 ${msg.attachmentName}"
        val raw = msg.encryptedPayload
        val sep = if (raw.startsWith("> ")) raw.indexOf("\n\n") else -1
        return if (sep > 0) raw.substring(sep + 2) else raw
    }

    private fun startReply(msg: Message) {
        replyTo = msg
        binding.tvReplyLabel.text = if (msg.isSent) "Replying to yourself"
            else "Replying to ${PreferenceManager.displayNameFor(msg.fromUser)}"
        binding.tvReplyPreview.text = bodyOf(msg)
        binding.replyBar.show()
        binding.etMessage.requestFocus()
    }

    private fun cancelReply() {
        replyTo = null
        binding.replyBar.hide()
    }

    /** Scrolls to the latest earlier message whose text starts with the quote of [msg]. */
    private fun jumpToQuoted(msg: Message) {
        val quote = msg.encryptedPayload.substringBefore("\n\n").removePrefix("> ").replace("\n> ", "\n")
        val pos = adapter.currentList.indexOfLast {
            it.messageId != msg.messageId && it.timestamp <= msg.timestamp && bodyOf(it).startsWith(quote)
        }
        if (quote.isNotEmpty() && pos >= 0) binding.rvMessages.scrollToPosition(pos) else toast("Original message not found")
    }

    /** Long press: a bubble still uploading is cancelled at once; other messages get an action list. */
    private fun showMessageActions(msg: Message) {
        if (msg.isSent && msg.isUploading) { viewModel.cancelUpload(msg.messageId); return }
        if (msg.isDeleted) return
        val actions = mutableListOf<Pair<String, () -> Unit>>("Reply" to { startReply(msg) })
        val fileId = msg.attachmentId?.takeIf { msg.isAttachment }
        if (fileId != null) {
            actions += "Save to Downloads" to { viewModel.downloadAttachment(this, msg) }
            actions += "Copy" to {
                lifecycleScope.launch(Dispatchers.IO) {
                    copyAttachmentToClipboard(this@ChatActivity, fileId, msg.attachmentName ?: "file",
                        msg.attachmentMime ?: "application/octet-stream")
                }
            }
        } else if (!msg.isAttachment) {
            actions += "Copy text" to {
                setClipboardClip(this, ClipData.newPlainText("message", bodyOf(msg)))
            }
        }
        actions += "Delete for me" to { viewModel.deleteForMe(msg) }
        if (msg.isSent) actions += "Delete for everyone" to { viewModel.deleteForEveryone(msg) }
        MaterialAlertDialogBuilder(this)
            .setItems(actions.map { it.first }.toTypedArray()) { _, which -> actions[which].second() }
            .show()
    }

    private fun exportChat() {
        lifecycleScope.launch {
            val bytes = viewModel.exportChatAsText()
            val name = "chat_${contactName}_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.txt"
            val ok = withContext(Dispatchers.IO) { saveChatExport(this@ChatActivity, name, bytes) }
            toast(if (ok) "Chat exported to Downloads: $name" else "Export failed")
        }
    }

    companion object {
        const val EXTRA_CONTACT = "contact_username"
        const val EXTRA_GROUP_ID = "group_id"
        const val EXTRA_GROUP_NAME = "group_name"
        private const val PENDING_VOICE_ID = "pending_voice_note"
        private const val MENU_SHARED_FILES = 1
        private const val MENU_EXPORT = 2

        /** Conversation id of the chat on screen, or null; WebSocketService skips its notifications and chat heads. */
        @Volatile
        var activeChatContact: String? = null
            private set
    }
}
