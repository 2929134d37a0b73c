/*
 * Robolectric tests that drive the app's connection service and WebSocketManager against a
 * StubServer on localhost. Each test signs in through shared helpers, then either stops and
 * restarts the server, forces a reconnect, disconnects, or hands the service a wipe event. It then
 * polls WebSocketManager.state, the message repository, PreferenceManager or the files on disk for
 * the outcome. The only state the tests share is the server field, which tearDown hands to
 * stopConnection, so every test must store there the server it last started.
 */
package com.ralvavex.app.network

import android.net.ConnectivityManager
import com.ralvavex.app.Peer
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.befriend
import com.ralvavex.app.repository.MessageRepository
import com.ralvavex.app.runSignedInService
import com.ralvavex.app.startServer
import com.ralvavex.app.stopConnection
import com.ralvavex.app.ui.contacts.signInAs
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.nowIso
import com.ralvavex.app.waitFor
import com.ralvavex.stubserver.StubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The connection service: in the foreground, back after the server drops it, resending, one socket after a
 * forced reconnect, none after a disconnect, and an account wiped elsewhere wiped here too.
 */
@RunWith(RobolectricTestRunner::class)
class ConnectionServiceTest {

    /**
     * Reassigned when the first test restarts the server, so tearDown always stops the newest
     * instance.
     */
    private var server: StubServer? = null

    @After
    fun tearDown() = stopConnection(server)

    @Test
    fun serviceReconnectsAfterADropAndResendsWhatWasNotAcknowledged() {
        // Both server instances get this directory, so each restart begins from what the earlier
        // instance stored.
        val data = Files.createTempDirectory("server").toFile()
        // Port 0 lets the system pick a free port, which is read back next and reused on every
        // restart so the app's saved URL stays valid.
        server = StubServer.start(0, "127.0.0.1", "pw", data)
        val port = server!!.port()
        PreferenceManager.setServerUrl(server!!.url())
        PreferenceManager.setServerPassword("pw")
        PreferenceManager.setSetupComplete(true)
        PreferenceManager.setUsername("me")
        val service = runSignedInService()
        // A recorded foreground notification shows the service was put in the foreground.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val pat = Peer(server!!, "pat")
        befriend(pat, "me")

        val repo = MessageRepository(RalvavexApp.database)
        // The shadow exposes the network callbacks the service registered, so the test can report
        // a network as available by hand.
        val connectivity = shadowOf(service.getSystemService(ConnectivityManager::class.java))
        // In each outage the network comes back, again and again, while the server still refuses:
        // every attempt fails at once, and only a scheduled retry can bring the app back.
        repeat(3) { outage ->
            server!!.stop()
            // Waits until the app has seen the server go away before the callbacks are fired.
            waitFor("the drop") { WebSocketManager.state.value != WebSocketManager.ConnectionState.Connected }
            repeat(20) {
                // Each round passes a fresh network whose id is the outage index.
                connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(outage)) }
                // With the server down, every attempt that the callback prompts has to fall back
                // to Disconnected before the next one is fired.
                waitFor("a refused attempt") { WebSocketManager.state.value == WebSocketManager.ConnectionState.Disconnected }
            }
            // The id differs per outage (offline-0, offline-1, offline-2), so each round checks
            // only the row it queued while offline.
            runBlocking { repo.insertOutgoing("me", "pat", "written offline", nowIso(), "offline-$outage") }

            // The same port and directory bring the server back where the app expects it, but no
            // network callback follows.
            server = StubServer.start(port, "127.0.0.1", "pw", data)
            // The flag turns true only once the app has reconnected on its own and the server has
            // acknowledged the queued message.
            waitFor("the resent message's ack") { runBlocking { repo.getMessageById("offline-$outage") }?.isServerAck == true }
        }
        pat.close()
    }

    @Test
    fun aForcedReconnectWhileConnectedLeavesOneSocketAndNoRetry() {
        // signInAs returns the server and its peers; single() requires exactly one peer, pat.
        val pat = signInAs("me", "pat").let { (s, peers) -> server = s; peers.single() }
        // A thread-safe list, because the collector appends on an IO thread while the test thread
        // reads it.
        val seen = CopyOnWriteArrayList<String>()
        // Collects every private_message id the app receives and keeps duplicates, so a second
        // socket shows up as a repeated id.
        val counting = CoroutineScope(Dispatchers.IO).launch {
            WebSocketManager.events.collect { if (it.optString("type") == "private_message") seen += it.getString("messageId") }
        }
        // A failed send forces a reconnect; a retry left by the cancelled socket would connect again a
        // second later beside the new one, and every message after it would arrive twice.
        repeat(3) { round ->
            WebSocketManager.reconnectNow(true)
            // Two seconds gives a retry left over from the cancelled socket time to fire before
            // the state and the next message are checked.
            val retryDue = System.currentTimeMillis() + 2000
            waitFor("a stray retry's time") { System.currentTimeMillis() > retryDue }
            assertEquals(WebSocketManager.ConnectionState.Connected, WebSocketManager.state.value)
            pat.send("type" to "private_message", "from" to "pat", "to" to "me", "payload" to "hi",
                "messageId" to "m-$round", "timestamp" to nowIso())
            waitFor("the message") { "m-$round" in seen }
        }
        // An extra half second lets any late duplicate arrive before the collector is cancelled.
        val settled = System.currentTimeMillis() + 500
        waitFor("late copies") { System.currentTimeMillis() > settled }
        counting.cancel()
        // An exact ordered list: a duplicate such as a second m-1 would make it longer and fail.
        assertEquals(listOf("m-0", "m-1", "m-2"), seen)
        pat.close()
    }

    @Test
    fun aDisconnectWhileTheSocketIsStillOpeningKeepsTheAppDisconnected() {
        server = signInAs("me").first
        // The forced reconnect opens a new socket, and disconnect runs immediately after, while
        // that socket may still be opening.
        WebSocketManager.reconnectNow(true)
        WebSocketManager.disconnect()
        // One second gives a late open the chance to set the state back to Connected.
        val openDue = System.currentTimeMillis() + 1000
        waitFor("a late open's time") { System.currentTimeMillis() > openDue }
        assertEquals(WebSocketManager.ConnectionState.Disconnected, WebSocketManager.state.value)
    }

    @Test
    fun anAccountWipedOnAnotherDeviceDeletesTheOwnPictureAndBannerHere() {
        server = startServer()
        PreferenceManager.setSetupComplete(true)
        PreferenceManager.setUsername("me")
        val service = runSignedInService()
        val pat = Peer(server!!, "pat")
        befriend(pat, "me") // by then the login's own events, which set the picture path, are handled
        // Writes pic.jpg and banner.jpg into the service's files directory, each containing its
        // own name.
        val files = listOf("pic", "banner").map { File(service.filesDir, "$it.jpg").apply { writeText(it) } }
        PreferenceManager.setProfilePicturePath(files[0].path)
        PreferenceManager.setBannerPicPath(files[1].path)
        // The event is handed straight to the service on an IO coroutine, as if the server had
        // sent it, while the test thread polls for its effect.
        CoroutineScope(Dispatchers.IO).launch { service.handleEvent(JSONObject().put("type", "account_wiped")) }
        // An emptied username marks the wipe as finished.
        waitFor("the wipe") { PreferenceManager.getUsername().isEmpty() }
        assertEquals(listOf(false, false), files.map { it.exists() })
        pat.close()
    }
}
