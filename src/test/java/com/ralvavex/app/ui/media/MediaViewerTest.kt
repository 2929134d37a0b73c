/*
 * Checks the full-screen media viewer opened from a chat bubble, and the previews inside the
 * bubbles. The first two tests use chat helpers: storedFile, given the server and a contact,
 * returns the id the viewer names its cache file after. viewerFromBubble opens that contact's
 * chat, taps the preview and builds MediaViewerActivity from the intent the chat started. The
 * third test serves files from a JDK HttpServer that records each request's identity and Range
 * headers, then checks what the bubbles asked for. Coil is reset before each test, and signOut
 * receives the server afterwards.
 */
package com.ralvavex.app.ui.media

import android.graphics.Matrix
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import coil.Coil
import com.ralvavex.app.R
import com.ralvavex.app.contentOf
import com.ralvavex.app.databinding.ActivityMediaViewerBinding
import com.ralvavex.app.ui.chat.bubble
import com.ralvavex.app.ui.chat.clearFileProviderRoots
import com.ralvavex.app.ui.chat.downloaded
import com.ralvavex.app.ui.chat.offline
import com.ralvavex.app.ui.chat.openChat
import com.ralvavex.app.ui.chat.pngBytes
import com.ralvavex.app.ui.chat.settle
import com.ralvavex.app.ui.chat.signOut
import com.ralvavex.app.ui.chat.storedFile
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.waitFor
import com.ralvavex.stubserver.StubServer
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/** Images and videos full screen (MediaViewerActivity) and the previews in the chat bubbles. */
@RunWith(RobolectricTestRunner::class)
class MediaViewerTest {

    private var server: StubServer? = null

    /** Coil's loader is a singleton: one made in an earlier test holds that test's context. */
    @Before
    fun freshImageLoader() = Coil.reset()

    @After
    fun tearDown() = signOut(server)

    @Test
    fun anImageOpensFullScreenFromItsBubbleIsCachedZoomsAndDownloads() {
        server = offline("ivy", "ian7")
        val png = pngBytes()
        val id = storedFile(server!!, "ian7", "view.png", "image/png", png)
        val (viewer, v) = viewerFromBubble("ian7")
        assertEquals("view.png", v.tvViewerTitle.text.toString())
        waitFor("the image") { v.ivMediaViewer.drawable != null }
        // The viewer caches the file in its cache dir as viewer_<id>.png, and the bytes must match
        // the ones stored.
        assertArrayEquals(png, File(viewer.cacheDir, "viewer_$id.png").readBytes())

        // settle runs before the base scale is read, so the first layout has placed the image.
        settle()
        val before = scaleOf(v.ivMediaViewer)
        tap(v.ivMediaViewer, 0)
        tap(v.ivMediaViewer, 100)
        // Two taps 100 ms apart form a double tap, which must multiply the X scale by 2.5. For
        // example, a fitted scale of 0.4 becomes 1.0.
        assertEquals(before * 2.5f, scaleOf(v.ivMediaViewer), 0.01f)

        v.btnDownloadMedia.performClick()
        // The toast names the file, and downloaded reads back what was saved under the same name.
        waitFor("the saved toast") { ShadowToast.getTextOfLatestToast() == "Saved: view.png" }
        assertArrayEquals(png, downloaded("view.png"))
    }

    @Test
    fun aVideoPlaysFromTheViewerCacheInThePlayer() {
        server = offline("jan", "jo7")
        // The content is only 64 bytes of value 3; the test checks the player setup and its source
        // URI, not playback.
        val id = storedFile(server!!, "jo7", "clip.mp4", "video/mp4", ByteArray(64) { 3 })
        val (viewer, v) = viewerFromBubble("jo7")
        waitFor("the player") { v.playerView.player != null }
        // For a video the image view is gone and the zoom container is shown, and the player's
        // media item must point at the cached file.
        assertEquals(View.VISIBLE, v.videoZoomContainer.visibility)
        assertEquals(View.GONE, v.ivMediaViewer.visibility)
        assertEquals(Uri.fromFile(File(viewer.cacheDir, "viewer_$id.mp4")), v.playerView.player!!.currentMediaItem!!.localConfiguration!!.uri)
    }

