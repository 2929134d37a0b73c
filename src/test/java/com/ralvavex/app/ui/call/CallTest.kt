/*
 * Robolectric tests of voice and video calls between the signed-in app and Peer contacts acting as
 * the other phone. Before each test, devices() grants the microphone and camera, installs a paced
 * microphone that stamps each chunk, a speaker listener that counts played bytes and two cameras.
 * Tests start calls from the chat, the contact sheet, a call bubble or the managers directly, then
 * check the signals each peer receives, the screens, the audio settings and the call rows written
 * to the database. tearDown clears the end callbacks, resets both managers, signs out and deletes
 * all messages, conversations and contacts, so each test's callLog sees only its own rows.
 */
package com.ralvavex.app.ui.call

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ralvavex.app.Peer
import com.ralvavex.app.R
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.contentOf
import com.ralvavex.app.databinding.ActivityCallBinding
import com.ralvavex.app.databinding.ActivityVideoCallBinding
import com.ralvavex.app.databinding.BottomSheetContactProfileBinding
import com.ralvavex.app.model.Message
import com.ralvavex.app.network.CallManager
import com.ralvavex.app.network.OnlineStatusManager
import com.ralvavex.app.network.VideoCallManager
import com.ralvavex.app.repository.MessageRepository
import com.ralvavex.app.ui.chat.contact
import com.ralvavex.app.ui.chat.openChat
import com.ralvavex.app.ui.chat.signIn
import com.ralvavex.app.ui.chat.signOut
import com.ralvavex.app.ui.contacts.ContactProfileBottomSheet
import com.ralvavex.app.ui.main.MainActivity
import com.ralvavex.app.waitFor
import com.ralvavex.stubserver.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/**
 * Voice and video calls between the app and a [Peer] acting as the other phone. The microphone is
 * Robolectric's AudioRecord, fed here at a real-time pace with each chunk stamped with its read
 * number; the speaker is its AudioTrack, whose written bytes are counted; the camera is its
 * CameraManager with a back ("0") and a front ("1") camera.
 */
@RunWith(RobolectricTestRunner::class)
class CallTest {

