/*
 * Handles account actions: toggling discoverability, clearing message history, logging out and a
 * panic wipe. All three repositories share RalvavexApp.database, and the destructive actions run
 * in viewModelScope. panicWipe and logout return their Job so a caller can wait until the local
 * deletes and the socket disconnect finish.
 */
package com.ralvavex.app.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.network.WebSocketManager
import com.ralvavex.app.repository.ContactRepository
import com.ralvavex.app.repository.GroupRepository
import com.ralvavex.app.repository.MessageRepository
import com.ralvavex.app.utils.PreferenceManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class ProfileViewModel : ViewModel() {
    private val messageRepo = MessageRepository(RalvavexApp.database)
    private val contactRepo = ContactRepository(RalvavexApp.database)
    private val groupRepo = GroupRepository(RalvavexApp.database)

    fun setDiscoverable(discoverable: Boolean) {
        val username = PreferenceManager.getUsername()
        WebSocketManager.sendDiscoverable(username, discoverable)
    }

    fun clearHistory() {
        viewModelScope.launch {
            messageRepo.deleteAll()
        }
    }

    /** The returned job ends once the wipe is done, so the caller can leave the screen then. */
    fun panicWipe(): Job {
        return viewModelScope.launch {
            val myUsername = PreferenceManager.getUsername()
            // The panic_wipe notice is sent only when a username is stored; with a blank one the
            // local wipe still runs.
            if (myUsername.isNotBlank()) {
                val json = JSONObject().apply {
                    put("type", "panic_wipe")
                    put("from", myUsername)
                }
                WebSocketManager.sendRaw(json.toString())
                // Give the message a moment to send
                delay(300)
            }
            messageRepo.deleteAll()
            contactRepo.deleteAll()
            groupRepo.deleteAll()
            PreferenceManager.clearAll()
            // The disconnect comes last, after the 300 ms wait, so the notice has its chance to go
            // out over the still-open socket.
            WebSocketManager.disconnect()
        }
    }

    /** The returned job ends once the local data is gone and the socket is closed. */
    fun logout(): Job {
        return viewModelScope.launch {
            messageRepo.deleteAll()
            contactRepo.deleteAll()
            groupRepo.deleteAll()
            // Unlike panicWipe, which calls clearAll, logout calls clearAccountData and sends no
            // message to the server.
            PreferenceManager.clearAccountData()
            WebSocketManager.disconnect()
        }
    }
}
