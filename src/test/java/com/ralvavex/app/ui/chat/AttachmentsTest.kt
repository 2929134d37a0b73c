/*
 * Runs the chat screen under Robolectric against a stub server and peer clients to check
 * attachments from end to end: picked files, camera photos and voice notes going out, files coming
 * in, saving and copying, the shared-files sheet and the update notice. Most tests sign in or go
 * offline, make a contact, and open ChatActivity with openChat. They then feed results back to
 * launched pickers and poll the screen, the database or the peer's frames with waitFor. The
 * @Before step drops FileProvider's static root cache, and tearDown calls signOut so that
 * activities and the connection do not carry over into the next test. The internal helpers at the
 * end upload files as another client would, fetch them back, and build the _att payload.
 */
package com.ralvavex.app.ui.chat

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.ralvavex.app.Peer
import com.ralvavex.app.R
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.databinding.ActivityChatBinding
import com.ralvavex.app.groupWith
import com.ralvavex.app.network.MediaAuth
import com.ralvavex.app.repository.MessageRepository
import com.ralvavex.app.startServer
import com.ralvavex.app.ui.media.MediaViewerActivity
import com.ralvavex.app.utils.AppUpdateHelper
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.nowIso
import com.ralvavex.app.waitFor
import com.ralvavex.stubserver.StubServer
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.InputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch

/** Attachments in the chat: files, camera photos and voice notes sent and received, saving, copying, shared files and the update notice. */
@RunWith(RobolectricTestRunner::class)
class AttachmentsTest {

    /**
     * Set by each test's sign-in and handed to signOut in tearDown; the thumbnail test never sets
     * it, so signOut gets null there.
     */
    private var server: StubServer? = null

    /**
     * Runs before every test so that FileProvider resolves its roots against this test's data
     * folder (see clearFileProviderRoots).
     */
    @Before
    fun freshFileProviderRoots() = clearFileProviderRoots()

    @After
    fun tearDown() = signOut(server)

    @Test
    fun aPickedFileReachesThePeerEncryptedAndThePeersFileShowsHere() {
        server = signIn("amy")
        val pax = contact(server!!, "pax7", "amy")
        val (chat, b) = openChat("pax7")
        // it.toByte() wraps every 256 bytes, so the content is not uniform. 1536 is 1.5 × 1024,
        // which is why the sent bubble must read "1.5 KB".
        val bytes = ByteArray(1536) { it.toByte() }
        b.btnAttach.performClick()
        answerPicker(chat, file("report.pdf", bytes))
        // The peer decrypts the message it actually received with its own private key; the _att
        // object inside carries name, mime, size and the server's fileId.
        val att = JSONObject(decryptAs(pax, pax.expect("private_message").getString("payload"))).getJSONObject("_att")
        assertEquals(listOf("report.pdf", "application/pdf", 1536L), listOf(att.getString("name"), att.getString("mime"), att.getLong("size")))
        // Fetching by fileId shows that the server holds exactly the picked bytes, so the upload
        // itself is checked and not only the message.
        assertArrayEquals(bytes, fetch(server!!, att.getString("fileId")))
        waitFor("the sent bubble") { bubble(b, 0)?.findViewById<TextView>(R.id.tvAttachmentSize)?.text?.toString() == "1.5 KB" }
        assertEquals("Download", bubble(b, 0)!!.findViewById<TextView>(R.id.btnDownloadAttachment).text.toString())

        // The peer uploads over HTTP and shares the file with the app's user, then announces it
        // with an encrypted private_message whose payload has the same _att shape that attPayload
        // builds.
        val id = uploadAs(server!!, "pax7", "notes.txt", "text/plain", "abc".toByteArray(), "amy")
        pax.send("type" to "private_message", "to" to "amy", "messageId" to "pax-2", "timestamp" to nowIso(),
            "payload" to encryptFor(myPublicKey(), attPayload(id, "notes.txt", "text/plain", 3)))
        waitFor("the received bubble") { bubble(b, 1)?.findViewById<TextView>(R.id.tvAttachmentName)?.text?.toString() == "notes.txt" }
        // A 3-byte file is shown in bytes, "3 B", not as a fraction of a KB.
        assertEquals("3 B", bubble(b, 1)!!.findViewById<TextView>(R.id.tvAttachmentSize).text.toString())
        pax.close()
    }

