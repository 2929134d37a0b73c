/*
 * Runs ChatActivity, ChatSettingsActivity and message notifications under Robolectric, with Peer
 * objects acting as the other users on a stub server. Some tests sign in through the real
 * connection service with signIn and contact. Others write rows directly into the database with
 * stored and open the chat while offline. Each test then works the screen through the view binding
 * and waits, with waitFor, for the database, the views or the frames a peer receives. The
 * top-level helpers are also used by AttachmentsTest: signIn and signOut bracket a test, openChats
 * makes sure every chat opened is destroyed, and encryptFor and decryptAs build and open the
 * {v,enc,key} envelope with the JDK alone, so the app's crypto is checked against an
 * implementation of its own.
 */
package com.ralvavex.app.ui.chat

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.text.Spanned
import android.text.style.URLSpan
import android.util.Base64
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.recyclerview.widget.RecyclerView
import com.ralvavex.app.Peer
import com.ralvavex.app.R
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.befriend
import com.ralvavex.app.contentOf
import com.ralvavex.app.crypto.CryptoManager
import com.ralvavex.app.databinding.ActivityChatBinding
import com.ralvavex.app.databinding.ActivityChatSettingsBinding
import com.ralvavex.app.groupWith
import com.ralvavex.app.intentFor
import com.ralvavex.app.model.Message
import com.ralvavex.app.repository.MessageRepository
import com.ralvavex.app.runSignedInService
import com.ralvavex.app.startServer
import com.ralvavex.app.stopConnection
import com.ralvavex.app.ui.common.HsvWheelView
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.nowIso
import com.ralvavex.app.waitFor
import com.ralvavex.stubserver.StubServer
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyPair
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/** The chat screen: conversations with a second user on the replacement server, the in-chat tools, chat settings and message notifications. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {

    /**
     * Set by the tests that sign in; it stays null in the offline ones, and signOut gets it either
     * way.
     */
    private var server: StubServer? = null

    @After
    fun tearDown() = signOut(server)

    @Test
    fun oneToOneChatIsEncryptedBothWaysWithTicksReceiptsTypingAndNoNotificationWhileOpen() {
        server = signIn("ann")
        val pat = contact(server!!, "pat6", "ann")
        // The peer encrypts with the app's public key, just as another client would.
        pat.send("type" to "private_message", "to" to "ann", "messageId" to "pat-1", "timestamp" to nowIso(),
            "payload" to encryptFor(myPublicKey(), "hello from pat"))
        // The chat is not open yet, so the incoming message posts a notification.
        waitFor("the notification") { notification("pat6") != null }

        val (chat, b) = openChat("pat6")
        waitFor("the decrypted row") { texts(b) == listOf("hello from pat") }
        // Opening the chat shows the message and sends a read receipt for it. It also cancels the
        // notification and sets the conversation's unread count to 0.
        assertEquals("pat-1", pat.expect("read_receipt").getString("messageId"))
        assertNull(notification("pat6"))
        assertEquals(0, runBlocking { RalvavexApp.database.conversationDao().getConversation("pat6") }!!.unreadCount)
        assertEquals("Online", chat.supportActionBar!!.subtitle)
        assertEquals(View.GONE, b.bannerDisconnected.visibility)

        b.etMessage.setText("hi pat")
        // Typing into the message box makes the app send private_typing before anything is sent.
        pat.expect("private_typing")
        b.btnVoiceOrSend.performClick()
        val sent = pat.expect("private_message")
        assertEquals("hi pat", decryptAs(pat, sent.getString("payload")))
        val id = sent.getString("messageId")
        // Each tick follows from its own event: the server's ack, then the peer's
        // message_delivered, then its read_receipt.
        waitFor("the server ack") { message(id)?.isServerAck == true }
        pat.send("type" to "message_delivered", "messageId" to id)
        waitFor("delivered") { message(id)?.isDelivered == true }
        pat.send("type" to "read_receipt", "messageId" to id)
        waitFor("read") { message(id)?.isRead == true }

        pat.send("type" to "typing", "to" to "ann")
        waitFor("the typing indicator") { b.tvTypingIndicator.visibility == View.VISIBLE }
        // Moving the looper 2 s on lets the typing indicator time out and hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, b.tvTypingIndicator.visibility)

        pat.send("type" to "private_message", "to" to "ann", "messageId" to "pat-2", "timestamp" to nowIso(),
            "payload" to encryptFor(myPublicKey(), "still there?"))
        waitFor("the live row") { texts(b).last() == "still there?" }
        // A message that arrives while the chat is open is marked read at once, and no
        // notification is posted.
        assertEquals("pat-2", pat.expect("read_receipt").getString("messageId"))
        assertNull(notification("pat6"))
        pat.close()
    }

    @Test
    fun groupChatShowsItsMembersAndExchangesMessages() {
        server = signIn("bea")
        val pia = contact(server!!, "pia6", "bea")
        val gid = groupWith(pia, "Hikers")

        val (chat, b) = openChat(gid, "Hikers")
        // The subtitle lists the group's members, the peer first.
        waitFor("the member subtitle") { chat.supportActionBar!!.subtitle == "pia6, bea" }
        assertEquals("Hikers", chat.supportActionBar!!.title)
        // Group payloads in this test are plain text, not envelopes.
        pia.send("type" to "group_message", "groupId" to gid, "payload" to "trail at 9", "messageId" to "pia-1", "timestamp" to nowIso())
        waitFor("the group row") { texts(b) == listOf("trail at 9") }
        assertEquals("pia6", b.rvMessages.getChildAt(0).findViewById<TextView>(R.id.tvSenderName).text.toString())
        // A typing frame whose to is the group id shows the indicator in the group chat.
        pia.send("type" to "typing", "from" to "pia6", "to" to gid)
        waitFor("pia typing in the group") { b.tvTypingIndicator.visibility == View.VISIBLE }

        b.etMessage.setText("see you there")
        b.btnVoiceOrSend.performClick()
        val out = pia.expect("group_message")
        assertEquals("bea" to "see you there", out.getString("from") to out.getString("payload"))
        pia.close()
    }

    @Test
    fun readReceiptsOffStillMarksReadButTellsThePeerNothing() {
        server = signIn("cal")
        val pam = contact(server!!, "pam6", "cal")
        // Set before any message arrives, so every read below happens with receipts off.
        PreferenceManager.setReadReceipts(false)
        pam.send("type" to "private_message", "to" to "cal", "messageId" to "pam-1", "timestamp" to nowIso(), "payload" to "one")
        waitFor("the notification") { notification("pam6") != null }
        // Action 1 of a message notification is "mark read"; it marks the row read locally.
        notificationAction("pam6", 1).send()
        waitFor("marked read from the notification") { message("pam-1")?.isRead == true }

        pam.send("type" to "private_message", "to" to "cal", "messageId" to "pam-2", "timestamp" to nowIso(), "payload" to "two")
        waitFor("the second row") { message("pam-2") != null }
        val (_, b) = openChat("pam6")
        waitFor("read on screen") { message("pam-2")?.isRead == true }
        b.etMessage.setText("ok")
        b.btnVoiceOrSend.performClick()
        pam.expect("private_message")
        pam.send("type" to "history_request", "with" to "cal")
        // An empty peerLastReadTs in the server's history reply shows that no read position was
        // ever sent for this chat.
        assertEquals("", pam.expect("history_response").getString("peerLastReadTs"))
        pam.close()
    }

    @Test
    fun deleteForEveryoneReachesThePeerAndThePeersDeleteReachesMe() {
        server = signIn("dan")
        val pip = contact(server!!, "pip6", "dan")
        val (_, b) = openChat("pip6")
        b.etMessage.setText("oops")
        b.btnVoiceOrSend.performClick()
        val id = pip.expect("private_message").getString("messageId")
        waitFor("my row") { texts(b) == listOf("oops") }
        // Picking "Delete for everyone" sends message_deleted with the same id, and my own row
        // turns into "Message deleted".
        longPressAndPick(b, 0, "Delete for everyone")
        assertEquals(id, pip.expect("message_deleted").getString("messageId"))
        waitFor("my copy deleted") { texts(b) == listOf("Message deleted") }

        pip.send("type" to "private_message", "to" to "dan", "messageId" to "pip-2", "timestamp" to nowIso(), "payload" to "mine")
        waitFor("the peer's row") { texts(b).last() == "mine" }
        // A delete_message from the peer with deleteForEveryone replaces the peer's row in the
        // same way.
        pip.send("type" to "delete_message", "to" to "dan", "messageId" to "pip-2", "deleteForEveryone" to true)
        waitFor("the peer's delete") { texts(b) == listOf("Message deleted", "Message deleted") }

        pip.send("type" to "private_message", "to" to "dan", "messageId" to "pip-3", "timestamp" to nowIso(), "payload" to "keep?")
        waitFor("the third row") { texts(b).last() == "keep?" }
        // A received message offers only these three actions; "Delete for everyone" is missing.
        assertEquals(listOf("Reply", "Copy text", "Delete for me"), longPressAndPick(b, 2, "Delete for me"))
        waitFor("deleted for me") { message("pip-3")?.isDeleted == true }
        pip.close()
    }

    @Test
    fun replyQuotesTheMessageAndTheQuoteJumpsBackToIt() {
        PreferenceManager.setUsername("eve")
        // This makes 23 rows: "first words"; then a text whose "> " lines followed by a blank line
        // become the quote "a\nb" above "answer"; then "> no blank line", which stays plain text
        // because no blank line follows the quote; then 20 fillers.
        stored("eli6", "first words", "> a\n> b\n\nanswer", "> no blank line", *Array(20) { "filler $it" })
        val (chat, b) = openChat("eli6")
        waitFor("the list") { chat.adapter.itemCount == 23 }
        val quoted = scrollTo(b, 1).itemView
        assertEquals("a\nb" to "answer", quoted.findViewById<TextView>(R.id.tvReplyQuote).text.toString() to
            quoted.findViewById<TextView>(R.id.tvMessageText).text.toString())
        val plain = scrollTo(b, 2).itemView
        assertEquals(View.GONE, plain.findViewById<View>(R.id.tvReplyQuote).visibility)
        assertEquals("> no blank line", plain.findViewById<TextView>(R.id.tvMessageText).text.toString())
        scrollTo(b, 0)

        longPressAndPick(b, 0, "Reply")
        assertEquals("first words", b.tvReplyPreview.text.toString())
        b.etMessage.setText("agreed")
        b.btnVoiceOrSend.performClick()
        waitFor("the reply row") { chat.adapter.itemCount == 24 }
        // A reply is stored as the quoted text with "> " prefixed, a blank line and then the new
        // text.
        assertEquals("> first words\n\nagreed", chat.adapter.currentList.last().encryptedPayload)
        assertEquals(View.GONE, b.replyBar.visibility)
        val reply = scrollTo(b, 23).itemView
        assertEquals("agreed", reply.findViewById<TextView>(R.id.tvMessageText).text.toString())
        // After sending, the list sits at the new row, so row 0 has no holder until the quote is
        // tapped.
        assertNull(b.rvMessages.findViewHolderForAdapterPosition(0))
        reply.findViewById<View>(R.id.tvReplyQuote).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(b.rvMessages.findViewHolderForAdapterPosition(0))
    }

    @Test
    fun searchUnreadBadgeEmojiExportAndTheDisconnectedBanner() {
        PreferenceManager.setUsername("fay")
        stored("flo6", *Array(30) { "Line $it" })
        val (chat, b) = openChat("flo6")
        waitFor("the list") { chat.adapter.itemCount == 30 }
        assertEquals(View.VISIBLE, b.bannerDisconnected.visibility)

        b.btnSearch.performClick()
        b.etSearchQuery.setText("line 2")
        waitFor("the search filter") { chat.adapter.currentList.size == 11 }
        b.btnSearchClose.performClick()
        waitFor("the whole list") { chat.adapter.currentList.size == 30 }

        scrollTo(b, 0)
        // A message that arrives while the list is scrolled to the top raises the badge on the
        // scroll-down button instead of moving the list.
        stored("flo6", "new one")
        waitFor("the unread badge") { b.tvFabUnreadBadge.visibility == View.VISIBLE }
        assertEquals("1", b.tvFabUnreadBadge.text.toString())
        b.fabScrollBottom.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, b.tvFabUnreadBadge.visibility)
        // The button scrolls to the newest row, position 30, and clears the badge.
        assertNotNull(b.rvMessages.findViewHolderForAdapterPosition(30))

        b.btnEmoji.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = chat.supportFragmentManager.findFragmentByTag("emoji_picker")!!
        sheet.requireView().findViewById<RecyclerView>(R.id.rvEmojiGrid).getChildAt(0).performClick()
        // Tapping the first cell of the emoji grid inserts the first emoji of the first category.
        assertEquals(EmojiData.CATEGORIES[0].emojis[0], b.etMessage.text.toString())

        // Menu item id 2 exports the chat to Downloads. Its file name continues after
        // "chat_flo6_", hence the LIKE pattern with % below.
        shadowOf(chat).clickMenuItem(2)
        waitFor("the export toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Chat exported to Downloads: chat_flo6_") == true }
        assertTrue(String(downloaded("chat_flo6_%.txt")!!).contains("flo6: Line 29"))
    }

    @Test
    fun linksOpenAndShowAPreviewCard() {
        PreferenceManager.setUsername("gil")
        // The card shows the og:title and not the page's <title>.
        val page = webPage("/trail", "<html><head><meta property=\"og:title\" content=\"Trail map\"><title>x</title></head></html>")
        val url = "http://127.0.0.1:${page.address.port}/trail"
        stored("gus6", "see $url today")
        val (_, b) = openChat("gus6")
        val row = { b.rvMessages.getChildAt(0) }
        waitFor("the preview card") { row()?.findViewById<View>(R.id.layoutLinkPreview)?.visibility == View.VISIBLE }
        assertEquals("Trail map", row().findViewById<TextView>(R.id.tvLinkTitle).text.toString())
        // The domain line shows the URL's host.
        assertEquals("127.0.0.1", row().findViewById<TextView>(R.id.tvLinkDomain).text.toString())

        val tv = row().findViewById<TextView>(R.id.tvMessageText)
        (tv.text as Spanned).getSpans(0, tv.text.length, URLSpan::class.java).single().onClick(tv)
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to url, opened.action to opened.dataString)
        page.stop(0)
    }

    @Test
    fun chatSettingsAreSavedAndShownInTheChat() {
        PreferenceManager.setUsername("hal")
        val (settings, s) = openSettings("hub6")
        s.etNickname.setText("Hubby")
        s.btnSaveNickname.performClick()
        assertEquals("Hubby", PreferenceManager.displayNameFor("hub6"))
        s.btnClearNickname.performClick()
        assertEquals("hub6", PreferenceManager.displayNameFor("hub6"))
        s.etNickname.setText("Hubert")
        s.btnSaveNickname.performClick()

        // Picks the swatch at index 2 and saves its colour for this contact. The last child of the
        // row opens the custom colour picker.
        s.containerBubbleColors.getChildAt(2).performClick()
        assertEquals("#4A2F2F", PreferenceManager.getContactBubbleColor("hub6"))
        s.containerBubbleColors.getChildAt(s.containerBubbleColors.childCount - 1).performClick()
        // HSV(120°, 1, 1) is pure green, #00FF00; hue 0 below gives red #FF0000 and hue 240 gives
        // blue.
        pickColor(120f, 100)
        assertEquals("#00FF00", PreferenceManager.getContactBubbleColor("hub6"))

        s.btnPickChatFont.performClick()
        pickFromLatestDialog("Monospace")
        assertEquals("Monospace", s.tvChatFontLabel.text.toString())
        s.btnPickChatTextColor.performClick()
        pickColor(0f, 100)
        assertEquals("#FF0000", PreferenceManager.getChatTextColor("hub6"))
        s.btnPickChatBgColor.performClick()
        pickColor(240f, 100)

        s.btnSetChatImageBg.performClick()
        answerPicker(settings, file("bg.png", pngBytes()))
        s.btnSetChatVideoBg.performClick()
        answerPicker(settings, file("bg.mp4", byteArrayOf(1, 2, 3)))
        // Setting a video background clears the image background picked before it.
        assertNull(PreferenceManager.getChatImageBg("hub6"))
        s.switchMute.isChecked = true
        s.btnSaveChatSettings.performClick()
        // Saving finishes the settings screen and stores the mute flag.
        assertTrue(settings.isFinishing)
        assertTrue(ChatSettingsActivity.isMuted(settings, "hub6"))

        stored("hub6", "styled")
        val (chat, b) = openChat("hub6")
        waitFor("the row") { texts(b) == listOf("styled") }
        assertEquals("Hubert", chat.supportActionBar!!.title)
        // The chat background takes the blue picked at hue 240, and the received bubble's tint
        // takes the green.
        assertEquals(Color.BLUE, (b.root.background as ColorDrawable).color)
        assertEquals(View.GONE, b.ivChatImageBg.visibility)
        assertEquals(View.VISIBLE, b.svChatVideoBg.visibility)
        val text = b.rvMessages.getChildAt(0).findViewById<TextView>(R.id.tvMessageText)
        assertEquals(Color.RED, text.currentTextColor)
        assertEquals(Typeface.create("monospace", Typeface.NORMAL), text.typeface)
        assertEquals(Color.GREEN, b.rvMessages.getChildAt(0).findViewById<View>(R.id.bubbleReceived).backgroundTintList!!.defaultColor)

        // The chat is paused while another settings screen resets the text colour. On resume, the
        // row already shown must redraw in the default colour.
        openChats.last().pause()
        openSettings("hub6").let { (reset, r) -> r.btnResetChatTextColor.performClick(); reset.finish() }
        openChats.last().resume()
        waitFor("the shown row in the default colour") {
            b.rvMessages.getChildAt(0).findViewById<TextView>(R.id.tvMessageText).currentTextColor == chat.getColor(R.color.color_text_primary)
        }

        val (group, g) = openSettings("grp-6", "Hikers")
        // A group's settings show the group chat-head card that a one-to-one chat's settings do
        // not need.
        assertEquals(View.VISIBLE, g.cardGroupChatHead.visibility)
        g.btnSetGroupChatHeadImage.performClick()
        answerPicker(group, file("head.png", pngBytes()))
        g.btnSetChatImageBg.performClick()
        answerPicker(group, file("bg.png", pngBytes()))
        val (_, gb) = openChat("grp-6", "Hikers")
        waitFor("the group avatar") { gb.ivToolbarAvatar.drawable != null }
        assertEquals(View.VISIBLE, gb.ivChatImageBg.visibility)
    }

    @Test
    fun messageNotificationOpensTheChatRepliesMarksReadAndStaysQuietWhenMuted() {
        server = signIn("ida")
        val ike = contact(server!!, "ike6", "ida")
        ike.send("type" to "private_message", "to" to "ida", "messageId" to "ike-1", "timestamp" to nowIso(),
            "payload" to encryptFor(myPublicKey(), "lunch?"))
        waitFor("the notification") { notification("ike6") != null }
        val n = notification("ike6")!!
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!
        assertEquals("lunch?", style.messages.single().text.toString())
        // The tap intent opens ChatActivity with the sender in contact_username.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(ChatActivity::class.java.name to "ike6", tap.component!!.className to tap.getStringExtra("contact_username"))

        // Action 0 is the inline reply. The text is added to its intent under the RemoteInput key
        // the app reads, and the intent is then broadcast as the system would.
        val reply = shadowOf(notificationAction("ike6", 0)).savedIntent
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("key_notification_reply").build()), reply,
            Bundle().apply { putCharSequence("key_notification_reply", "sure, noon") })
        RuntimeEnvironment.getApplication().sendBroadcast(reply)
        val replied = ike.expect("private_message")
        assertEquals("sure, noon", decryptAs(ike, replied.getString("payload")))
        // The notification is updated to show the reply as a second message.
        waitFor("the reply in the notification") {
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification("ike6")!!)!!.messages.size == 2
        }

        // "Mark read" sends the read receipt, cancels the notification and marks the row read.
        notificationAction("ike6", 1).send()
        assertEquals("ike-1", ike.expect("read_receipt").getString("messageId"))
        waitFor("the notification to go") { notification("ike6") == null }
        assertEquals(true, message("ike-1")?.isRead)

        // Built from the tap intent and not through openChat, so it is not in openChats and is
        // destroyed here by hand.
        val fromTap = Robolectric.buildActivity(ChatActivity::class.java, tap).setup()
        val b = ActivityChatBinding.bind(contentOf(fromTap.get()))
        waitFor("the conversation") { texts(b) == listOf("lunch?", "sure, noon") }
        fromTap.pause().stop().destroy()

        val (settings, s) = openSettings("ike6")
        s.switchMute.isChecked = true
        s.btnSaveChatSettings.performClick()
        settings.finish()
        ike.send("type" to "private_message", "to" to "ida", "messageId" to "ike-2", "timestamp" to nowIso(), "payload" to "hello?")
        ike.send("type" to "message_delivered", "messageId" to replied.getString("messageId"))
        // The delivered event is sent after the muted message. Once it has been handled, the muted
        // message has been handled too, so the missing notification is not just a delay.
        waitFor("the muted message and the event after it") { message("ike-2") != null && message(replied.getString("messageId"))!!.isDelivered }
        assertNull(notification("ike6"))
        ike.close()
    }

    @Test
    fun aReadMarkLeavesAnOlderUnsentMessageInTheSendQueue() {
        server = signIn("fay")
        val pim = contact(server!!, "pim6", "fay")
        // The unsent outgoing row is written first. The 2 ms pause gives the peer's message a
        // later timestamp.
        runBlocking { MessageRepository(RalvavexApp.database).insertOutgoing("fay", "pim6", "not sent yet", nowIso(), "fay-1") }
        Thread.sleep(2)
        pim.send("type" to "private_message", "to" to "fay", "messageId" to "pim-1", "timestamp" to nowIso(), "payload" to "read you")
        // Waiting for the app's delivered frame means the incoming message has been processed.
        pim.expect("message_delivered")
        // The peer's later message does not mark the older unsent row read, and that row stays
        // among the pending outgoing messages.
        assertEquals(false, message("fay-1")!!.isRead)
        assertTrue(runBlocking { RalvavexApp.database.messageDao().getPendingOutgoing() }.any { it.messageId == "fay-1" })
        pim.close()
    }

    /**
     * Action 0 is reply and action 1 is mark read.
     */
    private fun notificationAction(chat: String, index: Int): PendingIntent = notification(chat)!!.actions[index].actionIntent

    /**
     * Builds ChatSettingsActivity for a contact; group_name is added only for groups.
     */
    private fun openSettings(contact: String, groupName: String? = null): Pair<ChatSettingsActivity, ActivityChatSettingsBinding> {
        val intent = intentFor(ChatSettingsActivity::class.java).putExtra("contact_username", contact)
        if (groupName != null) intent.putExtra("group_name", groupName)
        val activity = Robolectric.buildActivity(ChatSettingsActivity::class.java, intent).setup().get()
        return activity to ActivityChatSettingsBinding.bind(contentOf(activity))
    }

    /** Sets hue [hue], full saturation and [brightness] in the open colour picker and confirms it. */
    private fun pickColor(hue: Float, brightness: Int) {
        // The latest dialog must be the colour picker; saturation is always set to 1.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<HsvWheelView>(R.id.hsvWheel)!!.setHsv(hue, 1f)
        dialog.findViewById<SeekBar>(R.id.sbBrightness)!!.progress = brightness
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aMessageToAContactWhoseKeyIsNotStoredIsKeptNotSentInPlaintext() {
        server = signIn("uma")
        val pim = contact(server!!, "pim6", "uma")
        // A blank stored key stands for a contact whose key the app does not hold.
        runBlocking { RalvavexApp.database.contactDao().updatePublicKey("pim6", "") }
        val (_, b) = openChat("pim6")
        b.etMessage.setText("my secret")
        b.btnVoiceOrSend.performClick()
        // Sending without a key makes the app fetch the key again.
        waitFor("the key fetched again") { runBlocking { RalvavexApp.database.contactDao().getContact("pim6") }?.publicKey?.isNotBlank() == true }
        b.etMessage.setText("next")
        b.btnVoiceOrSend.performClick()
        // The first private_message the peer receives decrypts to "next", so "my secret" did not
        // reach the peer in plaintext. Both rows still stay on screen.
        assertEquals("next", decryptAs(pim, pim.expect("private_message").getString("payload")))
        waitFor("both rows kept") { texts(b) == listOf("my secret", "next") }
        pim.close()
    }

    @Test
    fun holdingALinkPreviewWithAJitteringFingerCopiesTheLinkAndOpensNothing() {
        val page = webPage("/p", "<meta property=\"og:title\" content=\"Pier\">")
        val url = "http://127.0.0.1:${page.address.port}/p"
        val app = RuntimeEnvironment.getApplication()
        val card = android.widget.FrameLayout(app)
        val opened = mutableListOf<String>()
        // Applies the preview directly to fresh views with an adapter whose onOpenUrl records
        // every URL it is asked to open.
        runBlocking { applyLinkPreview(url, TextView(app), TextView(app), TextView(app), android.widget.ImageView(app), card, MessageAdapter("me", onOpenUrl = { opened += it })) }
        fun touch(action: Int, x: Float) = card.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, 10f, 0))
        touch(android.view.MotionEvent.ACTION_DOWN, 10f)
        // A 1 px move is the jitter; it must not cancel the long press.
        touch(android.view.MotionEvent.ACTION_MOVE, 11f)
        // Holding for one second makes the touch a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        touch(android.view.MotionEvent.ACTION_UP, 11f)
        assertEquals(url, (app.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString())
        assertEquals(emptyList<String>(), opened)
        page.stop(0)
    }

    /** A local web server answering [path] with the page [html]. */
    private fun webPage(path: String, html: String) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext(path) { ex ->
            val bytes = html.toByteArray()
            // Sends Content-Length equal to the page's byte count before writing the body.
            ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
}

