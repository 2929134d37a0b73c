/*
 * Checks the profile tab's settings cards and their effect on other screens. It covers the
 * collapse state of sections, the password and PIN used by the lock screen, appearance resets,
 * branding on the splash and sign-in screens, the block list, the battery exemption, identity
 * export, clearing history, the username check timeout and the settings JSON round trip. Each test
 * opens the tab through ProfileTab, acts on its views, and then reads back PreferenceManager, the
 * next started activity, toasts or the content resolver. Dialogs are read with dialog() and closed
 * with confirm(), usually after idle().
 */
package com.ralvavex.app.ui.profile

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.google.android.material.button.MaterialButton
import com.ralvavex.app.R
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.contentOf
import com.ralvavex.app.crypto.CryptoManager
import com.ralvavex.app.databinding.ActivityLockScreenBinding
import com.ralvavex.app.databinding.ActivityLoginBinding
import com.ralvavex.app.databinding.ActivitySplashBinding
import com.ralvavex.app.nextStarted
import com.ralvavex.app.repository.MessageRepository
import com.ralvavex.app.ui.contacts.ContactsViewModel
import com.ralvavex.app.ui.lock.LockScreenActivity
import com.ralvavex.app.ui.main.MainActivity
import com.ralvavex.app.ui.setup.LoginActivity
import com.ralvavex.app.ui.splash.SplashActivity
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.nowIso
import com.ralvavex.app.waitFor
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

