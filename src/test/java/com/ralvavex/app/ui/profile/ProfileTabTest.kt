/*
 * Robolectric tests of the profile tab of the main screen, run against an in-process StubServer,
 * with contacts played by Peer connections. Each test signs an account in through signedIn, opens
 * the tab through ProfileTab and drives its views. It then checks three things: the frames a
 * contact receives, the files and answers the server gives over HTTP, and what PreferenceManager
 * and the local database hold afterwards. The top-level helpers work through the main looper and
 * Robolectric's shadows, so each tap is followed by idle() or waitFor before results are read.
 * Each test's server is kept in a field so that tearDown can stop it.
 */
package com.ralvavex.app.ui.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import com.ralvavex.app.Peer
import com.ralvavex.app.R
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.befriend
import com.ralvavex.app.contentOf
import com.ralvavex.app.databinding.ActivityMainBinding
import com.ralvavex.app.databinding.FragmentProfileBinding
import com.ralvavex.app.network.WebSocketManager
import com.ralvavex.app.runSignedInService
import com.ralvavex.app.startServer
import com.ralvavex.app.stopConnection
import com.ralvavex.app.ui.main.MainActivity
import com.ralvavex.app.ui.setup.LoginActivity
import com.ralvavex.app.ui.setup.ServerSetupActivity
import com.ralvavex.app.ui.splash.SplashActivity
import com.ralvavex.app.utils.AppUpdateHelper
import com.ralvavex.app.utils.BrandingHelper
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.waitFor
import com.ralvavex.stubserver.StubServer
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** The main screen opened on its profile tab, as the bottom bar opens it. */
internal class ProfileTab {
    /**
     * Each ProfileTab builds its own MainActivity and takes it through create, start and resume
     * with setup().
     */
    val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = main.get()
    val b: FragmentProfileBinding

    /**
     * Selecting the bottom bar item only requests navigation. idle() runs the posted transaction,
     * so the NavHostFragment then holds the one child that single() demands and the cast requires
     * to be a ProfileFragment.
     */
    init {
        val nav = ActivityMainBinding.bind(contentOf(activity))
        nav.bottomNav.selectedItemId = R.id.profileFragment
        idle()
        val host = nav.navHostFragment.getFragment<NavHostFragment>()
        b = FragmentProfileBinding.bind((host.childFragmentManager.fragments.single() as ProfileFragment).requireView())
    }

    /** Answers the picker the last tap opened with [file]. */
    fun pick(file: File) {
        // Only valid after a tap that started an activity for result. The intent that was asked
        // with is passed back so the result reaches the launcher that made it, and the picked file
        // arrives as a file URI.
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }
}

/**
 * Runs every task already posted to the main looper without moving the clock, so delayed tasks
 * stay pending.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Returns the latest dialog Robolectric saw, even if it was dismissed. It throws if that dialog is
 * not an AlertDialog.
 */
internal fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

/** Taps the positive button of the dialog on screen. */
internal fun confirm() { dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

/** Picks [label] in the single-choice dialog on screen. */
internal fun choose(label: String) {
    val list = dialog().listView
    // Matches on each adapter item's toString, so the label is the text shown in the list. first
    // throws when no item has it.
    val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
    list.performItemClick(null, i, i.toLong())
    idle()
}

/**
 * Depth-first search: returns the view itself when it matches, otherwise the first match among its
 * children in child order, or null.
 */
internal fun <T : View> View.find(cls: Class<T>): T? =
    if (cls.isInstance(this)) cls.cast(this)
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(cls) } }

/**
 * Null when no toast has been shown.
 */
internal fun toast(): String? = ShadowToast.getTextOfLatestToast()

/** Class names of the activities started since the last call. */
internal fun started(): List<String> =
    generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.mapNotNull { it.component?.className }.toList()

/** The profile tab against the replacement server: own profile, username, sync, update prompt, leaving. */
@RunWith(RobolectricTestRunner::class)
class ProfileTabTest {

    // Null until a test starts a server. Each test assigns it, either through signedIn or
    // directly.
    private var server: StubServer? = null

    // Runs after every test, so the server and any connection are stopped even when an assertion
    // fails.
    @After
    fun tearDown() = stopConnection(server)