// ── Shared by the chat and media tests ───────────────────────────────────────────────────────

/** A new server (started with [settings] when given) with [me] signed in through the real connection service. */
internal fun signIn(me: String, settings: StubServer.Settings? = null): StubServer =
    (settings?.let { StubServer.start(it).apply { PreferenceManager.setServerUrl(url()); PreferenceManager.setServerPassword(it.password) } } ?: startServer()).also {
    // Marks setup complete and sets the username before the service starts, because the service
    // signs in as that user.
    PreferenceManager.setSetupComplete(true)
    PreferenceManager.setUsername(me)
    runSignedInService()
}

/**
 * Every chat that openChat builds is recorded here so that signOut can destroy it.
 */
private val openChats = mutableListOf<ActivityController<ChatActivity>>()

/** Ends the open chats, the service and the connection (statics that would otherwise reach into the next test). */
internal fun signOut(server: StubServer?) {
    // Pauses, stops and destroys each chat in lifecycle order.
    openChats.forEach { it.pause().stop().destroy() }
    openChats.clear()
    stopConnection(server)
}

/** A second user who is [me]'s contact, once the app knows its public key. */
internal fun contact(server: StubServer, name: String, me: String): Peer = Peer(server, name).also {
    befriend(it, me)
    // Waits until the contact row holds the peer's public key, because sending encrypted messages
    // needs it.
    waitFor("$name's key") { runBlocking { RalvavexApp.database.contactDao().getContact(name) }?.publicKey?.isNotBlank() == true }
}

