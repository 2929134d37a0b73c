/*
 * Renders the chat screen, the call screen and the main screen's tabs with native graphics at a
 * fixed 360x640dp xhdpi size, and saves each as a PNG. It samples one pixel from each icon's art
 * and asserts that no two controls share a colour. The single test signs in, opens a chat with a
 * contact and captures it. It then places and accepts a voice call, captures it before and after
 * muting, and finally captures the profile, contacts and chats tabs. tearDown resets CallManager
 * and signs out, so no call or session carries over to the next test.
 */
package com.ralvavex.app.ui

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.ralvavex.app.R
import com.ralvavex.app.contentOf
import com.ralvavex.app.databinding.ActivityCallBinding
import com.ralvavex.app.databinding.ActivityMainBinding
import com.ralvavex.app.network.CallManager
import com.ralvavex.app.ui.call.CallActivity
import com.ralvavex.app.ui.chat.contact
import com.ralvavex.app.ui.chat.openChat
import com.ralvavex.app.ui.chat.signIn
import com.ralvavex.app.ui.chat.signOut
import com.ralvavex.app.ui.profile.ProfileTab
import com.ralvavex.app.waitFor
import com.ralvavex.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The icon-only controls as drawn on the chat screen, the call screen and the main screen's tabs:
 * each shows its art in a colour of its own, and a control's two states differ by colour. The
 * screens are saved to target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ControlArtTest {

    private var server: StubServer? = null

    @After
    fun tearDown() {
        // The call singleton is reset before signing out, so a call left active does not leak into
        // later tests.
        CallManager.reset()
        signOut(server)
    }

    /** Draws [activity]'s window and saves it as target/screens/[name].png. */
    private fun shot(activity: Activity, name: String): Bitmap {
        // Runs pending main-thread work, including layout, so the window is measured and current
        // when it is drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // The bitmap matches the decor view's size; a window that was never laid out has zero
        // size, and createBitmap rejects that.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, and mkdirs creates
        // target/screens on first use; PNG is lossless, so the quality value has no effect.
        File("target/screens/$name.png").apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }

    /** The colour drawn at the left edge of each icon's image, halfway down: its shape, beside its word. */
    private fun colours(shot: Bitmap, vararg icons: ImageView): List<Int> = icons.map { icon ->
        val at = IntArray(2).also { icon.getLocationInWindow(it) }
        // A point 5% in from the drawable's left edge and halfway down, in drawable coordinates; a
        // 24x24 drawable gives (1.2, 12).
        val point = floatArrayOf(icon.drawable.intrinsicWidth * 0.05f, icon.drawable.intrinsicHeight / 2f)
        // The image matrix carries the point through the view's scaling and offset into its
        // content area.
        icon.imageMatrix.mapPoints(point)
        // Adding the view's window position and padding turns the point into a window pixel; toInt
        // truncates fractions.
        shot.getPixel(at[0] + icon.paddingLeft + point[0].toInt(), at[1] + icon.paddingTop + point[1].toInt())
    }

    /**
     * Passes only when the set is as large as the list, so any repeated colour fails, and the
     * message lists every colour in hex.
     */
    private fun assertAllDiffer(colours: List<Int>) = assertEquals(colours.map(Integer::toHexString).toString(), colours.size, colours.toSet().size)

    @Test
    fun chatCallAndMainScreensDrawEachControlInItsOwnColour() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A microphone that fills each requested buffer after 40 ms, so the call's audio loop
        // reads at a steady pace.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int = size.also { Thread.sleep(40) }
        })
        server = signIn("ivy")
        val kim = contact(server!!, "kim", "ivy")
        val (chat, c) = openChat("kim")
        // The toolbar's navigation button is taken as its first ImageButton child.
        val back = c.toolbar.children.filterIsInstance<ImageButton>().first()
        assertAllDiffer(colours(shot(chat, "chat"), back, c.btnSearch, c.btnCall, c.btnVideoCall, c.btnChatSettings,
            c.btnEmoji, c.btnAttach, c.btnCamera, c.btnVoiceOrSend))

        // The call button only opens a confirm dialog; its positive button places the call and
        // starts the call screen.
        c.btnCall.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Robolectric records started activities without launching them, so the recorded intent is
        // used to build the call screen by hand.
        val call = Robolectric.buildActivity(CallActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        val b = ActivityCallBinding.bind(contentOf(call))
        // The peer must receive the offer before its accept means anything.
        kim.expect("call_offer")
        kim.send("type" to "call_accept", "from" to "kim", "to" to "ivy")
        waitFor("the call") { CallManager.state == CallManager.State.ACTIVE }
        // The end button's icon is its first child.
        val end = b.btnEndCall.getChildAt(0) as ImageView
        // The order matters: index 1 is the mute icon, which is compared again after muting.
        val before = colours(shot(call, "call"), b.btnCallBack, b.ivMuteIcon, end, b.ivSpeakerIcon)
        assertAllDiffer(before)
        b.btnMute.performClick()
        val muted = colours(shot(call, "call-muted"), b.ivMuteIcon).single()
        assertNotEquals(before[1], muted)
        // Swaps the unmuted colour for the muted one; since the earlier four were distinct, minus
        // removes exactly that entry, so the muted colour must also differ from the other three
        // controls.
        assertAllDiffer(before - before[1] + muted)
        call.finish()

        val tab = ProfileTab()
        val main = ActivityMainBinding.bind(contentOf(tab.activity))
        tab.b.headerPrivacy.performClick()
        assertAllDiffer(colours(shot(tab.activity, "main-profile"), tab.b.btnEditBanner.getChildAt(0) as ImageView,
            tab.b.btnEditPhoto.getChildAt(0) as ImageView, tab.b.btnResetDiscoverable))
        // The contacts and chats tabs are only saved, with no colour check.
        main.bottomNav.selectedItemId = R.id.contactsFragment
        shot(tab.activity, "main-contacts")
        main.bottomNav.selectedItemId = R.id.chatsFragment
        shot(tab.activity, "main-chats")
        kim.close()
    }
}
