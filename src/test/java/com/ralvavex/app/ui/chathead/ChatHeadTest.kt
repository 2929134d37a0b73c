/*
 * Robolectric tests that drive the chat head service against a stub server: a peer sends frames
 * over its socket, the app's service is started by hand, and each test reads the bubble and the
 * overlay chat window straight from the views the service added through its window manager. signIn
 * must run first, since say, upload and readOnAnotherDevice use the server it starts and the
 * stored username it sets. runChatHeads must then run before the window helpers, because
 * deliverStarts builds a single ServiceController in heads on the first matching start and hands
 * every later start to that same service. Most UI steps are followed by idle or a waitFor
 * condition so that posted main-looper work and socket traffic have landed before a check.
 * tearDown destroys the service and stops the connection after each test.
 */
package com.ralvavex.app.ui.chathead

import android.Manifest
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.VideoView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.ralvavex.app.Peer
import com.ralvavex.app.R
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.befriend
import com.ralvavex.app.contentOf
import com.ralvavex.app.groupWith
import com.ralvavex.app.crypto.CryptoManager
import com.ralvavex.app.databinding.ActivityMainBinding
import com.ralvavex.app.databinding.LayoutChatHeadOverlayBinding
import com.ralvavex.app.intentFor
import com.ralvavex.app.network.CallManager
import com.ralvavex.app.repository.MessageRepository
import com.ralvavex.app.runSignedInService
import com.ralvavex.app.startServer
import com.ralvavex.app.stopConnection
import com.ralvavex.app.ui.call.CallActivity
import com.ralvavex.app.ui.chat.ChatActivity
import com.ralvavex.app.ui.chat.ChatSettingsActivity
import com.ralvavex.app.ui.chat.EmojiData
import com.ralvavex.app.ui.chat.MessageAdapter
import com.ralvavex.app.ui.main.MainActivity
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.nowIso
import com.ralvavex.app.waitFor
import com.ralvavex.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** Chat heads: the bubbles for incoming messages and the overlay chat window they open. */
@RunWith(RobolectricTestRunner::class)
class ChatHeadTest {

    /**
     * Null until signIn starts a server; tearDown passes it to stopConnection even when a test
     * never signed in.
     */
    private var server: StubServer? = null
    /**
     * Null until deliverStarts sees the first start aimed at ChatHeadService; from then on every
     * start goes to this one controller, so all tests talk to a single service instance.
     */
    private var heads: ServiceController<ChatHeadService>? = null
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read by stored to look messages up by the ids the tests put into say.
     */
    private val repo = MessageRepository(RalvavexApp.database)

    @Before
    fun chatHeadsOn() {
        // Overlay permission and the chat head preference are both set before each test, so every
        // test starts with chat heads allowed.
        ShadowSettings.setCanDrawOverlays(true)
        PreferenceManager.setChatHeads(true)
    }

    @After
    fun tearDown() {
        // heads stays null when no start was delivered, and the safe call then skips destroy.
        heads?.destroy()
        stopConnection(server)
    }

    /** Signs [me] in on a new server and returns a contact of theirs. */
    private fun signIn(me: String): Peer {
        // Setup and username are stored before the server and the signed-in service start.
        PreferenceManager.setSetupComplete(true)
        PreferenceManager.setUsername(me)
        server = startServer()
        runSignedInService()
        // The contact is named "pat" plus the user's name, so signIn("bea") gives "patbea", which
        // the content descriptions in the group tests expect.
        return Peer(server!!, "pat$me").also { befriend(it, me) }
    }

    /**
     * Sends a private_message from the peer to the current username; the messageId is what stored
     * later looks up.
     */
    private fun say(peer: Peer, text: String, id: String) = peer.send("type" to "private_message", "from" to peer.name,
        "to" to PreferenceManager.getUsername(), "payload" to text, "messageId" to id, "timestamp" to nowIso())

    /**
     * Wrapped in runBlocking to get a plain result; it is null until the message reaches the
     * database, which several waits rely on.
     */
    private fun stored(id: String) = runBlocking { repo.getMessageById(id) }