    /** Signs [me] in on a new server; with [contact], also a befriended peer of that name. */
    private fun signedIn(me: String, contact: String? = null): Peer? {
        // The preferences mark setup as done and name the account before the service starts.
        // waitFor then holds the test until isRegistered turns true.
        server = startServer()
        PreferenceManager.setSetupComplete(true)
        PreferenceManager.setUsername(me)
        runSignedInService()
        waitFor("register_ok") { PreferenceManager.isRegistered() }
        // Without a contact the result is null, which is why tests that pass one use !!.
        return contact?.let { Peer(server!!, it).also { p -> befriend(p, me) } }
    }

    private fun Peer.next(type: String, match: (JSONObject) -> Boolean): JSONObject {
        // Reads frames of the given type until one satisfies match, and drops the ones that don't.
        // Earlier frames of the same type therefore cannot pass the check by accident.
        while (true) expect(type).let { if (match(it)) return it }
    }

    // A plain GET without the x-username or x-password headers, which the stub's picture routes
    // never check. Returns the body bytes.
    private fun httpGet(path: String) =
        OkHttpClient().newCall(Request.Builder().url(server!!.url() + path).build()).execute().use { it.body!!.bytes() }

    @Test
    fun pictureAndBannerAreUploadedShownAndSeenByContacts() {
        val pat = signedIn("mia", "pat")!!
        val tab = ProfileTab()
        val pic = File.createTempFile("pic", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        tab.b.btnEditPhoto.performClick()
        tab.pick(pic)
        // The stub's putMedia sends profile_updated to contacts on each picture upload. The bytes
        // read back over HTTP must equal the temp file's, which shows the picked file itself was
        // uploaded.
        assertEquals("mia", pat.expect("profile_updated").getString("name"))
        // Once the picture is shown, the initials placeholder must be hidden.
        waitFor("the picture shown") { tab.b.ivProfilePic.isVisible && !tab.b.tvInitials.isVisible }
        assertArrayEquals(pic.readBytes(), httpGet("/profile_pic/mia"))

        val banner = File.createTempFile("banner", ".jpg").apply { writeBytes(byteArrayOf(4, 5)) }
        tab.b.btnEditBanner.performClick()
        tab.pick(banner)
        // For a banner the stub sends banner_updated instead, and only while the banner is not
        // hidden from contacts.
        assertEquals("mia", pat.expect("banner_updated").getString("name"))
        waitFor("the banner shown") { !tab.b.tvBannerPlaceholder.isVisible }
        assertArrayEquals(banner.readBytes(), httpGet("/banner_pic/mia"))
        pat.close()
    }

    @Test
    fun displayNamePresenceAndAvatarShapeReachContacts() {
        val pat = signedIn("noa", "pia")!!
        val tab = ProfileTab()
        tab.b.etMyDisplayName.setText("Noa B")
        // The done action on the keyboard is what the test uses to submit the edited name.
        tab.b.etMyDisplayName.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Uses next rather than expect, because a profile_updated without the new name may arrive
        // first.
        pat.next("profile_updated") { it.optString("displayName") == "Noa B" }
        assertEquals("Noa B", tab.b.tvUsername.text.toString())

        tab.b.rowPresence.performClick()
        // The label shown as "Busy" must reach the contact as the lower-case presence in the
        // stub's online_status.
        choose("Busy")
        pat.next("online_status") { it.optString("presence") == "busy" }
        assertEquals("Busy", tab.b.tvPresenceValue.text.toString())

        tab.b.rowChatHeadShape.performClick()
        choose("Square")
        pat.next("profile_updated") { it.optString("avatarShape") == "square" }
        assertEquals("Square", tab.b.tvChatHeadShape.text.toString())
        pat.close()
    }

    @Test
    fun usernameIsCheckedThenChangedAndATakenNameIsRefused() {
        val pat = signedIn("olly", "pam")!!
        val tab = ProfileTab()
        tab.b.btnChangeUsername.performClick()
        idle()
        val ask = dialog()
        val field = ask.window!!.decorView.find(EditText::class.java)!!
        // This is the contact's own name, already registered, so the stub's check_username reports
        // it as not available.
        field.setText("pam")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the refusal") { toast() == "\"pam\" is already taken - try a different name" }
        // A refused name must leave the input dialog open for another try.
        assertTrue(ask.isShowing)

        field.setText("oliver")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A free name replaces the input dialog with a confirmation dialog, and the rename is only
        // sent on confirm().
        waitFor("the confirm dialog") { dialog() !== ask }
        assertFalse(ask.isShowing)
        confirm()
        // The stub's changeUsername sends contact_renamed to each contact. The tab shows the new
        // name with an @ prefix, and the stored username follows.
        assertEquals("oliver", pat.expect("contact_renamed").getString("newName"))
        waitFor("the new name") { tab.b.tvUserSubtitle.text.toString() == "@oliver" }
        assertEquals("oliver", PreferenceManager.getUsername())
        pat.close()
    }