internal fun openChat(contact: String, groupName: String? = null): Pair<ChatActivity, ActivityChatBinding> {
    val intent = intentFor(ChatActivity::class.java).putExtra("contact_username", contact)
    // For a group, the same id goes into both contact_username and group_id.
    if (groupName != null) intent.putExtra("group_id", contact).putExtra("group_name", groupName)
    val activity = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().also { openChats += it }.get()
    // Lets the chat's first load and layout run before the binding is returned.
    shadowOf(Looper.getMainLooper()).idle()
    return activity to ActivityChatBinding.bind(contentOf(activity))
}

/**
 * Scrolls row [position] into view and returns its holder; scrolls again while a late list update
 * (the rows marked read re-emit the list, which keeps the chat at its newest row) moves it away.
 */
internal fun scrollTo(b: ActivityChatBinding, position: Int): RecyclerView.ViewHolder {
    var holder: RecyclerView.ViewHolder? = null
    // The scroll is repeated on every poll, because a late list update can move the list back to
    // its newest row.
    waitFor("row $position on screen") {
        b.rvMessages.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        holder = b.rvMessages.findViewHolderForAdapterPosition(position)
        holder != null
    }
    return holder!!
}

/** Incoming messages from [from] stored as the service stores them, one timestamp apart each. */
internal fun stored(from: String, vararg texts: String): List<String> = texts.mapIndexed { i, t ->
    val id = "$from-${System.nanoTime()}-$i"
    // The 2 ms pause gives each row a later nowIso timestamp, so the rows sort in argument order.
    Thread.sleep(2)
    // The recipient is the current username, so it must be set first.
    runBlocking { MessageRepository(RalvavexApp.database).insertIncoming(from, PreferenceManager.getUsername(), t, nowIso(), id) }
    id
}