    @Test
    fun aFileSentInAGroupReachesTheMembersThroughTheServer() {
        server = signIn("bob")
        val pen = contact(server!!, "pen7", "bob")
        val gid = groupWith(pen, "Crew")
        val (chat, b) = openChat(gid, "Crew")
        b.btnAttach.performClick()
        answerPicker(chat, file("plan.txt", "go".toByteArray()))
        val post = pen.expect("group_message")
        // In a group the payload is read as plain JSON with no decryptAs, and the post's from
        // field names the sender.
        assertEquals("bob" to "plan.txt", post.getString("from") to JSONObject(post.getString("payload")).getJSONObject("_att").getString("name"))
        waitFor("the sent bubble") { bubble(b, 0)?.findViewById<TextView>(R.id.tvAttachmentSize)?.text?.toString() == "2 B" }

        // The test sends no group_message after this upload: sharing the file with the group id is
        // enough for the member's bubble to appear.
        uploadAs(server!!, "pen7", "map.txt", "text/plain", "north".toByteArray(), gid)
        waitFor("the member's file") { bubble(b, 1)?.findViewById<TextView>(R.id.tvAttachmentName)?.text?.toString() == "map.txt" }
        pen.close()
    }

    @Test
    fun longPressCancelsAnUploadAndAFailedUploadLeavesNoPlaceholder() {
        server = signIn("cat")
        val pia = contact(server!!, "pru7", "cat")
        val (chat, b) = openChat("pru7")
        // Holds the picked file's stream open; nothing finishes the upload until the test counts
        // it down.
        val gate = CountDownLatch(1)
        val slow = Uri.parse("content://docs.test/big.bin")
        // The content URI's stream blocks on its first read until the gate opens and then reports
        // end of stream. This keeps the bubble in the uploading state for as long as the test
        // needs.
        shadowOf(chat.contentResolver).registerInputStreamSupplier(slow) {
            object : InputStream() { override fun read(): Int { gate.await(); return -1 } }
        }
        b.btnAttach.performClick()
        // answerPicker only takes a File, so the result carrying the blocking content URI is
        // delivered by hand.
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(slow))
        waitFor("the uploading bubble") { bubble(b, 0)?.findViewById<TextView>(R.id.btnDownloadAttachment)?.text?.toString() == "Hold to cancel" }
        assertEquals("Uploading…", bubble(b, 0)!!.findViewById<TextView>(R.id.tvAttachmentSize).text.toString())
        // A long press on the uploading bubble is the cancel gesture the bubble advertises with
        // "Hold to cancel".
        bubble(b, 0)!!.performLongClick()
        waitFor("the bubble to go") { chat.adapter.itemCount == 0 }
        // The stream is released only after the bubble has gone, so the cancelled transfer can
        // still run to its end.
        gate.countDown()
        val listed = Request.Builder().url("${server!!.url()}/files?with=cat").header("x-username", "pru7").build()
        // Waits until the server lists one file exchanged with this user, that is, until the
        // released transfer has reached the server.
        waitFor("the cancelled transfer to end") { OkHttpClient().newCall(listed).execute().use { JSONArray(it.body!!.string()).length() } == 1 }
        waitFor("the upload state to leave Uploading") { chat.viewModel.uploadState.value == UploadState.Idle }
        // The sleep and the looper run give any toast posted late by the cancelled upload time to
        // appear. The latest toast must still be the "Uploading" one, so the cancel shows neither
        // success nor failure.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Uploading big.bin...", ShadowToast.getTextOfLatestToast())