    @Test
    fun privacyAndNotificationSwitchesArePushedAndComeBackOnANewSignIn() {
        val finder = signedIn("quin", "finder")!!
        val tab = ProfileTab()
        // One click flips each of the six privacy and notification switches. The login check below
        // expects all six off, so each must start on.
        listOf(tab.b.switchReadReceipts, tab.b.switchTypingIndicators, tab.b.switchNotificationsEnabled,
            tab.b.switchNotificationSounds, tab.b.switchNotificationPreview, tab.b.switchDiscoverable).forEach { it.performClick() }
        // Retried inside waitFor because the change reaches the server asynchronously. The stub's
        // search only finds discoverable users, so a miss shows that discoverable=false was
        // stored.
        waitFor("search to miss me") {
            finder.send("type" to "search", "query" to "quin")
            !finder.expect("search_result").getBoolean("found")
        }
        // A last change, which the contact sees once the server holds the settings that carry it.
        tab.b.etMyDisplayName.setText("Quin Q")
        tab.b.etMyDisplayName.onEditorAction(EditorInfo.IME_ACTION_DONE)
        finder.next("profile_updated") { it.optString("displayName") == "Quin Q" }

        // The same account on a device without these settings, twice: the first must not replace them with its defaults.
        repeat(2) {
            // Disconnecting and clearing all preferences makes a fresh device. Only server,
            // password and account are set again, so each checked value can only come from the
            // settings the stub returns in login_ok.
            WebSocketManager.disconnect()
            PreferenceManager.clearAll()
            PreferenceManager.setServerUrl(server!!.url())
            PreferenceManager.setServerPassword("pw")
            PreferenceManager.setUsername("quin")
            PreferenceManager.setRegistered(true)
            PreferenceManager.setSetupComplete(true)
            runSignedInService()
            // Each pass must see the stored display name and all six switches off.
            waitFor("the settings from login_ok") {
                PreferenceManager.getMyDisplayName() == "Quin Q" && !PreferenceManager.getReadReceipts() &&
                    !PreferenceManager.getTypingIndicators() && !PreferenceManager.getDiscoverable() &&
                    !PreferenceManager.getNotificationsEnabled() && !PreferenceManager.getNotificationSounds() && !PreferenceManager.getNotificationPreview()
            }
        }
        finder.close()
    }

    @Test
    fun aboutChecksForAnUpdateRemembersLaterAndSharesTheDownloadLink() {
        // Version code 2 and name 2.0 are above the build under test, which shows version 1.0 and
        // build 1. No APK file is set, only the path the app builds its download link from.
        server = StubServer.start(StubServer.Settings().apply {
            port = 0; password = "pw"; versionCode = 2; versionName = "2.0"; apkPath = "/download/ralvavex.apk"
        })
        PreferenceManager.setServerUrl(server!!.url())
        PreferenceManager.setServerPassword("pw")
        val tab = ProfileTab()
        assertEquals("Version 1.0", tab.b.tvVersionName.text.toString())
        assertEquals("Build 1", tab.b.tvBuildStamp.text.toString())
        // The stub's /api/version returns only the path, so the expected link is the server URL
        // followed by that path.
        val apk = server!!.url() + "/download/ralvavex.apk"

        // Tapping the version name forces a check, and the prompt appears even though nobody is
        // signed in.
        tab.b.tvVersionName.performClick()
        waitFor("the update prompt") { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.btnUpdateDownload) != null }
        val prompt = ShadowDialog.getLatestDialog()
        val text = prompt.findViewById<TextView>(R.id.tvUpdateMessage).text.toString()
        assertTrue(text, text.contains("${BrandingHelper.appLabel()} APK") && text.contains("(v2.0)"))
        prompt.findViewById<View>(R.id.btnUpdateDownload).performClick()
        // Download starts an intent whose data is the link; the APK itself is not fetched here.
        assertEquals(apk, shadowOf(tab.activity).nextStartedActivity.dataString)