/** The texts of the message rows on screen. */
internal fun texts(b: ActivityChatBinding): List<String> = (0 until b.rvMessages.childCount).mapNotNull {
    // Children without a tvMessageText are skipped.
    b.rvMessages.getChildAt(it).findViewById<TextView>(R.id.tvMessageText)?.text?.toString()
}

/** Long-presses row [row], picks [label] from the action list and returns the offered labels. */
internal fun longPressAndPick(b: ActivityChatBinding, row: Int, label: String): List<String> {
    // row indexes the laid-out children, not adapter positions, so it matches only while the list
    // shows its first rows.
    b.rvMessages.getChildAt(row).performLongClick()
    return pickFromLatestDialog(label)
}

internal fun pickFromLatestDialog(label: String): List<String> {
    // Reads the latest dialog's list items as label strings and clicks the one that equals label.
    val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
    val labels = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    val i = labels.indexOf(label)
    list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    // Lets the chosen action run before returning.
    shadowOf(Looper.getMainLooper()).idle()
    return labels
}

/** Answers the picker the activity just launched with [file], as the document picker would. */
internal fun answerPicker(activity: android.app.Activity, file: File) {
    val started = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Writes the bytes into the app's cacheDir, replacing any earlier file of that name.
 */
internal fun file(name: String, bytes: ByteArray): File =
    File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeBytes(bytes) }