        // A wrong password makes the next upload fail at the server.
        PreferenceManager.setServerPassword("not the password")
        b.btnAttach.performClick()
        answerPicker(chat, file("a.txt", "x".toByteArray()))
        waitFor("the failure") { ShadowToast.getTextOfLatestToast() == "Upload failed: Upload failed - check connection" }
        // The failed upload leaves no row behind, not even the placeholder shown while it ran.
        assertEquals(0, chat.adapter.itemCount)
        pia.close()
    }

    @Test
    fun aCameraPhotoGoesThroughTheDraftBarToThePeer() {
        server = signIn("dee")
        val pol = contact(server!!, "pol7", "dee")
        // Granted before the chat opens so that the camera button can start the capture intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val (chat, b) = openChat("pol7")
        val photo = pngBytes()
        // The first pass clears the draft with btnClearDraft and checks that the bar hides; the
        // second pass keeps the draft for sending.
        repeat(2) {
            b.btnCamera.performClick()
            val capture = shadowOf(chat).nextStartedActivityForResult.intent
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
            // The activity supplies its own output URI. The test writes the PNG bytes to the file
            // behind it, under cacheDir/camera, named by the URI's last segment.
            val out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            File(chat.cacheDir, "camera/${out.lastPathSegment}").writeBytes(photo)
            shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, Intent())
            waitFor("the draft bar") { b.draftBar.visibility == View.VISIBLE }
            assertTrue(b.tvDraftFileName.text.startsWith("photo_"))
            if (it == 0) { b.btnClearDraft.performClick(); assertEquals(View.GONE, b.draftBar.visibility) }
        }
        // With a draft pending, this button sends it, and the draft bar closes.
        b.btnVoiceOrSend.performClick()
        assertEquals(View.GONE, b.draftBar.visibility)
        val att = JSONObject(decryptAs(pol, pol.expect("private_message").getString("payload"))).getJSONObject("_att")
        // The photo goes out labelled image/jpeg although PNG bytes were written, and the next
        // check shows those bytes unchanged.
        assertEquals("image/jpeg", att.getString("mime"))
        assertArrayEquals(photo, fetch(server!!, att.getString("fileId")))
        pol.close()
    }

    @Test
    fun aVoiceNoteIsRecordedPreviewedAndSentAndAReceivedOnePlaysAndSeeks() {
        server = signIn("eva")
        val pim = contact(server!!, "pim7", "eva")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (chat, b) = openChat("pim7")
        // Reads ChatActivity's private recordingFile field on each call, because every recording
        // gets its own file.
        val recording = { ChatActivity::class.java.getDeclaredField("recordingFile").apply { isAccessible = true }.get(chat) as File? }
        // The first press starts recording and shows the recording bar; cancelling hides it again.
        b.btnVoiceOrSend.performClick()
        assertEquals(View.VISIBLE, b.recordingBar.visibility)
        b.btnCancelRecording.performClick()
        assertEquals(View.GONE, b.recordingBar.visibility)

        b.btnVoiceOrSend.performClick()
        val voice = recording()!!.apply { writeBytes(ByteArray(900) { 7 }) } // what the microphone recorded
        // Playing the pending recording is the preview step: the hint and the waveform show before
        // anything is sent.
        b.btnPlayPendingRecording.performClick()
        assertTrue(b.tvRecordingHint.text.startsWith("Voice note"))
        assertEquals(View.VISIBLE, b.waveformPendingRecording.visibility)
        // With a recording pending, the same button sends it. The name must be "voice_", eight
        // digits, "_", six digits and ".m4a", and the size is the 900 bytes written.
        b.btnVoiceOrSend.performClick()
        val att = JSONObject(decryptAs(pim, pim.expect("private_message").getString("payload"))).getJSONObject("_att")
        assertEquals("audio/mp4" to 900L, att.getString("mime") to att.getLong("size"))
        assertTrue(att.getString("name").matches(Regex("voice_\\d{8}_\\d{6}\\.m4a")))
        // The local recording file is deleted once it has been sent.
        assertFalse(voice.exists())
        b.btnVoiceOrSend.performClick()
        recording()!!.writeBytes(ByteArray(300))
        b.btnVoiceOrSend.performClick() // sent at once, without the preview
        assertEquals(300L, JSONObject(decryptAs(pim, pim.expect("private_message").getString("payload"))).getJSONObject("_att").getLong("size"))

        val played = mutableListOf<DataSource>()
        // Each data source the player opens is recorded, and every one is reported as 4000 ms
        // long. That length is what makes the midpoint seek come out at 2000.
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo(4000, 0) }
        val id = uploadAs(server!!, "pim7", "hi.m4a", "audio/mp4", ByteArray(50), "eva")
        pim.send("type" to "private_message", "to" to "eva", "messageId" to "pim-2", "timestamp" to nowIso(),
            "payload" to encryptFor(myPublicKey(), attPayload(id, "hi.m4a", "audio/mp4", 50)))
        // Row 2, because the two voice notes sent above take rows 0 and 1.
        waitFor("the received voice note") { bubble(b, 2)?.findViewById<View>(R.id.waveformAudio) != null }
        bubble(b, 2)!!.findViewById<View>(R.id.btnPlayPause).performClick()
        waitFor("playback") { AudioPlayerManager.isPlaying("pim-2") }
        // The player streams from MediaAuth.fileUrl for the fileId, and it opens only that one
        // source.
        assertEquals(DataSource.toDataSource(MediaAuth.fileUrl(id)), played.single())
        val wave = bubble(b, 2)!!.findViewById<WaveformView>(R.id.waveformAudio)
        // x is the middle of the waveform's content area between its paddings, so a tap there
        // seeks to 4000 / 2 = 2000 ms.
        val x = wave.paddingLeft + (wave.width - wave.paddingLeft - wave.paddingRight) / 2f
        wave.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1f, 0))
        wave.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 1f, 0))
        assertEquals(2000, AudioPlayerManager.positionMs("pim-2"))
        // Stops playback so it does not keep running into the next test.
        AudioPlayerManager.stopCurrent()
        pim.close()
    }

    @Test
    fun anAttachmentIsSavedToDownloadsAndCopiedToTheClipboard() {
        // The app's user is set but not connected; the file reaches the device only through
        // storedFile.
        server = offline("fin", "fia7")
        val bytes = "field notes".toByteArray()
        val id = storedFile(server!!, "fia7", "notes.txt", "text/plain", bytes)
        val (chat, b) = openChat("fia7")
        waitFor("the bubble") { bubble(b, 0) != null }
        bubble(b, 0)!!.findViewById<View>(R.id.btnDownloadAttachment).performClick()
        waitFor("the saved toast") { ShadowToast.getTextOfLatestToast() == "Saved to Downloads: notes.txt" }
        assertArrayEquals(bytes, downloaded("notes.txt"))

        // The long-press menu of a received attachment offers these four labels in this order.
        assertEquals(listOf("Reply", "Save to Downloads", "Copy", "Delete for me"), longPressAndPick(b, 0, "Copy"))
        waitFor("the copied toast") { ShadowToast.getTextOfLatestToast() == "Copied to clipboard" }
        val uri = (chat.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).uri
        // Copy puts a content URI on the clipboard. It is served by the app's FileProvider from a
        // cache file named clip_ plus the fileId.
        assertEquals("content://com.ralvavex.app.provider/cache/clip_$id", uri.toString())
        assertArrayEquals(bytes, chat.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun theSharedFilesSheetFiltersOpensDownloadsAndSendsAFile() {
        server = offline("gus7", "gia7")
        val photo = storedFile(server!!, "gia7", "photo.png", "image/png", pngBytes())
        storedFile(server!!, "gia7", "notes.txt", "text/plain", "abc".toByteArray())
        // This row is only written to the database (fileId "v1" is never uploaded), so the sheet
        // lists entries from local rows. Its size of 2,400,000 bytes is 2,400,000 / 1,048,576 ≈
        // 2.29, shown as "2.3 MB".
        runBlocking { MessageRepository(RalvavexApp.database).insertIncomingAttachment("gia7", "gus7", "v1", "trip.mp4", "video/mp4", 2_400_000, nowIso(), "gia-v") }
        val (chat, _) = openChat("gia7")
        val sheet = openSharedFiles(chat)
        val list = sheet.findViewById<RecyclerView>(R.id.rvSharedFiles)
        // Waits for both the adapter count and the laid-out children, because fileRow reads child
        // views.
        waitFor("the shared files") { settle(); list.adapter!!.itemCount == 3 && list.childCount == 3 }
        assertEquals(listOf("photo.png", "notes.txt", "trip.mp4"), (0 until 3).map { fileRow(list, it, R.id.tvFileName) })
        assertEquals(listOf("gia7", "3 B", "2.3 MB"), listOf(fileRow(list, 0, R.id.tvFileUploader), fileRow(list, 1, R.id.tvFileSize), fileRow(list, 2, R.id.tvFileSize)))

        // The tabs filter by type: 0 shows all three files, 1 images, 2 videos and 3 other files,
        // as the counts below confirm.
        val tabs = sheet.findViewById<TabLayout>(R.id.tabLayoutFiles)
        tabs.getTabAt(2)!!.select()
        waitFor("the videos tab") { settle(); list.adapter!!.itemCount == 1 && list.childCount == 1 }
        tabs.getTabAt(1)!!.select()
        waitFor("the images tab") { settle(); list.adapter!!.itemCount == 1 && fileRow(list, 0, R.id.tvFileName) == "photo.png" }
        list.getChildAt(0).findViewById<View>(R.id.ivFileThumbnail).performClick()
        val viewer = shadowOf(chat).nextStartedActivity
        // Tapping an image's thumbnail opens MediaViewerActivity with its fileId in the file_id
        // extra.
        assertEquals(MediaViewerActivity::class.java.name to photo, viewer.component!!.className to viewer.getStringExtra("file_id"))

        tabs.getTabAt(3)!!.select()
        waitFor("the files tab") { settle(); list.adapter!!.itemCount == 1 && fileRow(list, 0, R.id.tvFileName) == "notes.txt" }
        list.getChildAt(0).findViewById<View>(R.id.btnDownloadFile).performClick()
        // The sheet's toast text differs from the bubble's "Saved to Downloads" toast.
        waitFor("the saved toast") { ShadowToast.getTextOfLatestToast() == "Saved: notes.txt" }
        assertArrayEquals("abc".toByteArray(), downloaded("notes.txt"))

        // The sheet is opened a second time for its send button, which launches the same
        // GET_CONTENT picker as the attach button.
        openSharedFiles(chat).findViewById<View>(R.id.btnSendFile).performClick()
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(chat).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun anUpdateNoticeOffersTheApkAndTheUpdateCheckRemembersLater() {
        server = signIn("hal", StubServer.Settings().apply {
            // port 0 lets the server pick a free port. updateSender names the chat in which the
            // notice appears, which is why that name is opened as a contact below.
            port = 0; password = "pw"; versionCode = 5; versionName = "2.0"
            apkPath = "/download/silvershire-inn.apk"; updateSender = "Silvershire Updates"
        })
        val (chat, b) = openChat("Silvershire Updates")
        waitFor("the update notice") { bubble(b, 0)?.findViewById<View>(R.id.btnApkDownload)?.visibility == View.VISIBLE }
        bubble(b, 0)!!.findViewById<View>(R.id.btnApkDownload).performClick()
        val open = shadowOf(chat).nextStartedActivity
        // The APK button opens the server URL plus apkPath with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to "${server!!.url()}/download/silvershire-inn.apk", open.action to open.dataString)

        // Runs the update check in the chat's lifecycleScope and returns the Job, so the second
        // call can be awaited.
        val check = { chat.lifecycleScope.launch { AppUpdateHelper.checkAndPrompt(chat) } }
        check()
        waitFor("the update dialog") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnUpdateLater) != null }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(R.id.tvUpdateMessage).text.contains("(v2.0)"))
        // Choosing "Later" makes the next check finish without showing a dialog, so exactly one
        // dialog is ever shown.
        dialog.findViewById<View>(R.id.btnUpdateLater).performClick()
        val again = check()
        waitFor("the second check") { again.isCompleted }
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    private fun openSharedFiles(chat: ChatActivity): View {
        // Selects the chat's menu item by id 1. The idle lets the fragment transaction commit, so
        // the sheet can then be found by its TAG.
        shadowOf(chat).clickMenuItem(1)
        shadowOf(Looper.getMainLooper()).idle()
        return (chat.supportFragmentManager.findFragmentByTag(SharedFilesBottomSheet.TAG) as SharedFilesBottomSheet).requireView()
    }

    /**
     * Null when the list has no laid-out child at i.
     */
    private fun fileRow(list: RecyclerView, i: Int, field: Int) = list.getChildAt(i)?.findViewById<TextView>(field)?.text?.toString()

    @Test
    fun aSharedFileRowReboundToAVideoKeepsItsThumbnailWhenTheEarlierImageArrives() {
        // Resets Coil's shared image loader so that nothing cached by an earlier test answers the
        // image request.
        coil.Coil.reset()
        // asked opens when the image request reaches the server, gate holds the response back, and
        // served opens once the response is written.
        val (asked, gate, served) = List(3) { CountDownLatch(1) }
        val png = pngBytes()
        // Every /file/ request blocks until the gate opens and is then answered with the PNG.
        val files = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/file/") { ex ->
                asked.countDown(); gate.await()
                try { ex.sendResponseHeaders(200, png.size.toLong()); ex.responseBody.use { it.write(png) } } finally { served.countDown() }
            }
            start()
        }
        // Points the app at this server, so the row's image load and MediaAuth.fileUrl use it.
        PreferenceManager.setServerUrl("http://127.0.0.1:${files.address.port}")
        val screen = org.robolectric.Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = SharedFilesAdapter {}
        // A bare activity hosts the row view so that it is attached and can load images.
        val row = adapter.onCreateViewHolder(android.widget.FrameLayout(screen), 0).also { screen.setContentView(it.itemView) }
        // Binds an image first; its load is now stuck at the server.
        row.bind(com.ralvavex.app.repository.SharedFileInfo("img1", "a.png", "image/png", 9, "kim7", nowIso()))
        waitFor("the image asked for") { asked.count == 0L }
        val thumb = android.graphics.Bitmap.createBitmap(3, 3, android.graphics.Bitmap.Config.ARGB_8888)
        // Putting the video's bitmap in thumbCache under its file URL gives the video row a
        // thumbnail without any fetch.
        adapter.thumbCache.put(MediaAuth.fileUrl("vid1"), thumb)
        // The same holder is rebound to the video while the image request is still pending.
        row.bind(com.ralvavex.app.repository.SharedFileInfo("vid1", "b.mp4", "video/mp4", 9, "kim7", nowIso()))
        // Only now does the image response arrive, late and meant for the row's earlier binding.
        gate.countDown()
        waitFor("the image answered") { served.count == 0L }
        // Gives the late image result time to be delivered and drawn.
        repeat(10) { Thread.sleep(50); settle() }
        // Checks identity with === so that only the exact cached bitmap passes, not the PNG
        // decoded from the late response.
        assertTrue(thumb === (row.binding.ivFileThumbnail.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap)
        files.stop(0)
    }
}