/** The profile tab's settings cards on this device, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class ProfileSettingsTest {

    /**
     * Read through a getter each time, because Robolectric gives each test its own application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun typeInDialog(text: String): AlertDialog =
        dialog().also { it.window!!.decorView.find(EditText::class.java)!!.setText(text) }

    @Test
    fun sectionsStartCollapsedAndRememberBeingOpened() {
        val tab = ProfileTab()
        assertFalse(tab.b.rowPresence.isShown)
        tab.b.headerPrivacy.performClick()
        assertTrue(tab.b.rowPresence.isShown)
        // The chevron turns to 180 degrees when the section opens.
        assertEquals(180f, tab.b.chevronPrivacy.rotation)

        // A new ProfileTab reads the stored collapse state, so privacy is already open here while
        // the accent color row stays hidden.
        val again = ProfileTab()
        assertTrue(again.b.rowPresence.isShown)
        assertFalse(again.b.rowAccentColor.isShown)
        again.b.headerPrivacy.performClick()
        // Collapsing privacy again is stored, and a third tab sees it closed.
        assertFalse(ProfileTab().b.rowPresence.isShown)
    }

    @Test
    fun passwordAndPinSetHereAreWhatTheLockScreenAsks() {
        PreferenceManager.setSetupComplete(true)
        PreferenceManager.setUsername("tia")
        // The password "rightpassword" is stored as a salted hash, so the lock screen below can
        // accept it.
        val salt = CryptoManager.generateSalt()
        PreferenceManager.setPasswordHash(CryptoManager.hashPassword("rightpassword", salt))
        PreferenceManager.setPasswordSalt(CryptoManager.saltToBase64(salt))
        val tab = ProfileTab()
        tab.b.headerSecurity.performClick()
        // The security sub-settings stay hidden until require-password is switched on.
        assertFalse(tab.b.layoutSecuritySubs.isShown)
        tab.b.switchRequirePassword.performClick()
        assertTrue(tab.b.layoutSecuritySubs.isShown)

        tab.b.switchUsePIN.performClick()
        idle()
        typeInDialog("123")
        confirm()
        // Three digits fall below the 4-to-6 range, so the PIN is refused and both the switch and
        // the stored flag stay off.
        assertEquals("The PIN needs 4 to 6 digits", toast())
        assertFalse(tab.b.switchUsePIN.isChecked || PreferenceManager.getPinEnabled())
        tab.b.btnSetupPIN.performClick()
        idle()
        typeInDialog("2468")
        confirm()
        // 2468 has four digits, which is within range, so it is accepted and the switch turns on.
        assertTrue(tab.b.switchUsePIN.isChecked)
        assertEquals("PIN set", tab.b.tvPinStatus.text.toString())
        tab.b.switchAutoLogout.performClick()
        tab.b.btnAutoLogoutTime.performClick()
        choose("10 min")
        // Choosing the 10 min item is reflected in the subtitle straight away.
        assertEquals("Logs out after 10 min without activity", tab.b.tvAutoLogoutSub.text.toString())

        // The lock screen built here reads the preferences set above: the password leads to the
        // PIN step, and 2468 opens the main screen.
        val lock = Robolectric.buildActivity(LockScreenActivity::class.java).setup().get()
        val l = ActivityLockScreenBinding.bind(contentOf(lock))
        l.etPassword.setText("rightpassword")
        l.btnUnlock.performClick()
        waitFor("the PIN step") { l.layoutPinMode.isVisible }
        listOf(l.btnPin2, l.btnPin4, l.btnPin6, l.btnPin8, l.btnPinConfirm).forEach { it.performClick() }
        assertEquals(MainActivity::class.java.name, nextStarted(lock))
    }

    @Test
    fun appearanceIsSavedAppliedAndResetByItsButtonsAndByResetAll() {
        // The starting values differ from the defaults the reset buttons restore: font size 2
        // becomes 1, opacity 40 becomes 100, and the bar goes back to the bottom.
        PreferenceManager.setFontSize(2)
        PreferenceManager.setUiOpacity(40)
        PreferenceManager.setNavBarAtTop(true)
        val tab = ProfileTab()
        assertEquals(40, tab.b.seekbarUiOpacity.progress)
        tab.b.btnAccentColor.performClick()
        idle()
        // Moving the brightness slider changes the hex label, and confirming must store exactly
        // that string.
        dialog().findViewById<SeekBar>(R.id.sbBrightness)!!.progress = 50
        val hex = dialog().findViewById<TextView>(R.id.tvHexValue)!!.text.toString()
        confirm()
        assertEquals(hex, PreferenceManager.getAccentColor())
        val checked = intArrayOf(android.R.attr.state_checked)
        // A checked switch's thumb tint must equal the stored accent, so the color is applied to
        // the views, not only saved.
        assertEquals(PreferenceManager.accentColorInt(), tab.b.switchReadReceipts.thumbTintList!!.getColorForState(checked, 0))

        // All four resets are clicked before any result is checked.
        listOf(tab.b.btnResetFontSize, tab.b.btnResetUiOpacity, tab.b.btnResetNavBar, tab.b.btnResetAccent).forEach { it.performClick() }
        assertEquals(1, PreferenceManager.getFontSize())
        assertEquals(1, tab.b.seekbarFontSize.progress)
        assertEquals(100, PreferenceManager.getUiOpacity())
        assertFalse(PreferenceManager.getNavBarAtTop())
        assertNull(PreferenceManager.getAccentColor())
        tab.b.btnProfileTabImageBg.performClick()
        // The background button is clicked first, and then pick hands the tab a one-byte file.
        tab.pick(File.createTempFile("tabbg", ".jpg").apply { writeBytes(byteArrayOf(9)) })
        // The file at the stored path must hold the byte 9 that was written into the picked file.
        waitFor("the tab background") { PreferenceManager.getTabImageBg("profile")?.let { File(it).readBytes()[0] } == 9.toByte() }
        tab.b.btnProfileTabBgClear.performClick()
        assertNull(PreferenceManager.getTabImageBg("profile"))

        // These four are set directly rather than through the tab, so Reset All must also clear
        // settings that have no reset button of their own on the cards.
        PreferenceManager.setTheirBubbleColor("#112233")
        PreferenceManager.setUiTextColor("#445566")
        PreferenceManager.setJumpToBottomOnSend(true)
        PreferenceManager.setCompactBubbles(true)
        tab.b.btnResetAllSettings.performClick()
        confirm()
        assertNull(PreferenceManager.getTheirBubbleColor())
        assertNull(PreferenceManager.getUiTextColor())
        assertFalse(PreferenceManager.getJumpToBottomOnSend() || PreferenceManager.getCompactBubbles())
    }

    @Test
    fun brandingIsShownOnTheSplashAndSignInScreens() {
        val tab = ProfileTab()
        tab.b.etAppDisplayName.setText("Owl Chat")
        tab.b.etSplashText.setText("Hoot hoot")
        tab.b.btnSaveBranding.performClick()
        val logo = File.createTempFile("logo", ".png")
        // A 7×3 bitmap makes its width of 7 a clear sign that this image is the one the splash
        // shows.
        logo.outputStream().use { Bitmap.createBitmap(7, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        tab.b.btnPickBrandLogo.performClick()
        tab.pick(logo)
        // The wait ends only once a logo path has been saved.
        waitFor("the logo stored") { PreferenceManager.getBrandLogoPath().isNotEmpty() }

        // Both screens are built only after saving, so they read the branding when they are
        // created.
        val splash = ActivitySplashBinding.bind(contentOf(Robolectric.buildActivity(SplashActivity::class.java).setup().get()))
        assertEquals("Owl Chat", splash.tvSplashTitle.text.toString())
        assertEquals("Hoot hoot", splash.tvSplashTagline.text.toString())
        assertEquals(7, (splash.ivSplashLogo.drawable as BitmapDrawable).bitmap.width)
        val login = ActivityLoginBinding.bind(contentOf(Robolectric.buildActivity(LoginActivity::class.java).setup().get()))
        assertEquals("Owl Chat", login.tvTitle.text.toString())
    }

    @Test
    fun blockedUsersAreListedAndCanBeUnblocked() {
        ContactsViewModel().apply { blockContact("troll"); blockContact("spam") }
        // The wait covers the two blocks being written before the tab is opened.
        waitFor("the block list") { PreferenceManager.getBlockedUsers().size == 2 }
        val tab = ProfileTab()
        tab.b.headerBlocked.performClick()
        val rows = tab.b.containerBlockedUsers
        // Row 0 is "spam", even though "troll" was blocked first.
        assertEquals("spam", rows.getChildAt(0).find(TextView::class.java)!!.text.toString())
        // Each row's button unblocks that user and removes its row; after the last one, the empty
        // message shows.
        rows.getChildAt(0).find(MaterialButton::class.java)!!.performClick()
        assertEquals(setOf("troll"), PreferenceManager.getBlockedUsers())
        assertEquals(1, rows.childCount)
        rows.getChildAt(0).find(MaterialButton::class.java)!!.performClick()
        assertTrue(PreferenceManager.getBlockedUsers().isEmpty() && tab.b.tvNoBlockedUsers.isShown)
    }

    @Test
    fun batteryExemptionIsShownAndRequestedAndTheIdentityExported() {
        PreferenceManager.setUsername("uma")
        // A key pair is made so the export has a public key to write.
        CryptoManager.generateRsaKeyPair()
        val tab = ProfileTab()
        assertEquals("Optimized", tab.b.tvBatteryOptStatus.text.toString())
        tab.b.rowBatteryOptimization.performClick()
        val ask = shadowOf(tab.activity).nextStartedActivity
        // Tapping the row asks for the exemption with the app's own package URI.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.action)
        assertEquals("package:${app.packageName}", ask.dataString)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        // Pausing and resuming makes the tab read the status again after the PowerManager shadow
        // reports the exemption.
        tab.main.pause().resume()
        assertEquals("Unrestricted", tab.b.tvBatteryOptStatus.text.toString())

        val saved = ByteArrayOutputStream()
        // The id numbering is reset, so the Downloads insert gets the URI registered next, whose
        // output goes to saved.
        shadowOf(app.contentResolver).setNextDatabaseIdForInserts(0)
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        tab.b.btnExportIdentity.performClick()
        confirm()
        waitFor("the export") { toast() == "Identity saved to Downloads" }
        val identity = JSONObject(saved.toString())
        assertEquals("uma", identity.getString("username"))
        // The export holds the Base64 public key of the key pair made above, and the Downloads
        // entry is named after the username.
        assertEquals(CryptoManager.publicKeyToBase64(CryptoManager.getRsaPublicKey()!!), identity.getString("publicKey"))
        assertEquals("ralvavex_identity_uma.json", shadowOf(app.contentResolver).insertStatements.single()
            .contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))
    }

    @Test
    fun clearHistoryRemovesEveryMessage() {
        PreferenceManager.setUsername("vic")
        val repo = MessageRepository(RalvavexApp.database)
        // One outgoing message with id h1 gives the clear something to remove; its lookup
        // returning null is the sign that the clear has run.
        runBlocking { repo.insertOutgoing("vic", "wes", "hello", nowIso(), "h1") }
        val tab = ProfileTab()
        tab.b.btnClearHistory.performClick()
        confirm()
        waitFor("the history gone") { runBlocking { repo.getMessageById("h1") } == null }
        assertEquals("Chat history cleared", toast())
    }

    @Test
    fun usernameCheckRefusesTheSameNameAndGivesUpAfterSixSeconds() {
        PreferenceManager.setUsername("xia")
        val tab = ProfileTab()
        tab.b.btnChangeUsername.performClick()
        idle()
        val ask = typeInDialog("xia")
        // The button is fetched once and reused for both checks.
        val check = ask.getButton(AlertDialog.BUTTON_POSITIVE)
        check.performClick()
        // Typing the current name gives a field error instead of sending a request.
        assertEquals("Enter a new username", ask.window!!.decorView.find(EditText::class.java)!!.error.toString())

        typeInDialog("xiang")
        check.performClick()
        idle()
        // A new name sends the check and disables the button until an answer or the timeout.
        assertFalse(check.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertNull(toast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // No toast after 5 s of looper time, and the timeout toast after 7 s in total, place the
        // timeout between 5 and 7 s.
        assertEquals("Server didn't respond - try again", toast())
        // After the timeout the button is enabled again with its label back, and the dialog stays
        // open.
        assertTrue(check.isEnabled && check.text == "Check Availability" && ask.isShowing)
    }

    @Test
    fun settingsSnapshotComesBackWholeAndEachSettingInItIsPushedWhenChanged() {
        // Values of many kinds are set, including colors, a font, booleans, presence, a shape, a
        // display name, a section's collapse state and a tab background path, so the snapshot
        // covers each kind.
        PreferenceManager.setAccentColor("#123456")
        PreferenceManager.setTheirBubbleColor("#654321")
        PreferenceManager.setFontFamily("serif")
        PreferenceManager.setUse24HourClock(false)
        PreferenceManager.setDiscoverable(false)
        PreferenceManager.setPresenceMode("dnd")
        PreferenceManager.setChatHeadShape("square")
        PreferenceManager.setMyDisplayName("Zed")
        PreferenceManager.setBannerVisibleToContacts(false)
        PreferenceManager.setButtonHapticsEnabled(false)
        PreferenceManager.setSectionCollapsed("privacy", false)
        PreferenceManager.setTabImageBg("chats", File.createTempFile("tabbg", ".jpg").path)
        val snapshot = PreferenceManager.toSettingsJson().toString()

        PreferenceManager.clearAll()
        val written = mutableListOf<String>()
        // Records each key written while the snapshot is applied, skipping null keys.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> key?.let(written::add) }
        PreferenceManager.registerListener(listener)
        PreferenceManager.applySettingsJson(JSONObject(snapshot))
        // After clearAll, applying the snapshot must reproduce it exactly, string for string.
        assertEquals(snapshot, PreferenceManager.toSettingsJson().toString())
        // Change stamps aside, every key the snapshot restores is one whose change is pushed.
        assertEquals(emptyList<String>(), written.filterNot { PreferenceManager.isSyncableKey(it) || it.endsWith("_since") })
    }
}