        tab.b.tvVersionName.performClick()
        // The second tap must produce a new dialog, whose Later button is what the unforced check
        // below has to respect.
        waitFor("the prompt again") { ShadowDialog.getLatestDialog() !== prompt }
        val later = ShadowDialog.getLatestDialog()
        later.findViewById<View>(R.id.btnUpdateLater).performClick()
        // An unforced check, as the main screen makes, now stays quiet about version 2.
        val check = tab.activity.lifecycleScope.launch { AppUpdateHelper.checkAndPrompt(tab.activity) }
        waitFor("the unforced check") { check.isCompleted }
        // If the latest dialog is still the dismissed Later one, no new prompt was made.
        assertTrue(ShadowDialog.getLatestDialog() === later && !later.isShowing)

        tab.b.btnShareApp.performClick()
        waitFor("the share sheet") { shadowOf(tab.activity).peekNextStartedActivity() != null }
        // The share button starts a chooser whose wrapped EXTRA_INTENT carries the text: the app
        // label, a colon and the download link.
        val shared = shadowOf(tab.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("${BrandingHelper.appLabel()}: $apk", shared.getStringExtra(Intent.EXTRA_TEXT))

        // The new server comes from startServer, and the forced check against it finds no newer
        // version. Reassigning the field makes tearDown stop this server.
        server!!.stop()
        server = startServer()
        tab.b.tvVersionName.performClick()
        waitFor("the up-to-date note") { toast() == "You're on the latest version" }
    }

    @Test
    fun logoutClearsTheAccountKeepsTheServerAndOpensSignIn() {
        val pat = signedIn("rex", "ray")!!
        val tab = ProfileTab()
        // Drains the activities started during setup, so only the ones started by logout are
        // checked.
        started()
        tab.b.btnLogout.performClick()
        confirm()
        // Uses lastOrNull because other screens may start before the sign-in screen.
        waitFor("the sign-in screen") { started().lastOrNull() == LoginActivity::class.java.name }
        assertEquals("", PreferenceManager.getUsername())
        // Logout keeps the server address and password but removes the contact from the local
        // database.
        assertEquals(server!!.url(), PreferenceManager.getServerUrl())
        assertEquals("pw", PreferenceManager.getServerPassword())
        assertNull(runBlocking { RalvavexApp.database.contactDao().getContact("ray") })
        pat.close()
    }

    @Test
    fun panicWipeErasesTheAccountEverywhereAndGoesBackToServerSetup() {
        val pat = signedIn("sam", "sid")!!
        val tab = ProfileTab()
        started()
        tab.b.btnPanicWipe.performClick()
        confirm()
        // The stub's panicWipe removes the friendship and sends each contact
        // contact_removed_by_peer naming the wiped account.
        assertEquals("sam", pat.expect("contact_removed_by_peer").getString("name"))
        waitFor("the server's wipe_complete") { runBlocking { RalvavexApp.database.contactDao().getContact("sid") } == null }
        // Moves the main looper clock on by a second so the delayed restart can run; idle() alone
        // would not run it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val screens = mutableListOf<String>()
        // started() drains the queue on each call, so the results are collected across retries.
        waitFor("the restart") { screens += started(); SplashActivity::class.java.name in screens }
        idle()
        // After a final idle, Splash must be the only screen started, so nothing else opened along
        // the way.
        assertEquals(listOf(SplashActivity::class.java.name), screens + started())
        assertEquals("", PreferenceManager.getServerUrl())
        assertEquals("", PreferenceManager.getUsername())

        // With the server URL cleared, a fresh splash screen must route to server setup once the
        // clock has moved three seconds.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(ServerSetupActivity::class.java.name, shadowOf(splash.get()).nextStartedActivity.component!!.className)
        pat.close()
    }
}