/** The row view at [position] of the chat list, scrolled into view, or null while the list is shorter. */
internal fun bubble(b: ActivityChatBinding, position: Int): View? =
    if ((b.rvMessages.adapter?.itemCount ?: 0) > position) scrollTo(b, position).itemView else null

/** FileProvider keeps each authority's roots in a static cache: drop the ones of an earlier test's data folder. */
internal fun clearFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** Runs the main looper 50 ms on, so pending layout passes happen. */
internal fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

/** A server where [peer] has an account, with [me] as the app's user but not connected. */
internal fun offline(me: String, peer: String): StubServer = startServer().also {
    // Only the username is set: setup is not marked complete and no service is started, so the
    // chat opens without a connection.
    PreferenceManager.setUsername(me)
    // Opening a Peer and closing it at once leaves its account on the server without a live
    // connection.
    Peer(it, peer).close()
}

/** A file [from] uploaded for the app's user, stored on the device as the service stores it; returns the fileId. */
internal fun storedFile(server: StubServer, from: String, name: String, mime: String, bytes: ByteArray): String {
    // The app's user is the recipient, so a username must already be set.
    val me = PreferenceManager.getUsername()
    val id = uploadAs(server, from, name, mime, bytes, me)
    // The messageId "m-" plus the fileId gives each stored file its own row.
    runBlocking { MessageRepository(RalvavexApp.database).insertIncomingAttachment(from, me, id, name, mime, bytes.size.toLong(), nowIso(), "m-$id") }
    return id
}

