/*
 * Lets the user name a new group, tick confirmed contacts as members and ask the WebSocket
 * connection to create the group. Contacts load off the main thread and become checkboxes built in
 * code. A map keyed by username holds those checkboxes, and createGroup reads it to collect the
 * selection. The screen closes as soon as the request is handed over, without waiting for any
 * reply.
 */
package com.ralvavex.app.ui.group

import android.os.Bundle
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.databinding.ActivityGroupCreateBinding
import com.ralvavex.app.network.WebSocketManager
import com.ralvavex.app.repository.ContactRepository
import com.ralvavex.app.utils.AccentColorHelper
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GroupCreateActivity : AppCompatActivity() {

    lateinit var binding: ActivityGroupCreateBinding
    private val contactRepo by lazy { ContactRepository(RalvavexApp.database) }

    /**
     * Maps each username to its checkbox; the checked keys are the member names sent on create.
     */
    private val memberCheckboxes = mutableMapOf<String, CheckBox>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, so the insets listener below must pad the toolbar
        // and lift the button.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = ActivityGroupCreateBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Handle top + bottom insets edge-to-edge
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.setPadding(binding.toolbar.paddingLeft, bars.top, binding.toolbar.paddingRight, binding.toolbar.paddingBottom)
            val btn = binding.btnCreateGroup
            (btn.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = bars.bottom + (16 * resources.displayMetrics.density).toInt()
            // Assigning layoutParams again requests a new layout so the changed margin takes
            // effect.
            btn.layoutParams = btn.layoutParams
            insets
        }

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "New Group"
        binding.toolbar.setNavigationOnClickListener { finish() }

        AccentColorHelper.apply(binding.root, PreferenceManager.accentColorInt())

        loadContacts()
        binding.btnCreateGroup.setOnClickListener { createGroup() }
    }

    private fun loadContacts() {
        lifecycleScope.launch {
            val contacts = withContext(Dispatchers.IO) { contactRepo.getAllConfirmedContacts() }
            withContext(Dispatchers.Main) {
                // Views and map are cleared together so they stay in step if contacts load again.
                binding.layoutMembers.removeAllViews()
                memberCheckboxes.clear()
                contacts.forEach { contact ->
                    val cb = CheckBox(this@GroupCreateActivity).apply {
                        text = contact.username
                        setTextColor(0xFFE0D6C8.toInt())
                        textSize = 15f
                        // These padding values are raw pixels, not dp.
                        setPadding(0, 16, 0, 16)
                    }
                    binding.layoutMembers.addView(cb)
                    memberCheckboxes[contact.username] = cb
                }
            }
        }
    }

    private fun createGroup() {
        // Trimming makes a name made only of spaces fail the blank check.
        val groupName = binding.etGroupName.text?.toString()?.trim() ?: ""
        if (groupName.isBlank()) { toast("Enter a group name"); return }
        val selected = memberCheckboxes.filter { it.value.isChecked }.keys.toList()
        if (selected.isEmpty()) { toast("Select at least one member"); return }
        // A false result keeps the screen open with the typed name and ticked members, so the user
        // can retry.
        val sent = WebSocketManager.createGroup(groupName, selected)
        if (sent) {
            toast("Creating group…")
            finish()
        } else {
            toast("Not connected — please try again")
        }
    }
}
