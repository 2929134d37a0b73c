/*
 * Checks MainActivity for a user stored as signed in. It covers the tab order and bar position
 * taken from preferences, the open_tab extra, the account-deleted broadcast, and a received
 * message showing up in the chats list. Before each test, signedIn writes the setup flag and the
 * username. open builds the activity from an intent and idles the main looper. currentTab reads
 * the navigation controller's destination to tell which tab is showing. Only the chats test starts
 * a server, and tearDown closes whatever is held in server.
 */
package com.ralvavex.app.ui.main

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.ralvavex.app.Peer
import com.ralvavex.app.R
import com.ralvavex.app.contentOf
import com.ralvavex.app.databinding.ActivityMainBinding
import com.ralvavex.app.intentFor
import com.ralvavex.app.befriend
import com.ralvavex.app.nextStarted
import com.ralvavex.app.runSignedInService
import com.ralvavex.app.startServer
import com.ralvavex.app.stopConnection
import com.ralvavex.app.ui.identity.CreateIdentityActivity
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.waitFor
import com.ralvavex.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The main screen (tabs, open_tab, settings it applies, service broadcasts) and its chats tab. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private var server: StubServer? = null

    @Before
    fun signedIn() {
        PreferenceManager.setSetupComplete(true)
        PreferenceManager.setUsername("me")
    }

    @After
    fun tearDown() = stopConnection(server)

    private fun open(intent: Intent = intentFor(MainActivity::class.java)): Pair<MainActivity, ActivityMainBinding> {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Idling lets work posted during setup run before callers inspect the views.
        shadowOf(Looper.getMainLooper()).idle()
        return activity to ActivityMainBinding.bind(contentOf(activity))
    }

    private fun currentTab(b: ActivityMainBinding) =
        b.navHostFragment.getFragment<NavHostFragment>().navController.currentDestination!!.id

    @Test
    fun tabsFollowTheBarTheOpenTabExtraAndTheSavedLayout() {
        PreferenceManager.setTabOrder("profile,chats,contacts")
        PreferenceManager.setNavBarAtTop(true)
        // The saved order puts profile first, yet the open_tab extra must still select contacts.
        val (_, b) = open(intentFor(MainActivity::class.java).putExtra("open_tab", "contacts"))
        assertEquals(R.id.contactsFragment, currentTab(b))
        // With that order, menu item 0 is the profile tab, and with the bar at the top the bar is
        // the first child of the content layout.
        assertEquals(R.id.profileFragment, b.bottomNav.menu.getItem(0).itemId)
        assertEquals(b.bottomNav, b.layoutMainContent.getChildAt(0))

        // Choosing an item on the bar must move navigation too; this is checked after the looper
        // has run.
        b.bottomNav.selectedItemId = R.id.chatsFragment
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.chatsFragment, currentTab(b))
    }

    @Test
    fun accountDeletedByTheServiceGoesBackToSignUp() {
        val (activity, _) = open()
        // setPackage limits the broadcast to the app's own package.
        activity.sendBroadcast(Intent("com.ralvavex.ACCOUNT_DELETED").setPackage(activity.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CreateIdentityActivity::class.java.name, nextStarted(activity))
    }

    @Test
    fun chatsTabListsAReceivedMessageWithItsUnreadCountAndDeletesIt() {
        server = startServer()
        // The service runs signed in as "me" and pat is made a friend, so the message can be
        // accepted. Expecting message_delivered confirms it reached the app before the screen
        // opens.
        runSignedInService()
        val pat = Peer(server!!, "pat")
        befriend(pat, "me")
        pat.send("type" to "private_message", "from" to "pat", "to" to "me", "payload" to "hello there",
            "messageId" to "m1", "timestamp" to "2025-01-31T12:34:56.789Z")
        pat.expect("message_delivered")

        val (_, b) = open()
        lateinit var list: RecyclerView
        waitFor("the conversation row") {
            // The list is looked up inside the wait, because the chats tab may not have created it
            // yet.
            list = b.root.findViewById(R.id.rvConversations)
            list.childCount == 1
        }
        val row = list.getChildAt(0)
        assertEquals("hello there", row.findViewById<TextView>(R.id.tvLastMessage).text.toString())
        // One received, unread message gives an unread text of "1".
        assertEquals("1", row.findViewById<TextView>(R.id.tvUnreadText).text.toString())

        // A long press opens a confirmation dialog, and its positive button deletes the
        // conversation. The empty-state view becoming visible means the list is empty again.
        row.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the row to go") { b.root.findViewById<View>(R.id.emptyState).visibility == View.VISIBLE }
        pat.close()
    }
}