/**
 * A 4×4 bitmap compressed to PNG bytes.
 */
internal fun pngBytes(): ByteArray = ByteArrayOutputStream().also {
    android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
        .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

/** The bytes of the file saved in Downloads (the MediaStore) whose name is LIKE [name], or null. */
internal fun downloaded(name: String): ByteArray? {
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    val downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI
    // LIKE lets % and _ act as wildcards in name. Only the first match is read, and the function
    // returns null when nothing matches.
    val id = resolver.query(downloads, arrayOf(MediaStore.Downloads._ID), "${MediaStore.Downloads.DISPLAY_NAME} LIKE ?", arrayOf(name), null)
        ?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: return null
    return resolver.openInputStream(ContentUris.withAppendedId(downloads, id))?.use { it.readBytes() }
}

/**
 * Reads the stored row for a messageId, or null.
 */
internal fun message(id: String): Message? = runBlocking { RalvavexApp.database.messageDao().getMessageById(id) }

/**
 * Message notifications are looked up with the tag "msg" and an id equal to the chat name's
 * hashCode.
 */
internal fun notification(chat: String) =
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .getNotification("msg", chat.hashCode())

/**
 * The app's RSA public key as base64, which the peers encrypt to.
 */
internal fun myPublicKey(): String = CryptoManager.publicKeyToBase64(CryptoManager.getRsaPublicKey()!!)

/**
 * SHA-256 for both the digest and MGF1. A plain "OAEPPadding" cipher defaults to SHA-1, so the
 * spec is passed on both sides.
 */
private val oaep = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)

