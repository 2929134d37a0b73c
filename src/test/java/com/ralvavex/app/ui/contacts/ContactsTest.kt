/*
 * Robolectric tests drive the contacts tab of MainActivity against a StubServer, and the top-level
 * helpers here are shared with other test packages. Each test signs in through signInAs, which
 * clears the database tables, marks setup complete, starts a server and the signed-in service, and
 * befriends one Peer per name. openContacts then builds MainActivity on the contacts tab and binds
 * the ContactsFragment's view. Peers push JSON into the app with send, and expect returns what the
 * app sends back, while waitFor polls UI or database state until a condition holds. Every screen
 * opened through openMain is recorded in screens, so stopAll, run after each test, can tear them
 * down before the connection and server stop.
 */
package com.ralvavex.app.ui.contacts

import android.app.Activity
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Outline
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.google.android.material.textfield.TextInputLayout
import com.ralvavex.app.Peer
import com.ralvavex.app.R
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.befriend
import com.ralvavex.app.databinding.BottomSheetContactProfileBinding
import com.ralvavex.app.databinding.FragmentContactsBinding
import com.ralvavex.app.intentFor
import com.ralvavex.app.model.Contact
import com.ralvavex.app.network.WebSocketManager
import com.ralvavex.app.notifications.NotificationHelper
import com.ralvavex.app.runSignedInService
import com.ralvavex.app.startServer
import com.ralvavex.app.stopConnection
import com.ralvavex.app.ui.chat.ChatActivity
import com.ralvavex.app.ui.chat.ChatSettingsActivity
import com.ralvavex.app.ui.chat.pngBytes
import com.ralvavex.app.ui.main.MainActivity
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.ProfileMediaHelper
import com.ralvavex.app.waitFor
import com.ralvavex.stubserver.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

/** The main screens the tests ran: each collects the app's events until destroyed. */
private val screens = mutableListOf<ActivityController<MainActivity>>()

/** Ends the screens, the services, the connection and [server]. */
internal fun stopAll(server: StubServer?) {
    // Each controller is paused, stopped and destroyed in lifecycle order before the list is
    // cleared, so no screen from one test keeps collecting events during the next; stopConnection
    // runs afterwards and may be given a null server.
    screens.onEach { it.pause().stop().destroy() }.clear()
    stopConnection(server)
}

/** Signs [me] in on a new server, with one befriended peer per name in [friends]. */
internal fun signInAs(me: String, vararg friends: String): Pair<StubServer, List<Peer>> {
    // Contacts, conversations and groups are wiped first so rows left by an earlier test in the
    // same process cannot show up here; runBlocking waits for the suspending DAO calls to finish.
    RalvavexApp.database.run { runBlocking { contactDao().deleteAll(); conversationDao().deleteAll(); groupDao().deleteAll() } }
    // The setup flag and username are stored before the service starts, so the service signs in as
    // [me].
    PreferenceManager.setSetupComplete(true)
    PreferenceManager.setUsername(me)
    val server = startServer()
    runSignedInService()
    // Peers come back in the order of [friends], so a test can destructure them by position, as in
    // val (jon, kim) = signInAs("me7", "jon", "kim").
    return server to friends.map { Peer(server, it).also { p -> befriend(p, me) } }
}

/** The main screen on [tab]. */
internal fun openMain(tab: String) =
    Robolectric.buildActivity(MainActivity::class.java, intentFor(MainActivity::class.java).putExtra("open_tab", tab))
        .setup().also { screens += it }.get().also { shadowOf(Looper.getMainLooper()).idle() }

/** The row of [list] whose name reads [name], once it is shown. */
internal fun row(list: RecyclerView, name: String): View {
    var found: View? = null
    // waitFor reruns the lambda until it returns true, and found is reassigned on every try; only
    // rows currently laid out as children of the list are searched.
    waitFor("the row $name") {
        found = list.children.firstOrNull { it.findViewById<TextView>(R.id.tvContactName).text.toString() == name }
        found != null
    }
    return found!!
}

/**
 * Casts Robolectric's most recently shown dialog to the AppCompat AlertDialog; a dialog of any
 * other type makes the cast throw.
 */