/** Uploads a file as [user] shared with [with] (a user or a group), as another client does; returns the fileId. */
internal fun uploadAs(server: StubServer, user: String, name: String, mime: String, bytes: ByteArray, with: String): String {
    // The upload always uses the password "pw", so it succeeds only on servers that use that
    // password.
    val request = Request.Builder().url(server.url() + "/upload").put(bytes.toRequestBody(mime.toMediaType()))
        .header("x-username", user).header("x-password", "pw").header("x-filename", name)
        .header("x-mime-type", mime).header("x-conversation-with", with).build()
    // The server answers the upload with JSON that holds the new fileId.
    return OkHttpClient().newCall(request).execute().use { JSONObject(it.body!!.string()).getString("fileId") }
}

/**
 * Downloads a stored file by id, without credential headers.
 */
internal fun fetch(server: StubServer, fileId: String): ByteArray =
    OkHttpClient().newCall(Request.Builder().url("${server.url()}/file/$fileId").build()).execute().use { it.body!!.bytes() }

/**
 * Builds {"_att":{fileId,name,mime,size}}, the shape the tests read back from the attachment
 * messages the app sends.
 */
internal fun attPayload(id: String, name: String, mime: String, size: Long): String =
    JSONObject().put("_att", JSONObject().put("fileId", id).put("name", name).put("mime", mime).put("size", size)).toString()