/** The E2E envelope {v,enc,key} for [publicKey], built with the JDK alone, as another client would. */
internal fun encryptFor(publicKey: String, text: String): String {
    // A fresh AES-256 key and a 12-byte IV are made for every envelope.
    val aes = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    val iv = ByteArray(12).also { java.security.SecureRandom().nextBytes(it) }
    val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, aes, GCMParameterSpec(128, iv)) }
    val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)))
    val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.ENCRYPT_MODE, key, oaep) }
    // enc is the base64 of the IV followed by the GCM ciphertext with its 128-bit tag. key is the
    // AES key wrapped with RSA-OAEP.
    return JSONObject().put("v", 1).put("enc", Base64.encodeToString(iv + gcm.doFinal(text.toByteArray()), Base64.NO_WRAP))
        .put("key", Base64.encodeToString(rsa.doFinal(aes.encoded), Base64.NO_WRAP)).toString()
}

/** Opens an envelope with the private key [peer] registered with. */
internal fun decryptAs(peer: Peer, envelope: String): String {
    // Reads the Peer's private keys field to get the key pair it registered.
    val keys = Peer::class.java.getDeclaredField("keys").apply { isAccessible = true }.get(peer) as KeyPair
    val o = JSONObject(envelope)
    val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.DECRYPT_MODE, keys.private, oaep) }
    val aes = SecretKeySpec(rsa.doFinal(Base64.decode(o.getString("key"), Base64.DEFAULT)), "AES")
    val enc = Base64.decode(o.getString("enc"), Base64.DEFAULT)
    // The first 12 bytes of enc are the IV; the rest is the ciphertext with its tag.
    val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, aes, GCMParameterSpec(128, enc, 0, 12)) }
    return String(gcm.doFinal(enc, 12, enc.size - 12))
}