    @Test
    fun bubblePreviewsAskForTheFileWithTheIdentityHeadersAndVideoThumbnailsWithARange() {
        val png = pngBytes()
        val asked = ConcurrentHashMap<String, Map<String, String?>>()
        // Port 0 lets the system pick a free port, which is read back below from files.address.
        val files = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/file/") { ex ->
                asked[ex.requestURI.path] = listOf("x-username", "x-password", "Range").associateWith { ex.requestHeaders.getFirst(it) }
                // Replies 206 when a Range was sent and 200 otherwise, always with the whole PNG.
                // A length of png.size gives a fixed-length body.
                ex.sendResponseHeaders(if (ex.requestHeaders.getFirst("Range") != null) 206 else 200, png.size.toLong())
                ex.responseBody.use { it.write(png) }
            }
            start()
        }
        // Gives the active network the internet capability, so a check of its capabilities finds
        // internet.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // The URL points at the local HttpServer; the password and username set here must come
        // back as x-password and x-username.
        PreferenceManager.setServerUrl("http://127.0.0.1:${files.address.port}")
        PreferenceManager.setServerPassword("pw")
        PreferenceManager.setUsername("kay")
        runBlocking {
            val repo = com.ralvavex.app.repository.MessageRepository(com.ralvavex.app.RalvavexApp.database)
            // An image and then a video one minute later, so the video is the newest row.
            repo.insertIncomingAttachment("kit7", "kay", "img1", "a.png", "image/png", 10, "2025-01-01T10:00:00.000Z", "kit-1")
            repo.insertIncomingAttachment("kit7", "kay", "vid1", "b.mp4", "video/mp4", 10, "2025-01-01T10:01:00.000Z", "kit-2")
        }
        val (_, b) = openChat("kit7")
        // At first only the video preview is requested, so exactly one request is seen.
        waitFor("the video preview asked for") { settle(); asked.size == 1 }
        bubble(b, 0) // the image row, above the newest one on this small screen
        waitFor("the image preview asked for") { settle(); asked.size == 2 }
        assertEquals(mapOf("x-username" to "kay", "x-password" to "pw", "Range" to null), asked["/file/img1"])
        // The video preview asks for its first 2 MiB only: bytes 0 to 2097151 are 2097152 = 2 ×
        // 1024 × 1024 bytes. The image request carries no Range.
        assertEquals(mapOf("x-username" to "kay", "x-password" to "pw", "Range" to "bytes=0-2097151"), asked["/file/vid1"])
        waitFor("the image preview") { bubble(b, 0)!!.findViewById<ImageView>(R.id.ivMediaPreview).drawable != null }
        // The video row shows its play overlay.
        assertEquals(View.VISIBLE, bubble(b, 1)!!.findViewById<View>(R.id.tvPlayOverlay).visibility)
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        files.stop(0)
    }

    /** Taps the media preview of the only bubble of [contact]'s chat and starts the viewer as Android would. */
    private fun viewerFromBubble(contact: String): Pair<MediaViewerActivity, ActivityMediaViewerBinding> {
        clearFileProviderRoots()
        val (chat, b) = openChat(contact)
        waitFor("the bubble") { bubble(b, 0) != null }
        bubble(b, 0)!!.findViewById<View>(R.id.frameMediaPreview).performClick()
        // Robolectric does not start activities on its own, so the intent the chat recorded is
        // used to build the viewer.
        val viewer = Robolectric.buildActivity(MediaViewerActivity::class.java, shadowOf(chat).nextStartedActivity).setup().get()
        return viewer to ActivityMediaViewerBinding.bind(contentOf(viewer))
    }

    /**
     * getValues fills the 3×3 image matrix into 9 floats, and MSCALE_X picks the horizontal scale.
     */
    private fun scaleOf(view: ImageView) = FloatArray(9).also { view.imageMatrix.getValues(it) }[Matrix.MSCALE_X]

    private fun tap(view: View, at: Long) {
        // Both events take the same base time plus at, so calls with 0 and 100 give taps 100 ms
        // apart. Each tap lifts 20 ms after it presses, at the same point (10, 10).
        val t = SystemClock.uptimeMillis() + at
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }
}
