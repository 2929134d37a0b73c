package com.ralvavex.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import com.ralvavex.app.network.WebSocketManager
import com.ralvavex.app.network.WebSocketService
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.stubserver.StubServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The replacement server on a free port of 127.0.0.1, with the app's server settings pointing at it. */
fun startServer(password: String = "pw"): StubServer =
    StubServer.start(0, "127.0.0.1", password, null).also {
        PreferenceManager.setServerUrl(it.url())
        PreferenceManager.setServerPassword(password)
    }

/** Runs the connection service for the account the preferences hold, until the server confirmed it. */
fun runSignedInService(): WebSocketService {
    val service = Robolectric.buildService(WebSocketService::class.java).create().startCommand(0, 1).also { services += it }.get()
    waitFor("login") { PreferenceManager.isSetupComplete() && WebSocketManager.state.value == WebSocketManager.ConnectionState.Connected }
    return service
}

/** Makes [peer] a contact of [me]: its friend request, accepted by the app. */
fun befriend(peer: Peer, me: String) {
    peer.send("type" to "friend_request", "from" to peer.name, "to" to me)
    waitFor("the friend request") { kotlinx.coroutines.runBlocking { RalvavexApp.database.contactDao().getContact(peer.name) }?.isRequest == true }
    WebSocketManager.sendFriendResponse(me, peer.name, true)
    peer.expect("friend_accepted")
}

/** A group [name] that [peer] creates with the app's user in it, once the app knows it; its id. */
fun groupWith(peer: Peer, name: String): String {
    peer.send("type" to "create_group", "name" to name, "members" to org.json.JSONArray(listOf(PreferenceManager.getUsername())))
    val id = peer.expect("group_created").getString("groupId")
    waitFor("the group") { kotlinx.coroutines.runBlocking { RalvavexApp.database.groupDao().getGroup(id) } != null }
    return id
}

private val services = mutableListOf<org.robolectric.android.controller.ServiceController<WebSocketService>>()

/** Ends the services the test ran, the app's connection (a singleton that outlives each test) and the server. */
fun stopConnection(server: StubServer?) {
    services.onEach { it.destroy() }.clear()
    WebSocketManager.disconnect()
    server?.stop()
}

/** Runs the main looper until [done] holds, for up to 20 s of real time (the network is real). */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** Waits for the app to ask Android to start the connection service, then runs it as Android would. */
fun runRequestedService() {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    waitFor("the service start") { app.peekNextStartedService() != null }
    services += Robolectric.buildService(WebSocketService::class.java, app.nextStartedService).create().startCommand(0, 1)
}

/** The content view of [activity], for a binding's bind(). */
fun contentOf(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

/** The class name of the next activity [activity] started, or null. */
fun nextStarted(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

/** An intent for [cls], as another screen would send it. */
fun intentFor(cls: Class<*>) = Intent(RuntimeEnvironment.getApplication(), cls)

/**
 * A second user of the server, on a plain WebSocket: registers [name] with its own RSA key
 * (answering the key challenge) and keeps every frame it receives.
 */
class Peer(server: StubServer, val name: String, password: String = "pw") {
    private val keys = java.security.KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val frames = java.util.concurrent.LinkedBlockingQueue<org.json.JSONObject>()
    private val socket = okhttp3.OkHttpClient().newWebSocket(
        okhttp3.Request.Builder().url(server.url().replace("http://", "ws://")).build(),
        object : okhttp3.WebSocketListener() {
            override fun onMessage(webSocket: okhttp3.WebSocket, text: String) {
                val frame = org.json.JSONObject(text)
                if (frame.optString("type") == "auth_challenge") {
                    val signer = java.security.Signature.getInstance("SHA256withRSA")
                    signer.initSign(keys.private)
                    signer.update(java.util.Base64.getDecoder().decode(frame.getString("nonce")))
                    send("type" to "auth_response", "signature" to java.util.Base64.getEncoder().encodeToString(signer.sign()))
                } else frames.add(frame)
            }
        })

    init {
        send("type" to "auth", "password" to password)
        send("type" to "register", "name" to name, "publicKey" to java.util.Base64.getEncoder().encodeToString(keys.public.encoded))
        expect("login_ok")
    }

    fun send(vararg fields: Pair<String, Any>) {
        socket.send(org.json.JSONObject().apply { fields.forEach { (k, v) -> put(k, v) } }.toString())
    }

    /** The next frame of [type] (earlier frames of other types are dropped), waiting while the main looper runs. */
    fun expect(type: String): org.json.JSONObject {
        var found: org.json.JSONObject? = null
        waitFor(type) {
            while (found == null) {
                val frame = frames.poll() ?: break
                if (frame.optString("type") == type) found = frame
            }
            found != null
        }
        return found!!
    }

    fun close() { socket.close(1000, null) }
}