internal fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

/** Taps [which] button of the dialog on top. */
internal fun press(which: Int = AlertDialog.BUTTON_POSITIVE) {
    latestDialog().getButton(which).performClick()
    // Idling the main looper runs the work the click posted, such as closing the dialog or
    // starting its action, before the caller checks the outcome.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The first view of [cls] in this view's tree. */
internal fun <T : View> View.find(cls: Class<T>): T? =
    if (cls.isInstance(this)) cls.cast(this) else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.find(cls) }

/** The contacts tab: its list, invites, search, export, removal and the profile sheet. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {

    /**
     * Nullable so that tearDown still works when a test fails before signIn has stored a server.
     */
    private var server: StubServer? = null
    private lateinit var activity: MainActivity
    private lateinit var fragment: ContactsFragment
    private lateinit var b: FragmentContactsBinding

    @After
    fun tearDown() = stopAll(server)

    /**
     * Keeps the server for tearDown and hands back only the peers.
     */
    private fun signIn(me: String, vararg friends: String) = signInAs(me, *friends).let { (s, peers) -> server = s; peers }

    private fun openContacts() {
        activity = openMain("contacts")
        // The ContactsFragment is the first child of the nav host fragment's child manager;
        // first() throws if the nav host holds no fragment yet.
        fragment = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.fragments.first() as ContactsFragment
        // This binding wraps the fragment's current view, so it has to be rebound whenever that
        // view is recreated.
        b = FragmentContactsBinding.bind(fragment.requireView())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Long-presses [name]'s row and picks item [item] of the menu. */
    private fun menu(name: String, item: Int) {
        row(b.rvContacts, name).performLongClick()
        // The item index is passed as both position and id; the tests below use 2 for export, 3
        // for delete and 4 for block.
        latestDialog().listView.performItemClick(null, item, item.toLong())
        idle()
    }

    private fun sheet(name: String): BottomSheetContactProfileBinding {
        row(b.rvContacts, name).performClick()
        idle()
        // The profile sheet is found by its tag in the fragment's parent manager; the cast fails
        // if the row click did not show it.
        val sheet = fragment.parentFragmentManager.findFragmentByTag("contact_profile") as ContactProfileBottomSheet
        return BottomSheetContactProfileBinding.bind(sheet.requireView())
    }

    private fun contact(name: String) = runBlocking { RalvavexApp.database.contactDao().getContact(name) }

    /**
     * Null when no notification is posted on the friend request channel, so tests can also wait
     * for it to be cancelled.
     */
    private fun friendNotification() =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
            .firstOrNull { it.channelId == NotificationHelper.CHANNEL_FRIEND_REQ }

    @Test
    fun contactsShowPresenceAndShapeAndTheBannerJumpsToInvites() {
        // ann changes presence and avatar shape before the screen opens, and bob, who is not a
        // friend, sends a request so exactly one invite is pending.
        val (ann) = signIn("me1", "ann")
        ann.send("type" to "set_presence", "presence" to "busy")
        ann.send("type" to "set_avatar_shape", "avatarShape" to "square")
        Peer(server!!, "bob").send("type" to "friend_request", "from" to "bob", "to" to "me1")
        openContacts()
        waitFor("ann busy in a square") {
            val r = row(b.rvContacts, "ann")
            // Asks the avatar's outline provider for its outline; a radius of 0 means square
            // corners, so the square shape has been applied.
            val outline = Outline().also { o -> r.findViewById<View>(R.id.avatarCircle).run { outlineProvider.getOutline(this, o) } }
            r.findViewById<TextView>(R.id.tvOnlineStatus).text == "Busy" && outline.radius == 0f
        }
        // The expected colour is written as a Long literal, and toInt() turns it into the signed
        // Int that currentTextColor returns.
        assertEquals(0xFFCF6679.toInt(), row(b.rvContacts, "ann").findViewById<TextView>(R.id.tvOnlineStatus).currentTextColor)

        // Tab index 1 is the invites tab, and its title carries the pending count.
        waitFor("the invite count") { b.tabContacts.getTabAt(1)!!.text == "Invites (1)" }
        assertEquals(View.VISIBLE, b.tvFriendRequestBanner.visibility)
        b.tvFriendRequestBanner.performClick()
        idle()
        // Tapping the banner switches to the invites list, which hides the contacts list.
        assertEquals(View.GONE, b.rvContacts.visibility)
        row(b.rvInvites, "bob")
    }

    @Test
    fun searchSaysNotFoundOrSendsARequestToTheFoundUser() {
        signIn("me2")
        val cat = Peer(server!!, "cat")
        // cat is marked as deleted beforehand so the end of the test can show that sending a
        // request clears that mark.
        PreferenceManager.addDeletedContact("cat")
        openContacts()
        b.fabAddContact.performClick()
        idle()
        val search = latestDialog()
        // Types into the dialog's first EditText and presses its positive button; the search
        // dialog stays open, so it can be used for a second lookup.
        fun find(name: String) {
            search.window!!.decorView.find(EditText::class.java)!!.setText(name)
            search.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        find("nobody")
        // A failed lookup is reported as an error on the TextInputLayout rather than in a new
        // dialog.
        waitFor("not found") { search.window!!.decorView.find(TextInputLayout::class.java)!!.error == "No user found with that username" }
        find("cat")
        // A found user opens a new dialog, which the identity check tells apart from the search
        // dialog.
        waitFor("the found dialog") { latestDialog() !== search }
        press()
        assertEquals("me2", cat.expect("friend_request").getString("from"))
        assertFalse("cat" in PreferenceManager.getDeletedContacts())
    }

    @Test
    fun anInviteRowAcceptsOrDeclines() {
        signIn("me3")
        val dan = Peer(server!!, "dan")
        val eve = Peer(server!!, "eve")
        // Both requests arrive before the screen opens, so both appear as invite rows.
        for (p in listOf(dan, eve)) p.send("type" to "friend_request", "from" to p.name, "to" to "me3")
        openContacts()
        b.tabContacts.getTabAt(1)!!.select()
        row(b.rvInvites, "dan").findViewById<View>(R.id.btnAccept).performClick()
        // expect blocks until the app has sent dan that message type.
        dan.expect("friend_accepted")
        row(b.rvInvites, "eve").findViewById<View>(R.id.btnDecline).performClick()
        eve.expect("friend_declined")
        waitFor("no invites") { b.tvEmptyInvites.visibility == View.VISIBLE }
        // The accepted contact's public key arrives later, so the test polls until it is stored.
        waitFor("dan's key") { contact("dan")?.publicKey?.isNotBlank() == true }
        // A declined request leaves no contact row behind.
        assertNull(contact("eve"))
        b.tabContacts.getTabAt(0)!!.select()
        row(b.rvContacts, "dan")
    }

    @Test
    fun theRequestNotificationApprovesOrDeclines() {
        signIn("me4")
        openContacts()
        val fay = Peer(server!!, "fay")
        fay.send("type" to "friend_request", "from" to "fay", "to" to "me4")
        waitFor("the notification") { friendNotification() != null }
        // Action 0 of the request notification approves it, and action 1 declines it.
        assertEquals("Approve", friendNotification()!!.actions[0].title)
        // Firing the action's PendingIntent does what tapping the button would do.
        friendNotification()!!.actions[0].actionIntent.send()
        fay.expect("friend_accepted")
        // Approval clears the request flag, stores the key and cancels the notification; all three
        // must hold before the wait ends.
        waitFor("fay as a contact") { contact("fay")?.run { !isRequest && publicKey.isNotBlank() } == true && friendNotification() == null }

        val gus = Peer(server!!, "gus")
        gus.send("type" to "friend_request", "from" to "gus", "to" to "me4")
        // Also waits for gus's stored row, so the decline below can be seen to delete it.
        waitFor("the notification") { friendNotification() != null && contact("gus") != null }
        friendNotification()!!.actions[1].actionIntent.send()
        gus.expect("friend_declined")
        waitFor("gus gone") { contact("gus") == null && friendNotification() == null }
    }

    @Test
    fun theProfileSheetShowsPictureBannerStatusAndKeepsANickname() {
        val (hal) = signIn("me5", "hal")
        // A 4x4 bitmap encoded to PNG in memory serves as both the picture and the banner.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        for (path in listOf("profile_pic", "banner_pic")) {
            // Uploads the bytes as hal through HTTP PUT to the server's profile_pic and banner_pic
            // paths; close() releases each response.
            okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(server!!.url() + "/" + path)
                .header("x-username", "hal").header("x-password", "pw")
                .put(png.toRequestBody("image/png".toMediaType())).build()).execute().close()
        }
        val ctx = RuntimeEnvironment.getApplication()
        // Waits until the app has saved both of hal's images, so the sheet can show them when it
        // opens.
        waitFor("hal's pictures") { ProfileMediaHelper.contactPic(ctx, "hal") != null && ProfileMediaHelper.contactBanner(ctx, "hal") != null }
        openContacts()
        val s = sheet("hal")
        assertEquals("hal", s.tvContactUsername.text.toString())
        assertEquals("Username: hal", s.tvCanonicalUsername.text.toString())
        assertEquals("Online", s.tvOnlineStatus.text.toString())
        assertEquals(View.VISIBLE, s.ivContactPic.visibility)
        // Initials are hidden once a picture is available.
        assertEquals(View.GONE, s.tvContactInitials.visibility)
        assertEquals(View.VISIBLE, s.ivContactBanner.visibility)

        s.rowNickname.performClick()
        idle()
        latestDialog().window!!.decorView.find(EditText::class.java)!!.setText("Hally")
        // After the nickname is saved, the sheet title and the list row both use it.
        press()
        assertEquals("Hally", s.tvContactUsername.text.toString())
        row(b.rvContacts, "Hally")
        s.rowNickname.performClick()
        idle()
        // The neutral button clears the nickname, which makes the sheet show "None" and the row go
        // back to the username.
        press(AlertDialog.BUTTON_NEUTRAL)
        assertEquals("None", s.tvNickname.text.toString())
        row(b.rvContacts, "hal")

        s.rowChatSettings.performClick()
        // nextStartedActivity removes the intent it returns, so the following call sees only the
        // chat intent.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(ChatSettingsActivity::class.java.name, settings.component!!.className)
        assertEquals("hal", settings.getStringExtra("contact_username"))
        s.btnMessage.performClick()
        val chat = shadowOf(activity).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("hal", chat.getStringExtra("contact_username"))
        hal.close()
    }

    @Test
    fun theMenuExportsTheChatHistoryToATextFile() {
        val (ivy) = signIn("me6", "ivy")
        ivy.send("type" to "private_message", "from" to "ivy", "to" to "me6", "payload" to "see you at noon",
            "messageId" to "x1", "timestamp" to "2025-01-31T12:00:00.000Z")
        // Waiting for the delivery receipt makes sure the message is stored before the export
        // reads the history.
        ivy.expect("message_delivered")
        openContacts()
        menu("ivy", 2)
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
        var text = ""
        waitFor("the export") {
            // The export file name begins with a prefix that includes the contact, and the file is
            // polled until its text is non-empty.
            text = dir.listFiles()?.firstOrNull { it.name.startsWith("ralvavex_chat_ivy_") }?.readText() ?: ""
            text.isNotEmpty()
        }
        // Each exported message is written as the sender, a colon and a newline, then the payload
        // indented by two spaces.
        assertTrue(text, text.contains("ivy:\n  see you at noon"))
    }

    @Test
    fun theMenuDeletesOneContactAndBlocksAnother() {
        val (jon, kim) = signIn("me7", "jon", "kim")
        openContacts()
        // Item 3 deletes the contact after the confirm dialog, and the peer is told through
        // contact_removed_by_peer, with our name.
        menu("jon", 3)
        press()
        assertEquals("me7", jon.expect("contact_removed_by_peer").getString("name"))
        // Item 4 blocks the contact; the peer gets the same removal message and the name is added
        // to the blocked list.
        menu("kim", 4)
        press()
        kim.expect("contact_removed_by_peer")
        waitFor("an empty list") { b.tvEmptyContacts.visibility == View.VISIBLE }
        assertTrue("kim" in PreferenceManager.getBlockedUsers())
    }

    @Test
    fun theSheetDeletesOneContactAndBlocksAnother() {
        val (leo, mia) = signIn("me8", "leo", "mia")
        openContacts()
        sheet("leo").rowDelete.performClick()
        idle()
        press()
        leo.expect("contact_removed_by_peer")
        sheet("mia").rowBlock.performClick()
        idle()
        press()
        mia.expect("contact_removed_by_peer")
        waitFor("an empty list") { b.tvEmptyContacts.visibility == View.VISIBLE }
        assertTrue("mia" in PreferenceManager.getBlockedUsers())
    }

    @Test
    fun aContactBlockedOfflineStaysOutOfTheNextContactsListAndIsDroppedThere() {
        val (ned) = signIn("me9", "ned")
        openContacts()
        // Waits until ned's row is shown before disconnecting, so the block works on a loaded
        // list.
        row(b.rvContacts, "ned")
        // With the socket down, blocking cannot reach ned right away.
        WebSocketManager.disconnect()
        menu("ned", 4)
        press()
        waitFor("an empty list") { b.tvEmptyContacts.visibility == View.VISIBLE }
        // Signing in again reconnects, and only then does ned receive the removal; the contact
        // stays out of the database and the list.
        runSignedInService()
        ned.expect("contact_removed_by_peer")
        assertNull(contact("ned"))
        assertEquals(0, b.rvContacts.childCount)
    }

    @Test
    fun aViewRecreatedAfterTheInvitesTabShowsTheContactsWithoutEmptyLabels() {
        val (lou) = signIn("me10", "lou")
        openContacts()
        // The invites tab is left selected before the view is torn down, so the check below covers
        // recreation from that state.
        b.tabContacts.getTabAt(1)!!.select()
        idle()
        // Detaching and then attaching with commitNow destroys and recreates the fragment's view
        // synchronously.
        fragment.parentFragmentManager.beginTransaction().detach(fragment).commitNow()
        fragment.parentFragmentManager.beginTransaction().attach(fragment).commitNow()
        // The old binding still points at the destroyed view, so it is bound again to the new one.
        b = FragmentContactsBinding.bind(fragment.requireView())
        row(b.rvContacts, "lou")
        assertEquals(View.GONE, b.tvEmptyContacts.visibility)
        assertEquals(View.GONE, b.tvEmptyInvites.visibility)
        lou.close()
    }

    @Test
    fun aRowRecycledToAVideoAvatarKeepsItsFrameOverTheEarlierPhotoLoad() {
        Coil.reset()   // the singleton loader may hold an earlier test's context
        // Avatars are written under contact_pics by username: a PNG for amy and a one-byte mp4 for
        // ben.
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "contact_pics").apply { mkdirs() }
        val photo = File(dir, "amy.png").apply { writeBytes(pngBytes()) }
        val video = File(dir, "ben.mp4").apply { writeBytes(byteArrayOf(1)) }
        val frame = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        // The shadow retriever returns this bitmap for the video at time 0, so ben's avatar frame
        // is known without decoding anything real.
        ShadowMediaMetadataRetriever.addFrame(video.absolutePath, 0, frame)
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = ContactAdapter({}).apply { submitList(listOf(Contact("amy"), Contact("ben"))) }
        // One holder is bound to amy and then to ben, just as a recycled row would be, so amy's
        // photo load may still finish after ben's frame is set.
        val holder = adapter.onCreateViewHolder(FrameLayout(screen), 0).also { screen.setContentView(it.itemView) }
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        idle()
        // The same photo loaded into another view: once it is shown, the row's earlier load has ended too.
        val probe = ImageView(screen)
        screen.addContentView(probe, ViewGroup.LayoutParams(4, 4))
        Coil.imageLoader(screen).enqueue(ImageRequest.Builder(screen).data(photo).target(probe).build())
        waitFor("the photo elsewhere") { probe.drawable != null }
        idle()
        // sameAs compares pixels, and the match shows that amy's late photo did not replace ben's
        // frame.
        assertTrue(frame.sameAs((holder.binding.ivContactPic.drawable as BitmapDrawable).bitmap))
    }
}