    /**
     * Runs the main looper's queued tasks so the effects of clicks and posted UI updates are in
     * place before the next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Hands the chat head service each start the app asked Android for (creating it first), as Android would. */
    private fun deliverStarts() = generateSequence { shadowOf(app).nextStartedService }
        .filter { it.component?.className == ChatHeadService::class.java.name }
        .forEach { heads = (heads ?: Robolectric.buildService(ChatHeadService::class.java, it).create()).withIntent(it).startCommand(0, 1) }

    private fun runChatHeads(): ChatHeadService {
        // Each check first delivers any pending starts, so the condition holds once a start has
        // created the controller.
        waitFor("the chat head service start") { deliverStarts(); heads != null }
        return heads!!.get()
    }

    /**
     * deliverStarts runs first, so starts the app asked for since the last look reach the service
     * before its window list is read from the shadow window manager.
     */
    private fun windows(service: ChatHeadService): List<View> =
        deliverStarts().let { Shadow.extract<ShadowWindowManagerImpl>(service.wm).views }

    /**
     * The bubble is the window holding a badge view; null when no bubble is shown.
     */
    private fun bubble(service: ChatHeadService) = windows(service).firstOrNull { it.findViewById<View>(R.id.tvChatHeadBadge) != null }

    /**
     * Badge text as a string, for example "1" after one unread message and "2" after a second.
     */
    private fun badge(service: ChatHeadService) = bubble(service)?.findViewById<TextView>(R.id.tvChatHeadBadge)?.text?.toString()

    /**
     * The chat window is the window whose root is an OverlayRootLayout; null once the window is
     * folded or closed.
     */
    private fun chatWindow(service: ChatHeadService) =
        windows(service).firstOrNull { it is OverlayRootLayout }?.let { LayoutChatHeadOverlayBinding.bind(it) }

    /** Taps the bubble; the chat window it opens, with its rows laid out. */
    private fun openWindow(service: ChatHeadService): LayoutChatHeadOverlayBinding {
        // Waits for the bubble, taps it, idles, then waits for the window's list to have child
        // views so rows can be found by text.
        waitFor("the bubble") { bubble(service) != null }
        bubble(service)!!.performClick()
        idle()
        return chatWindow(service)!!.also { b -> waitFor("the conversation") { b.overlayRecycler.childCount > 0 } }
    }

    /**
     * first throws NoSuchElementException when no row on screen shows exactly this text.
     */
    private fun row(b: LayoutChatHeadOverlayBinding, text: String) =
        (0 until b.overlayRecycler.childCount).map { b.overlayRecycler.getChildAt(it) }
            .first { v -> v.findViewById<TextView>(R.id.tvMessageText)?.text?.toString() == text }

    /** The texts of the rows on screen, once their animations ended. */
    private fun shown(b: LayoutChatHeadOverlayBinding) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        .let { 0 until b.overlayRecycler.childCount }
        .mapNotNull { b.overlayRecycler.getChildAt(it).findViewById<TextView>(R.id.tvMessageText)?.text?.toString() }