    private var server: StubServer? = null
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Counts microphone reads; each read's number is also written into its chunk as a stamp.
     */
    private val reads = AtomicInteger()
    /**
     * Total bytes the app has written to the speaker.
     */
    private val played = AtomicInteger()
    /**
     * Kept in a field so tearDown removes the same listener instance it added.
     */
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played.addAndGet(data.size) }

    @Before
    fun devices() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                val n = reads.incrementAndGet()
                // The 40 ms sleep paces reads in real time, so the mute window spans several
                // reads.
                Thread.sleep(40)
                // Stores the read number big-endian in the first two bytes, so read 300 gives
                // 0x01, 0x2C; only the low 16 bits survive.
                b[off] = (n shr 8).toByte(); b[off + 1] = n.toByte()
                return size
            }
        })
        ShadowAudioTrack.addAudioDataListener(speaker)
        val cameras = app.getSystemService(CameraManager::class.java)
        // Camera "0" faces back and "1" faces front; the video test checks these ids to see which
        // camera was opened.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val c = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(cameras).addCamera(id, c)
        }
    }

    /** Ends a call left open without logging it, and leaves no service or rows behind. */
    @After
    fun tearDown() {
        // The end callbacks are cleared before reset, so ending a leftover call does not reach
        // them.
        CallManager.onCallEnded = null; VideoCallManager.onCallEnded = null
        CallManager.reset(); VideoCallManager.reset()
        ShadowAudioTrack.removeAudioDataListener(speaker)
        signOut(server)
        // Deleting every row keeps the next test's call log counts from including this test's
        // rows.
        RalvavexApp.database.run { runBlocking { messageDao().deleteAll(); conversationDao().deleteAll(); contactDao().deleteAll() } }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Presses the CallConfirm dialog's positive button; returns its title. */
    private fun confirm(): String {
        // The latest dialog is taken to be the call confirmation; idling after the click lets the
        // work it posts run.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return title
    }

    /**
     * setup() creates, starts and resumes the screen with the given intent, then its content view
     * is bound.
     */
    private fun voiceScreen(intent: Intent): Pair<ActivityController<CallActivity>, ActivityCallBinding> =
        Robolectric.buildActivity(CallActivity::class.java, intent).setup().let { it to ActivityCallBinding.bind(contentOf(it.get())) }

    /**
     * Returns the first posted call-category notification, or null once it has been cancelled.
     */
    private fun callNotification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull { it.category == Notification.CATEGORY_CALL }

    /** The intent behind the ringing notification's [action] ("Accept" or "Decline"). */
    private fun notificationAction(action: String): Intent =
        shadowOf(callNotification()!!.actions.single { it.title == action }.actionIntent).savedIntent

    /** Waits for the service to start the ringing screen; returns the intent it used. */
    private fun ringingIntent(): Intent {
        // Peeking leaves the launch in place for the wait; nextStartedActivity then consumes it,
        // so a later call sees only a later launch.
        waitFor("the ringing screen") { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Polls the conversation until at least count call rows exist and returns the last read, which
     * may hold more than count.
     */
    private fun callLog(with: String, count: Int): List<Message> {
        var rows = emptyList<Message>()
        waitFor("$count call log rows") {
            rows = runBlocking { RalvavexApp.database.messageDao().getMessagesForConversation(with).first() }
                .filter { it.attachmentMime == "ralvavex/call" }
            rows.size >= count
        }
        return rows
    }

    /**
     * One 640-byte frame of ones, which is why the speaker checks wait for at least 640 played
     * bytes.
     */
    private fun pcm() = Base64.encodeToString(ByteArray(640) { 1 }, Base64.NO_WRAP)

    /**
     * Reverses the stamp from devices(): masking with 0xFF stops sign extension, so a byte 0xFF
     * counts as 255 rather than -1.
     */
    private fun stamp(frame: org.json.JSONObject) =
        Base64.decode(frame.getString("data"), Base64.NO_WRAP).let { (it[0].toInt() and 0xFF shl 8) or (it[1].toInt() and 0xFF) }

    @Test
    fun voiceCallFromTheChatCarriesAudioBothWaysMutesUsesTheSpeakerAndIsLoggedWithItsLength() {
        server = signIn("ann")
        val bob = contact(server!!, "bob", "ann")
        val (chat, cb) = openChat("bob")
        cb.btnCall.performClick()
        // The click alone only asks for confirmation; no call is placed yet.
        assertEquals(CallManager.State.IDLE, CallManager.state)
        assertEquals("Call bob?", confirm())
        val (screen, b) = voiceScreen(shadowOf(chat).nextStartedActivity)
        assertEquals("ann", bob.expect("call_offer").getString("from"))
        assertEquals("Calling…", b.tvCallStatus.text.toString())

        bob.send("type" to "call_accept", "from" to "bob", "to" to "ann")
        waitFor("the call") { CallManager.state == CallManager.State.ACTIVE }
        assertEquals(View.VISIBLE, b.layoutCallControls.visibility)
        // The app starts sending its microphone once the call is active.
        bob.expect("audio_frame")
        bob.send("type" to "audio_frame", "from" to "bob", "to" to "ann", "data" to pcm())
        waitFor("bob's voice on the speaker") { played.get() >= 640 }

        b.btnMute.performClick()
        assertEquals("Unmute", b.tvMuteLabel.text.toString())
        val mutedAt = reads.get()
        // Waits for three more reads, so several chunks fall inside the muted stretch.
        waitFor("the microphone while muted") { reads.get() >= mutedAt + 3 }
        val unmutedAt = reads.get()
        b.btnMute.performClick()
        // Reads frames until one is stamped after unmutedAt; with mutedAt 50 and unmutedAt 54, a
        // frame stamped 51, 52 or 53 fails.
        do {
            val n = stamp(bob.expect("audio_frame"))
            assertFalse("chunk $n was sent while muted", n in mutedAt + 1 until unmutedAt)
        } while (n <= unmutedAt)

        b.btnSpeaker.performClick()
        val audio = app.getSystemService(AudioManager::class.java)
        assertTrue(audio.isSpeakerphoneOn)
        // Keeps the call up for a second so its logged length can be checked as at least 1.
        Thread.sleep(1000)
        bob.send("type" to "call_end", "from" to "bob", "to" to "ann")
        waitFor("the end on screen") { b.tvCallStatus.text.toString() == "Call ended" }
        assertEquals(CallManager.State.IDLE, CallManager.state)
        assertFalse(audio.isSpeakerphoneOn)
        // Advances main-thread time by a second so the screen's delayed finish can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(screen.get().isFinishing)
        val row = callLog("bob", 1).single()
        assertEquals("outgoing", row.attachmentName)
        assertTrue(row.isSent && row.attachmentSize >= 1)
    }

    @Test
    fun theSpeakerGoesOffWhenACallEndsAfterItsScreenIsGone() {
        server = signIn("rae")
        val sol = contact(server!!, "sol", "rae")
        // The call is placed through the manager before any screen exists; the screen is then
        // opened with the outgoing intent.
        CallManager.placeCall("sol")
        val (screen, b) = voiceScreen(CallActivity.outgoingIntent(app, "sol"))
        sol.expect("call_offer")
        sol.send("type" to "call_accept", "from" to "sol", "to" to "rae")
        waitFor("the call") { CallManager.state == CallManager.State.ACTIVE }
        b.btnSpeaker.performClick()
        // The screen is destroyed before the end arrives, so only the call's own teardown can
        // restore the audio settings.
        screen.pause().stop().destroy()
        sol.send("type" to "call_end", "from" to "sol", "to" to "rae")
        // Used only to wait until the end has been handled and logged.
        callLog("sol", 1)
        val audio = app.getSystemService(AudioManager::class.java)
        assertEquals(false to AudioManager.MODE_NORMAL, audio.isSpeakerphoneOn to audio.mode)
    }

    @Test
    fun incomingCallRingsWithItsNotificationIsAnsweredFromItAndEndedByTheApp() {
        server = signIn("cy")
        val dee = contact(server!!, "dee", "cy")
        // An offer arriving from the peer makes the app launch the ringing screen on its own, from
        // outside any activity, hence the new-task flag.
        dee.send("type" to "call_offer", "from" to "dee", "to" to "cy")
        val ringing = ringingIntent()
        assertEquals(CallActivity::class.java.name, ringing.component!!.className)
        assertTrue(ringing.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        val n = callNotification()!!
        assertNotNull(n.fullScreenIntent)
        assertEquals(listOf("Decline", "Accept"), n.actions.map { it.title.toString() })
        val (screen, b) = voiceScreen(ringing)
        assertEquals("Incoming call…", b.tvCallStatus.text.toString())
        assertEquals(View.VISIBLE, b.layoutIncomingButtons.visibility)

        // The Accept action reaches the open screen as a new intent rather than a second screen.
        screen.newIntent(notificationAction("Accept"))
        assertEquals("cy", dee.expect("call_accept").getString("from"))
        assertEquals(CallManager.State.ACTIVE, CallManager.state)
        // Answering must cancel the ringing notification.
        assertEquals(null, callNotification())
        dee.send("type" to "audio_frame", "from" to "dee", "to" to "cy", "data" to pcm())
        waitFor("dee's voice on the speaker") { played.get() >= 640 }
        dee.expect("audio_frame")

        Thread.sleep(1000)
        // This time the app, not the peer, ends the call.
        b.btnEndCall.performClick()
        dee.expect("call_end")
        val row = callLog("dee", 1).single()
        assertEquals("incoming", row.attachmentName)
        assertTrue(!row.isSent && row.fromUser == "dee" && row.attachmentSize >= 1)
    }

    @Test
    fun callFromTheContactSheetIsRefusedTwiceAndDeclinedByTheCallee() {
        server = signIn("eli")
        val fay = contact(server!!, "fay", "eli")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each call shows a fresh sheet and idles the looper so its view exists before it is
        // bound.
        fun sheet() = ContactProfileBottomSheet.newInstance("fay").let {
            it.show(main.supportFragmentManager, "profile")
            idle()
            BottomSheetContactProfileBinding.bind(it.requireView())
        }
        sheet().btnAudioCall.performClick()
        assertEquals("Call fay?", confirm())
        assertEquals(CallActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        fay.expect("call_offer")
        // A second call attempt while the first is still outgoing is refused with a toast instead
        // of a dialog.
        sheet().btnAudioCall.performClick()
        assertEquals("Already in a call", ShadowToast.getTextOfLatestToast())

        // The callee's decline returns the app to IDLE and is logged as a sent, rejected call.
        fay.send("type" to "call_reject", "from" to "fay", "to" to "eli")
        waitFor("the decline") { CallManager.state == CallManager.State.IDLE }
        val row = callLog("fay", 1).single()
        assertEquals("rejected", row.attachmentName)
        assertTrue(row.isSent)
    }

    @Test
    fun anUnansweredCallAndADeclinedOneAreBothMissedCalls() {
        server = signIn("gus")
        val hal = contact(server!!, "hal", "gus")
        hal.send("type" to "call_offer", "from" to "hal", "to" to "gus")
        ringingIntent()
        // The caller gives up while the phone still rings, so the call is logged as missed and the
        // notification is cleared.
        hal.send("type" to "call_end", "from" to "hal", "to" to "gus")
        waitFor("the caller to give up") { CallManager.state == CallManager.State.IDLE && callNotification() == null }
        assertEquals("missed", callLog("hal", 1).single().attachmentName)

        hal.send("type" to "call_offer", "from" to "hal", "to" to "gus")
        ringingIntent()
        // The Decline action's intent opens the screen, which sends the reject and finishes at
        // once.
        val (screen, _) = voiceScreen(notificationAction("Decline"))
        assertEquals("gus", hal.expect("call_reject").getString("from"))
        assertTrue(screen.get().isFinishing)
        val rows = callLog("hal", 2)
        assertTrue(rows.all { it.attachmentName == "missed" && it.fromUser == "hal" && !it.isSent })
    }

    @Test
    fun callBubblesShowDirectionAndLengthAndTheirButtonCallsBack() {
        server = signIn("ida")
        val jon = contact(server!!, "jon", "ida")
        val repo = MessageRepository(RalvavexApp.database)
        runBlocking {
            // Three rows inserted oldest first: 65 seconds shows as 1m 5s, 5 as 5s, and a missed
            // call shows no length.
            repo.insertCallMessage("jon", "ida", false, "incoming", 65, "2025-01-01T10:00:00.000Z")
            repo.insertCallMessage("ida", "jon", true, "outgoing", 5, "2025-01-01T10:01:00.000Z")
            repo.insertCallMessage("jon", "ida", false, "missed", 0, "2025-01-01T10:02:00.000Z")
        }
        val (chat, cb) = openChat("jon")
        val list = cb.rvMessages
        waitFor("three call bubbles") { list.childCount == 3 }
        fun shown(i: Int, id: Int) = list.getChildAt(i).findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Voice call" to "1m 5s", "Voice call" to "5s", "Missed call" to ""),
            (0..2).map { shown(it, R.id.tvCallLabel) to shown(it, R.id.tvCallDuration) })

        // The third bubble is the missed call; its button asks to call jon back.
        list.getChildAt(2).findViewById<View>(R.id.btnCallBack).performClick()
        assertEquals("Call jon?", confirm())
        assertEquals("ida", jon.expect("call_offer").getString("from"))
        assertEquals(CallActivity::class.java.name, shadowOf(chat).nextStartedActivity.component!!.className)
    }

    @Test
    fun callsThatCannotGoOnEndAtOnce() {
        server = signIn("kai")
        val lee = contact(server!!, "lee", "kai")
        val max = contact(server!!, "max", "kai")
        // A second offer, voice or video, while a call rings is refused; the ringing call stays.
        lee.send("type" to "call_offer", "from" to "lee", "to" to "kai")
        ringingIntent()
        max.send("type" to "call_offer", "from" to "max", "to" to "kai")
        assertEquals("kai", max.expect("call_reject").getString("from"))
        max.send("type" to "video_call_offer", "from" to "max", "to" to "kai")
        max.expect("video_call_reject")
        // The refused offers leave lee's ringing call in place.
        assertEquals(CallManager.State.INCOMING to "lee", CallManager.state to CallManager.remoteUser)
        assertEquals(VideoCallManager.State.IDLE, VideoCallManager.state)
        lee.send("type" to "call_end", "from" to "lee", "to" to "kai")
        callLog("lee", 1)

        // An offline callee: the server declines for it.
        waitFor("max online") { OnlineStatusManager.isOnline("max") }
        max.close()
        waitFor("max offline") { !OnlineStatusManager.isOnline("max") }
        CallManager.placeCall("max")
        waitFor("the server's decline") { CallManager.state == CallManager.State.IDLE }
        assertEquals("rejected", callLog("max", 1).single().attachmentName)

        // No microphone: the call placed is ended.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        CallManager.placeCall("lee")
        val (screen, _) = voiceScreen(CallActivity.outgoingIntent(app, "lee"))
        val asked = shadowOf(screen.get()).lastRequestedPermission
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Microphone permission is needed for calls", ShadowToast.getTextOfLatestToast())
        lee.expect("call_offer")
        lee.expect("call_end")
        // Lee's earlier unanswered call is missed; this one is logged as outgoing after its offer
        // and end.
        assertEquals(listOf("missed", "outgoing"), callLog("lee", 2).map { it.attachmentName })
    }

    /**
     * Reads Robolectric's record of the last opened camera by reflection; null if none has been
     * opened.
     */
    private fun openedCamera(): String? =
        ReflectionHelpers.getStaticField<CameraDevice?>(ShadowCameraManager::class.java, "lastDevice")?.id

    @Test
    fun videoCallFromTheChatShowsRemoteFramesRunsAndFlipsTheCameraAndIsLogged() {
        server = signIn("mia")
        val ned = contact(server!!, "ned", "mia")
        val (chat, cb) = openChat("ned")
        cb.btnVideoCall.performClick()
        assertEquals("Video call ned?", confirm())
        val screen = Robolectric.buildActivity(VideoCallActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        val b = ActivityVideoCallBinding.bind(contentOf(screen))
        ned.expect("video_call_offer")
        ned.send("type" to "video_call_accept", "from" to "ned", "to" to "mia")
        // The timer showing 0:00 marks the call as active on screen.
        waitFor("the call on screen") { b.tvCallStatus.text.toString() == "0:00" }
        // Advances main-thread time so work the screen posts with a short delay, such as starting
        // the camera, can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        waitFor("the front camera") { openedCamera() == "1" }

        // A solid green 24x18 JPEG, so the decoded picture's size can be compared exactly.
        val jpeg = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(24, 18, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF00FF00.toInt()) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        ned.send("type" to "video_frame", "from" to "ned", "to" to "mia", "data" to Base64.encodeToString(jpeg, Base64.NO_WRAP))
        waitFor("ned's picture") { b.ivRemoteVideo.drawable != null }
        val shown = (b.ivRemoteVideo.drawable as BitmapDrawable).bitmap
        assertEquals(24 to 18, shown.width to shown.height)
        assertEquals(View.GONE, b.tvNoVideoPlaceholder.visibility)
        // During video the app sends its microphone as video_audio_frame messages.
        ned.expect("video_audio_frame")

        // A second on the call before the flip keeps its logged length at least 1.
        Thread.sleep(1000)
        b.btnFlipCamera.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        waitFor("the back camera") { openedCamera() == "0" }
        Thread.sleep(200) // its session is configured on the camera thread
        b.btnMute.performClick()
        assertTrue(VideoCallManager.isMuted)
        b.btnEndCall.performClick()
        ned.expect("video_call_end")
        val row = callLog("ned", 1).single()
        assertEquals("outgoing", row.attachmentName)
        assertTrue(row.attachmentSize >= 1)
    }

    @Test
    fun videoSignalsCountOnlyFromTheCalledPeerAndTheNotificationDeclines() {
        server = signIn("ola")
        val pia = contact(server!!, "pia", "ola")
        val quin = contact(server!!, "quin", "ola")
        // A video offer rings on the video screen; opening it with the Decline action rejects the
        // call, finishes the screen and logs a missed call.
        quin.send("type" to "video_call_offer", "from" to "quin", "to" to "ola")
        assertEquals(VideoCallActivity::class.java.name, ringingIntent().component!!.className)
        val screen = Robolectric.buildActivity(VideoCallActivity::class.java, notificationAction("Decline")).setup().get()
        quin.expect("video_call_reject")
        assertTrue(screen.isFinishing)
        assertEquals("missed", callLog("quin", 1).single().attachmentName)

        VideoCallManager.placeCall("pia")
        pia.expect("video_call_offer")
        // While the app is calling pia, quin's accept and end must not change the call.
        quin.send("type" to "video_call_accept", "from" to "quin", "to" to "ola")
        quin.send("type" to "video_call_end", "from" to "quin", "to" to "ola")
        // A voice offer while on video is refused; its answer also shows quin's signals were handled.
        quin.send("type" to "call_offer", "from" to "quin", "to" to "ola")
        quin.expect("call_reject")
        // Still waiting on pia, so quin's accept and end had no effect.
        assertEquals(VideoCallManager.State.OUTGOING, VideoCallManager.state)
        pia.send("type" to "video_call_accept", "from" to "pia", "to" to "ola")
        waitFor("pia's answer") { VideoCallManager.state == VideoCallManager.State.ACTIVE }
        VideoCallManager.endCall()
        pia.expect("video_call_end")
        callLog("pia", 1)
    }
}
