/*
 * Robolectric tests reuse the contacts test helpers to run group and direct-reply scenarios
 * against a StubServer. Each test signs in with befriended peers, drives a screen or fires a
 * notification PendingIntent, and then checks what a Peer receives through expect and what the
 * chats list shows. stopAll after each test ends every screen, the connection and the server, so
 * no state carries over.
 */
package com.ralvavex.app.ui.group

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.app.RemoteInput
import androidx.recyclerview.widget.RecyclerView
import com.ralvavex.app.R
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.contentOf
import com.ralvavex.app.groupWith
import com.ralvavex.app.databinding.ActivityGroupCreateBinding
import com.ralvavex.app.network.WebSocketManager
import com.ralvavex.app.receivers.NotificationReplyReceiver
import com.ralvavex.app.ui.contacts.latestDialog
import com.ralvavex.app.ui.contacts.openMain
import com.ralvavex.app.ui.contacts.press
import com.ralvavex.app.ui.contacts.row
import com.ralvavex.app.ui.contacts.signInAs
import com.ralvavex.app.ui.contacts.stopAll
import com.ralvavex.app.waitFor
import com.ralvavex.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Groups: created on the New Group screen, a message each way, leaving from the chats tab; and the
 * notification reply to a friend whose key is not stored, which never goes out unencrypted.
 */
@RunWith(RobolectricTestRunner::class)
class GroupTest {

    /**
     * Nullable so tearDown can run when a test fails before signIn stores a server.
     */
    private var server: StubServer? = null

    @After
    fun tearDown() = stopAll(server)

    private fun signIn(me: String, vararg friends: String) = signInAs(me, *friends).let { (s, peers) -> server = s; peers }

    /**
     * Opens a new MainActivity on the chats tab on every call; openMain records it for stopAll.
     */
    private fun chatsList() = openMain("chats").findViewById<RecyclerView>(R.id.rvConversations)

    @Test
    fun theNewGroupScreenCreatesTheGroupForEveryMemberButRefusesABlankNameOrNoMember() {
        val (ada) = signIn("me1", "ada")
        val screen = Robolectric.buildActivity(GroupCreateActivity::class.java).setup().get()
        val b = ActivityGroupCreateBinding.bind(contentOf(screen))
        // The screen adds one checkbox per friend, so signing in with ada alone gives one child.
        waitFor("the member list") { b.layoutMembers.childCount == 1 }
        b.btnCreateGroup.performClick()
        // A blank name is refused with a toast before members are checked, and the screen stays
        // open.
        assertEquals("Enter a group name", ShadowToast.getTextOfLatestToast())
        b.etGroupName.setText("Trip")
        b.btnCreateGroup.performClick()
        assertEquals("Select at least one member", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        (b.layoutMembers.getChildAt(0) as CheckBox).isChecked = true
        b.btnCreateGroup.performClick()
        // Only a valid name together with a checked member finishes the screen.
        assertTrue(screen.isFinishing)
        val created = ada.expect("group_created")
        assertEquals("Trip", created.getString("name"))
        // The member list sent to ada names the creator first, then the chosen members.
        assertEquals(listOf("me1", "ada"), created.getJSONArray("members").let { m -> List(m.length()) { m.getString(it) } })
        // A group row shows "Group" where a contact row shows presence.
        assertEquals("Group", row(chatsList(), "Trip").findViewById<TextView>(R.id.tvOnlineStatus).text.toString())
    }

    @Test
    fun aGroupMessageArrivesAndTheNotificationReplyReachesTheGroup() {
        val (bea) = signIn("me2", "bea")
        val groupId = groupWith(bea, "Crew")
        bea.send("type" to "group_message", "groupId" to groupId, "payload" to "hello crew", "messageId" to "g1",
            "timestamp" to "2025-01-31T12:00:00.000Z")
        val app = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The direct-reply action is the first notification action that has remote inputs.
        fun replyAction() = notifications.allNotifications.firstNotNullOfOrNull { n -> n.actions?.firstOrNull { it.remoteInputs != null } }
        waitFor("the group notification") { replyAction() != null }
        // The chats row puts the sender's name before the group message text.
        assertEquals("bea: hello crew", row(chatsList(), "Crew").findViewById<TextView>(R.id.tvLastMessage).text.toString())

        val reply = replyAction()!!
        val fillIn = Intent()
        // The fill-in intent carries the typed text under the reply key, just as the system
        // supplies it when a user replies from the notification.
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("key_notification_reply").build()), fillIn,
            Bundle().apply { putCharSequence("key_notification_reply", "hi bea") })
        // Sending with fillIn merges the reply results into the PendingIntent's intent.
        reply.actionIntent.send(app, 0, fillIn)
        val sent = bea.expect("group_message")
        assertEquals("hi bea", sent.getString("payload"))
        assertEquals("me2", sent.getString("from"))
    }

    @Test
    fun aDirectReplyWithoutTheFriendsKeyWaitsAndIsSentEncryptedOnceTheKeyIsStored() {
        val (dee) = signIn("me4", "dee")
        val contacts = RalvavexApp.database.contactDao()
        // An empty string stands for both a missing contact and a contact with no stored key.
        fun key() = runBlocking { contacts.getContact("dee") }?.publicKey.orEmpty()
        fun dropKey() = runBlocking { contacts.updatePublicKey("dee", "") }
        waitFor("dee's key") { key().isNotBlank() }
        // With the key removed, the reply has no key it can encrypt with.
        dropKey()
        val app = RuntimeEnvironment.getApplication()
        val fillIn = Intent()
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(NotificationReplyReceiver.KEY_REPLY).build()), fillIn,
            Bundle().apply { putCharSequence(NotificationReplyReceiver.KEY_REPLY, "for dee only") })
        NotificationReplyReceiver.replyPendingIntent(app, 4, "dee").send(app, 0, fillIn)
        // The reply asks for the key; the resend at the next login, with the key dropped again, keeps
        // the reply back, and the one after it, with the key back from the contacts list, sends it.
        waitFor("the key asked for") { key().isNotBlank() }
        // Removing the key again means the resend at the next login still cannot encrypt.
        dropKey()
        WebSocketManager.reconnectNow(true)
        waitFor("the key from the contacts list") { key().isNotBlank() }
        WebSocketManager.reconnectNow(true)
        val sent = dee.expect("private_message").getString("payload")
        // The payload must not contain the plain text, and the assertion message shows what was
        // sent.
        assertFalse(sent, "for dee only" in sent)
    }

    @Test
    fun leavingAGroupFromTheChatsTabTellsTheOtherMembers() {
        val (cy) = signIn("me3", "cy")
        // cy creates the group with me3 as a member, and group_created confirms the server has
        // handled it.
        cy.send("type" to "create_group", "name" to "Club", "members" to org.json.JSONArray(listOf("me3")))
        cy.expect("group_created")
        val list = chatsList()
        row(list, "Club").performLongClick()
        assertEquals("Leave \"Club\"?", latestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        press()
        // After leaving, the update sent to cy lists only cy as a member.
        assertEquals(listOf("cy"), cy.expect("group_updated").getJSONArray("members").let { m -> List(m.length()) { m.getString(it) } })
        // With no conversations left, the list itself is hidden.
        waitFor("the row to go") { list.visibility == android.view.View.GONE }
    }
}