    /**
     * If the holder for the position is not bound yet, the list is scrolled there and the
     * condition reports false so it is checked again.
     */
    private fun rowAt(b: LayoutChatHeadOverlayBinding, position: Int): View {
        waitFor("row $position") {
            b.overlayRecycler.findViewHolderForAdapterPosition(position) != null || run { b.overlayRecycler.scrollToPosition(position); false }
        }
        // The holder is known to exist here, because the wait above ended only once it was found.
        return b.overlayRecycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The file being recorded, with what the microphone would have written. */
    private fun recording(service: ChatHeadService) =
        (ChatHeadService::class.java.getDeclaredField("recordFile").apply { isAccessible = true }.get(service) as File)
            .apply { writeBytes(ByteArray(4000) { it.toByte() }) }

    /** Picks [item] in the menu the last long press opened. */
    private fun choose(item: String) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, menu().indexOf(item), 0)
        // Lets the dialog's item action run before the caller checks its result.
        idle()
    }

    private fun swipeRight(b: LayoutChatHeadOverlayBinding, text: String) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // row animations end
        val row = row(b, text)
        val rv = b.overlayRecycler
        // The touch stays on the row's vertical middle so every event lands on that row.
        val y = row.top + row.height / 2f
        val down = SystemClock.uptimeMillis()
        // All events share the same down time; t shifts each event's time after it.
        fun touch(action: Int, x: Float, t: Long) = rv.dispatchTouchEvent(MotionEvent.obtain(down, down + t, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, 5f, 0)
        // Ten moves, each width/15 further right: with a 450 px list the steps are 30 px and the
        // tenth move reaches 5 + 300 = 305, two thirds of the width.
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, 5f + i * rv.width / 15f, i * 20L)
        // The lift is at 5 plus two thirds of the width, the same x as the last move, 220 ms after
        // the down.
        touch(MotionEvent.ACTION_UP, 5f + rv.width * 2 / 3f, 220)
        // Another second of looper time lets the row settle and the swipe's reaction show before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Labels of the latest dialog's list items in order; choose uses the index of a label to click
     * that item.
     */
    private fun menu() = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }

    /**
     * Collects this view, when it has the type, and then every matching descendant depth first.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> = listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this)) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

    /**
     * Encodes an 8 by 8 RGB image as PNG with ImageIO, giving real image bytes for the uploads.
     */
    private fun png() = java.io.ByteArrayOutputStream().also {
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** [peer] uploads a file for the chat with the app's user; its file id. */
    private fun upload(peer: Peer, name: String, mime: String, bytes: ByteArray): String {
        // PUTs the bytes to /upload with headers naming the uploader, the chat partner, the file
        // name and the content type.
        val put = Request.Builder().url(server!!.url() + "/upload").put(bytes.toRequestBody())
            .header("x-username", peer.name).header("x-password", "pw").header("x-conversation-with", PreferenceManager.getUsername())
            .header("x-filename", name).header("Content-Type", mime).build()
        // The fileId comes from the JSON reply; body!! throws if the response has no body.
        return OkHttpClient().newCall(put).execute().use { JSONObject(it.body!!.string()).getString("fileId") }
    }

    /**
     * Wraps the file's details under "_att"; the size is always 100, whatever the real byte count.
     */
    private fun attachment(fileId: String, name: String, mime: String) = JSONObject().put("_att",
        JSONObject().put("fileId", fileId).put("name", name).put("mime", mime).put("size", 100)).toString()

    /** The app's user on another device (the same key): reads the chat with [peer] there. */
    private fun readOnAnotherDevice(peer: String): WebSocket {
        val me = PreferenceManager.getUsername()
        // The same public key as the app's user, so the server treats this socket as that user on
        // a second device.
        val key = CryptoManager.publicKeyToBase64(CryptoManager.getRsaPublicKey()!!)
        return OkHttpClient().newWebSocket(Request.Builder().url(server!!.url().replace("http", "ws")).build(),
            object : WebSocketListener() {
                override fun onOpen(ws: WebSocket, response: okhttp3.Response) {
                    // The auth frame is sent before the login frame on open.
                    ws.send("""{"type":"auth","password":"pw"}""")
                    ws.send(JSONObject().put("type", "login").put("name", me).put("publicKey", key).toString())
                }
                override fun onMessage(ws: WebSocket, text: String) {
                    val frame = JSONObject(text)
                    // optString yields an empty string when type is missing, so such frames match
                    // neither branch and are ignored.
                    when (frame.optString("type")) {
                        "auth_challenge" -> ws.send(JSONObject().put("type", "auth_response")
                            .put("signature", CryptoManager.signRsaChallenge(frame.getString("nonce"))).toString())
                        "login_ok" -> ws.send(JSONObject().put("type", "conversation_read").put("to", peer).toString())
                    }
                }
            })
    }

    @Test
    fun messageForAClosedChatShowsAHeadThatGoesWhenTheChatIsReadOnAnotherDevice() {
        val pat = signIn("ann")
        say(pat, "hello", "a1")
        val service = runChatHeads()
        // The badge counts unread messages: "1" after a1, then "2" once a2 arrives.
        waitFor("the bubble") { badge(service) == "1" }
        say(pat, "again", "a2")
        waitFor("the second unread") { badge(service) == "2" }

        val other = readOnAnotherDevice(pat.name)
        // Marking the chat read on the other socket is expected to remove the bubble and make the
        // service stop itself.
        waitFor("the bubble to go") { bubble(service) == null }
        assertTrue(shadowOf(service).isStoppedBySelf)
        // 1000 is the WebSocket normal closure code.
        other.close(1000, null)
        pat.close()
    }

    @Test
    fun noHeadForTheOpenChatAGroupHeadStacksAndGoesWhenTheGroupIsLeft() {
        val pat = signIn("bea")
        val group = groupWith(pat, "Crew")
        // With ChatActivity open on pat, the private message b1 is expected to raise no head.
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            intentFor(ChatActivity::class.java).putExtra(ChatActivity.EXTRA_CONTACT, pat.name)).setup()
        say(pat, "seen in the chat", "b1")
        pat.send("type" to "group_message", "groupId" to group, "payload" to "all hands", "messageId" to "b2", "timestamp" to nowIso())
        val service = runChatHeads()
        // The badge reads "1" because only the group message counts; b1 went to the open chat.
        waitFor("the group's bubble") { badge(service) == "1" }
        // Group heads are described as group name, sender and text, separated by colons.
        assertEquals("Crew: patbea: all hands", bubble(service)!!.contentDescription)

        // Once the chat activity is destroyed, the next private message gets its own head.
        chat.pause().stop().destroy()
        say(pat, "now a head", "b3")
        // The stack count "2" means two chats now have heads: the group and pat.
        waitFor("the stack") { bubble(service)?.findViewById<TextView>(R.id.tvChatHeadStackCount)?.text?.toString() == "2" }
        assertEquals("2", badge(service))

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = ActivityMainBinding.bind(contentOf(main)).root.findViewById<RecyclerView>(R.id.rvConversations)
        // Looks up the Crew row among the conversation list's current children; null until the
        // list shows it.
        val crewRow = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tvContactName).text == "Crew" } }
        waitFor("the group listed") { crewRow() != null }
        // Long-pressing the group row opens a dialog whose positive button the next line confirms,
        // which this test expects to leave the group.
        crewRow()!!.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // With the group gone only pat's chat remains, so the stack count view disappears and the
        // bubble describes b3.
        waitFor("the group's head to go") { bubble(service)?.findViewById<View>(R.id.tvChatHeadStackCount) == null }
        assertEquals("patbea: now a head", bubble(service)!!.contentDescription)
        pat.close()
    }

    @Test
    fun headAvatarFollowsTheContactsNewProfilePicture() {
        val pat = signIn("cat")
        say(pat, "hello", "c1")
        val service = runChatHeads()
        waitFor("the bubble") { bubble(service) != null }
        // The picture view is hidden while the contact has no profile picture.
        assertFalse(bubble(service)!!.findViewById<ImageView>(R.id.ivChatHeadPic).isVisible)

        // The peer uploads a PNG as its profile picture over plain HTTP.
        val put = Request.Builder().url(server!!.url() + "/profile_pic").put(png().toRequestBody())
            .header("x-username", pat.name).header("x-password", "pw").header("Content-Type", "image/png").build()
        OkHttpClient().newCall(put).execute().close()
        waitFor("the picture on the bubble") { bubble(service)?.findViewById<ImageView>(R.id.ivChatHeadPic)?.isVisible == true }
        pat.close()
    }

    @Test
    fun windowShowsTheChatAndSendsAnEncryptedQuoteReply() {
        val pat = signIn("dan")
        say(pat, "hello", "d1")
        val service = runChatHeads()
        val b = openWindow(service)
        assertEquals(pat.name, b.tvOverlayName.text.toString())
        // overlayContactId on the service's companion holds the chat open in the window.
        assertEquals(pat.name, ChatHeadService.overlayContactId)
        // The read mark re-emits the list; the swipe waits for that update, which rebinds the row.
        waitFor("the message read, on screen too") {
            // single() throws if the list has more than one row, so this also checks that only d1
            // is shown.
            stored("d1")!!.isRead && (b.overlayRecycler.adapter as MessageAdapter).currentList.single().isRead
        }

        swipeRight(b, "hello")
        // The swipe on the row starts a reply, shown by the label naming the sender.
        assertEquals("Replying to ${pat.name}", b.tvOverlayReplyLabel.text.toString())
        b.etOverlayInput.setText("hi back")
        b.btnOverlaySend.performClick()
        val sent = pat.expect("private_message")
        // The peer receives a JSON payload with a "key" field and without the plain text.
        assertTrue(JSONObject(sent.getString("payload")).has("key"))
        assertFalse(sent.getString("payload").contains("hi back"))
        // The local copy keeps the plain text, prefixed by the quoted line: "> hello", a blank
        // line, then "hi back".
        assertEquals("> hello\n\nhi back", stored(sent.getString("messageId"))!!.encryptedPayload)
        // Sending clears the reply state, so the reply bar hides.
        assertFalse(b.overlayReplyBar.isVisible)
        pat.close()
    }

    @Test
    fun stackedChatsSwitchInTheWindowAGroupGetsPlainTextAndCloseDropsAChat() {
        val pat = signIn("eve")
        val group = groupWith(pat, "Crew")
        say(pat, "psst", "e1")
        waitFor("the first message") { stored("e1") != null } // the newest chat opens first
        pat.send("type" to "group_message", "groupId" to group, "payload" to "all hands", "messageId" to "e2", "timestamp" to nowIso())
        val service = runChatHeads()
        // A stack count view appears once two chats have heads.
        waitFor("the stack") { bubble(service)?.findViewById<View>(R.id.tvChatHeadStackCount) != null }
        val b = openWindow(service)
        // The group arrived last, so its chat is shown first, and the switcher has one entry for
        // each of the two chats.
        assertEquals("Crew", b.tvOverlayName.text.toString())
        assertEquals(2, b.overlayStackSwitcher.childCount)

        b.etOverlayInput.setText("on it")
        b.btnOverlaySend.performClick()
        // In a group the peer gets the typed text as is, not encrypted.
        assertEquals("on it", pat.expect("group_message").getString("payload"))

        (0 until 2).map { b.overlayStackSwitcher.getChildAt(it) }.first { it.contentDescription == pat.name }.performClick()
        idle()
        // The window is looked up again after switching, not read through b.
        val one = chatWindow(service)!!
        assertEquals(pat.name, one.tvOverlayName.text.toString())
        one.btnOverlayClose.performClick()
        idle()
        // Closing pat's chat removes the window, and the bubble that stays describes only the
        // group message.
        assertNull(chatWindow(service))
        assertEquals("Crew: pateve: all hands", bubble(service)!!.contentDescription)
        pat.close()
    }

    @Test
    fun windowLeavesForTheChatSettingsACallAndTheFullChat() {
        val pat = signIn("fay")
        say(pat, "hello", "f1")
        val service = runChatHeads()
        val shadowApp = shadowOf(app)
        // The settings button starts ChatSettingsActivity for the shown contact.
        openWindow(service).btnOverlaySettings.performClick()
        val settings = shadowApp.nextStartedActivity
        assertEquals(ChatSettingsActivity::class.java.name, settings.component!!.className)
        assertEquals(pat.name, settings.getStringExtra(ChatSettingsActivity.EXTRA_CONTACT))

        // The window is opened again from the bubble before each of the following buttons.
        openWindow(service).btnOverlayCall.performClick()
        assertEquals(CallActivity::class.java.name, shadowApp.nextStartedActivity.component!!.className)
        // The call button makes the peer receive a call_offer; endCall ends that call before the
        // next step.
        pat.expect("call_offer")
        CallManager.endCall()

        openWindow(service).btnOverlayExpand.performClick()
        val chat = shadowApp.nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(pat.name, chat.getStringExtra(ChatActivity.EXTRA_CONTACT))
        // Expanding to the full chat removes the bubble and the service stops itself.
        assertNull(bubble(service))
        assertTrue(shadowOf(service).isStoppedBySelf)
        pat.close()
    }

    @Test
    fun windowEmojiSearchAndTheScrollToBottomBadge() {
        val pat = signIn("gil")
        for (i in 1..30) say(pat, "line $i", "g$i")
        waitFor("all lines") { stored("g30") != null }
        val service = runChatHeads()
        val b = openWindow(service)
        val rows = b.overlayRecycler.adapter as MessageAdapter
        // The read mark re-emits the list, and its update scrolls to the newest line again; the search waits for it.
        waitFor("the newest line, read") { rows.itemCount == 30 && rows.currentList.all { it.isRead } && !b.overlayRecycler.canScrollVertically(1) }

        b.btnOverlayEmoji.performClick()
        idle()
        (b.overlayEmojiGrid.getChildAt(0) as RecyclerView).getChildAt(0).performClick()
        assertEquals(EmojiData.CATEGORIES.first().emojis.first(), b.etOverlayInput.text.toString())

        b.btnOverlaySearch.performClick()
        b.etOverlaySearch.setText("line 3")
        waitFor("the matches") { rows.itemCount == 2 }
        b.btnOverlaySearchClose.performClick()
        waitFor("all lines back") { rows.itemCount == 30 }

        // Scrolled to the top, away from the newest line, the scroll-to-bottom button shows.
        b.overlayRecycler.scrollToPosition(0)
        idle()
        assertTrue(b.fabOverlayScrollBottom.isVisible)
        // A message that arrives while scrolled away shows a count of "1" on the button and is not
        // marked read.
        say(pat, "line 31", "g31")
        waitFor("the badge") { b.tvOverlayFabBadge.isVisible && b.tvOverlayFabBadge.text.toString() == "1" }
        assertFalse(stored("g31")!!.isRead)
        // Tapping the button hides the count, and the new line is then marked read.
        b.fabOverlayScrollBottom.performClick()
        idle()
        assertFalse(b.tvOverlayFabBadge.isVisible)
        waitFor("the new line read") { stored("g31")!!.isRead }
        pat.close()
    }

    @Test
    fun longPressDeletesForMeOrForEveryone() {
        val pat = signIn("hal")
        say(pat, "hello", "h1")
        val service = runChatHeads()
        val b = openWindow(service)
        b.etOverlayInput.setText("oops")
        b.btnOverlaySend.performClick()
        val mine = pat.expect("private_message").getString("messageId")
        waitFor("my row") { b.overlayRecycler.adapter!!.itemCount == 2 }

        row(b, "hello").performLongClick()
        // A received message offers only "Delete for me".
        assertEquals(listOf("Delete for me"), menu())
        choose("Delete for me")
        // Deleting for me sets isDeleted in the database and removes the row from the screen.
        waitFor("the message gone") { stored("h1")!!.isDeleted && shown(b).none { it == "hello" } }

        row(b, "oops").performLongClick()
        // The user's own message also offers "Delete for everyone", which sends a message_deleted
        // frame with its id.
        choose("Delete for everyone")
        assertEquals(mine, pat.expect("message_deleted").getString("messageId"))
        waitFor("my message gone") { stored(mine)!!.isDeleted && shown(b).none { it == "oops" } }
        pat.close()
    }

    @Test
    fun voiceNoteIsRecordedPreviewedAndSentEncrypted() {
        // Microphone permission is granted so that the send button with an empty input starts
        // recording.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val pat = signIn("ida")
        say(pat, "talk to me", "i1")
        val service = runChatHeads()
        val b = openWindow(service)
        b.btnOverlaySend.performClick()
        assertTrue(b.overlayRecordingBar.isVisible)
        // The recording file gets 4000 bytes, and ShadowMediaPlayer is told that its path lasts
        // 1500 ms so preview playback can prepare.
        val note = recording(service)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.absolutePath), ShadowMediaPlayer.MediaInfo(1500, 0))

        b.btnOverlayPlayPendingRecording.performClick()
        // During preview the hint reads "Tap send".
        assertEquals("Tap send", b.tvOverlayRecordingHint.text.toString())
        b.btnOverlaySend.performClick()
        val sent = pat.expect("private_message")
        assertTrue(JSONObject(sent.getString("payload")).has("key"))
        // The note goes out with an encrypted payload holding a key, and it is stored as
        // audio/mp4.
        assertEquals("audio/mp4", stored(sent.getString("messageId"))!!.attachmentMime)
        assertFalse(b.overlayRecordingBar.isVisible)
        // After sending, the bar hides and the recording file is deleted.
        waitFor("the recording deleted") { !note.exists() }

        server!!.stop() // offline: sent at once, the upload fails
        // A second recording: start, grab its file, then send while the server is down.
        b.btnOverlaySend.performClick()
        val lost = recording(service)
        b.btnOverlaySend.performClick()
        assertFalse(b.overlayRecordingBar.isVisible)
        // The file is deleted even though its upload failed.
        waitFor("the failed recording deleted") { !lost.exists() }
        pat.close()
    }

    @Test
    fun filesDrawerSavesAndMediaOpensInTheMediaWindow() {
        val pat = signIn("jay")
        val png = png()
        // Three files are uploaded, but only the picture and the clip are sent as messages.
        val pic = upload(pat, "pic.png", "image/png", png)
        upload(pat, "notes.txt", "text/plain", "hi".toByteArray())
        val clip = upload(pat, "clip.mp4", "video/mp4", ByteArray(100))
        say(pat, attachment(pic, "pic.png", "image/png"), "j1")
        waitFor("the first message") { stored("j1") != null } // rows in the order sent
        say(pat, attachment(clip, "clip.mp4", "video/mp4"), "j2")
        val service = runChatHeads()
        val b = openWindow(service)
        waitFor("both rows") { b.overlayRecycler.adapter!!.itemCount == 2 }

        // The attach button opens the files drawer, listing all three shared files.
        b.btnOverlayAttach.performClick()
        val files = b.overlayFilesRecycler
        waitFor("the shared files") { files.adapter!!.itemCount == 3 }
        // Tab 1 narrows the list to images, leaving only pic.png.
        b.overlayFileTabs.getTabAt(1)!!.select()
        waitFor("the images tab") { files.adapter!!.itemCount == 1 }
        idle()
        // Saving from the drawer reports "Saved: pic.png" in the window's snackbar.
        files.getChildAt(0).findViewById<View>(R.id.btnDownloadFile).performClick()
        waitFor("the file saved") { b.tvOverlaySnackbar.text.toString() == "Saved: pic.png" }
        b.btnOverlayAttach.performClick()

        // Clearing the snackbar keeps the old "Saved" text from satisfying the next wait.
        b.tvOverlaySnackbar.text = ""
        val picRow = rowAt(b, 0)
        picRow.performLongClick()
        choose("Save")
        waitFor("the attachment saved") { b.tvOverlaySnackbar.text.toString() == "Saved: pic.png" }

        // Tapping the preview opens the image in the media window, held in mediaOverlayView; its
        // first ImageButton is tapped to save.
        picRow.findViewById<View>(R.id.frameMediaPreview).performClick()
        idle()
        val image = service.mediaOverlayView!!
        image.all(ImageButton::class.java).first().performClick()
        waitFor("the image saved") { image.all(TextView::class.java).any { it.text.toString() == "Saved: pic.png" } }
        // A back key release on the media view is expected to remove its window.
        image.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(image in windows(service))

        rowAt(b, 1).findViewById<View>(R.id.frameMediaPreview).performClick()
        idle()
        val video = service.mediaOverlayView!!.all(VideoView::class.java).single()
        // The clip is given a 5000 ms duration, and onPrepared gets a player prepared on it so the
        // view knows the length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), ShadowMediaPlayer.MediaInfo(5000, 0))
        shadowOf(video).onPreparedListener.onPrepared(MediaPlayer().apply { setDataSource("clip"); prepare() })
        val seek = service.mediaOverlayView!!.all(SeekBar::class.java).single()
        val t = SystemClock.uptimeMillis()
        // Down and up at the seek bar's right end seek to the end of the clip.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            seek.dispatchTouchEvent(MotionEvent.obtain(t, t, action, seek.width - 1f, seek.height / 2f, 0))
        }
        assertEquals(5000, video.currentPosition)
        // 5000 ms is five seconds, shown as "0:05".
        assertTrue(service.mediaOverlayView!!.all(TextView::class.java).any { it.text.toString() == "0:05" })
        pat.close()
    }

    @Test
    fun backOrATapOutsideFoldsTheWindowIntoTheBubbleOrDismissesTheSeenChat() {
        val pat = signIn("kit")
        say(pat, "hello", "k1")
        val service = runChatHeads()
        val root = openWindow(service).root
        // A back press folds the window into the bubble: the badge card hides because the chat was
        // seen, and overlayContactId is cleared.
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertNull(chatWindow(service))
        assertFalse(bubble(service)!!.findViewById<View>(R.id.chatHeadBadgeCard).isVisible)
        assertNull(ChatHeadService.overlayContactId)

        // With dismiss on tap set, a touch outside the window removes the window and the bubble,
        // and the service stops itself.
        PreferenceManager.setChatHeadDismissOnTap(true)
        openWindow(service).root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        assertNull(chatWindow(service))
        assertNull(bubble(service))
        assertTrue(shadowOf(service).isStoppedBySelf)
        pat.close()
    }

    @Test
    fun draggedBubbleSnapsToTheNearerEdgeAndKeepsItsPlace() {
        val pat = signIn("lou")
        say(pat, "hello", "l1")
        val service = runChatHeads()
        waitFor("the bubble") { bubble(service) != null }
        val head = bubble(service)!!
        // The bubble's y before the drag, to check the saved position against.
        val y0 = (head.layoutParams as WindowManager.LayoutParams).y
        val t = SystemClock.uptimeMillis()
        // The drag goes from (10, 10) to (210, 110): 200 px right and 100 px down, which lies
        // nearer the right edge.
        head.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        head.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 210f, 110f, 0))
        head.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 210f, 110f, 0))
        // The right edge is the screen width minus the bubble's width.
        val rightEdge = app.resources.displayMetrics.widthPixels - head.width
        assertEquals(rightEdge, (head.layoutParams as WindowManager.LayoutParams).x)
        // The snapped x and the moved y, y0 + 100, are saved under pat's name; -1 is passed as the
        // second argument.
        assertEquals(rightEdge to y0 + 100, PreferenceManager.loadChatHeadPos(pat.name, -1))
        // A drag does not open the chat window.
        assertNull(chatWindow(service))
        pat.close()
    }

    @Test
    fun windowKeepsAMessageToAContactWhoseKeyIsNotStoredInsteadOfSendingItPlain() {
        val pat = signIn("ivy")
        say(pat, "hello", "i1")
        // Reads the contact's stored public key, giving an empty string when the contact or key is
        // missing.
        val key = { runBlocking { RalvavexApp.database.contactDao().getContact(pat.name) }?.publicKey.orEmpty() }
        waitFor("the contact's key") { key().isNotBlank() }
        // Blanks the stored key so the next send finds no key for pat.
        runBlocking { RalvavexApp.database.contactDao().updatePublicKey(pat.name, "") }
        val b = openWindow(runChatHeads())
        b.etOverlayInput.setText("my secret")
        b.btnOverlaySend.performClick()
        // Sending without a stored key is expected to make the app fetch the key again.
        waitFor("the key fetched again") { key().isNotBlank() }
        b.etOverlayInput.setText("next")
        b.btnOverlaySend.performClick()
        // The first private_message the peer receives decrypts to "next", so "my secret" was not
        // delivered before it.
        assertEquals("next", com.ralvavex.app.ui.chat.decryptAs(pat, pat.expect("private_message").getString("payload")))
        // Three rows remain: hello, the kept "my secret" and "next".
        waitFor("both rows kept") { b.overlayRecycler.adapter!!.itemCount == 3 }
        pat.close()
    }
}
