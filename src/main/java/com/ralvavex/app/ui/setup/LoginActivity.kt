/*
 * Collects a username and password, stores a salted hash of the password locally, then starts the
 * WebSocket service and waits for the server to broadcast a login result. The click handler
 * validates input on the UI thread, hashes on a worker thread, then returns to the UI thread to
 * call startServerAuth, which registers a receiver and arms a 12-second timeout. Whichever comes
 * first (LOGIN_OK, LOGIN_ERROR or the timeout) cancels the timeout and unregisters the receiver.
 * Success opens MainActivity in a fresh task, while failure disconnects and clears the stored
 * username and flags so the form can be retried.
 */
package com.ralvavex.app.ui.setup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ralvavex.app.crypto.CryptoManager
import com.ralvavex.app.databinding.ActivityLoginBinding
import com.ralvavex.app.network.WebSocketManager
import com.ralvavex.app.network.WebSocketService
import com.ralvavex.app.ui.main.MainActivity
import com.ralvavex.app.utils.BrandingHelper
import com.ralvavex.app.utils.hide
import com.ralvavex.app.utils.show
import com.ralvavex.app.utils.toast
import com.ralvavex.app.utils.PreferenceManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding

    /**
     * Set only while an attempt is awaiting a result, and nulled by unregisterAuthReceiver, so
     * teardown from several paths unregisters it once.
     */
    private var authReceiver: BroadcastReceiver? = null
    /**
     * Bound to lifecycleScope, so it is cancelled with the activity; it is also cancelled
     * explicitly on every outcome.
     */
    private var timeoutJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(null)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Restore auto-login preference
        binding.switchAutoLogin.isChecked = PreferenceManager.getAutoLogin()
        // Each toggle is written straight to preferences, so the choice persists even if no login
        // is attempted.
        binding.switchAutoLogin.setOnCheckedChangeListener { _, checked ->
            PreferenceManager.setAutoLogin(checked)
        }
        
        // Apply server branding
        try { BrandingHelper.applyTo(this, binding.tvTitle, binding.ivFlame, null) } catch (e: Exception) {}

        binding.btnLogin.setOnClickListener {
            val username = binding.etUsername.text.toString().trim()
            val password = binding.etPassword.text.toString()

            // Checks run in order, so a blank username is reported before the password length. The
            // password is not trimmed, so surrounding spaces count toward the 8 characters; "bob"
            // with a 7-character password yields the length message.
            when {
                username.isBlank() -> {
                    toast("Please enter your username")
                    return@setOnClickListener
                }
                password.length < 8 -> {
                    toast("Password must be at least 8 characters")
                    return@setOnClickListener
                }
            }

            // Disabling the button stops a second tap from starting a parallel attempt with a
            // second receiver.
            binding.btnLogin.isEnabled = false
            binding.progressLogin.show()

            // Generate a local salt + hash and store the credentials off the UI thread
            Thread {
                // Any exception from salting, hashing or storing lands in the catch and restores
                // the form; views are touched only through runOnUiThread.
                try {
                    val salt = CryptoManager.generateSalt()
                    val hash = CryptoManager.hashPassword(password, salt)
                    PreferenceManager.setUsername(username)
                    PreferenceManager.setPasswordHash(hash)
                    // The salt is stored base64-encoded beside the hash, since both are needed to
                    // recompute the hash later.
                    PreferenceManager.setPasswordSalt(CryptoManager.saltToBase64(salt))
                    PreferenceManager.setRegistered(true)

                    // startServerAuth registers a receiver and launches on lifecycleScope, so it
                    // is posted back to the main thread.
                    runOnUiThread {
                        // Now start the WebSocket and wait for LOGIN_OK or LOGIN_ERROR
                        startServerAuth()
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        binding.btnLogin.isEnabled = true
                        binding.progressLogin.hide()
                        toast("Sign in failed: ${e.message}")
                    }
                }
            }.start()
        }
    }

    /**
     * Starts the WebSocket service and registers a BroadcastReceiver to await the
     * server's LOGIN_OK or LOGIN_ERROR response. A 12-second timeout cancels the wait
     * and shows an error if the server does not respond.
     */
    private fun startServerAuth() {
        // Kept false until LOGIN_OK arrives, so an interrupted attempt never leaves setup marked
        // complete.
        PreferenceManager.setSetupComplete(false)

        val filter = IntentFilter().apply {
            addAction("com.ralvavex.LOGIN_OK")
            addAction("com.ralvavex.LOGIN_ERROR")
        }

        // Delivered on the main thread, so the success and failure handlers can touch views
        // directly.
        authReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // A null intent or any other action is ignored; a LOGIN_ERROR without a "message"
                // extra falls back to a generic text.
                when (intent?.action) {
                    "com.ralvavex.LOGIN_OK" -> onLoginSuccess()
                    "com.ralvavex.LOGIN_ERROR" ->
                        onLoginFailure(intent.getStringExtra("message") ?: "Login failed. Check your username and try again.")
                }
            }
        }

        // From API 33, a runtime-registered receiver must declare its export state;
        // RECEIVER_NOT_EXPORTED limits delivery to this app's broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(authReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(authReceiver, filter)
        }

        // Tear down any existing connection first: a connected service ignores the start, and
        // no login_ok would come for this account.
        WebSocketManager.disconnect()
        // Start the WebSocket service
        startService(Intent(this, WebSocketService::class.java))

        // If neither broadcast arrives within 12,000 ms, this reports failure through the same
        // path as LOGIN_ERROR.
        timeoutJob = lifecycleScope.launch {
            delay(12_000L)
            onLoginFailure("Server did not respond. Make sure the server is running and try again.")
        }
    }

    /**
     * Cancelling the timeout first keeps it from later firing onLoginFailure and wiping the
     * just-stored credentials.
     */
    private fun onLoginSuccess() {
        timeoutJob?.cancel()
        unregisterAuthReceiver()
        PreferenceManager.setSetupComplete(true)
        startActivity(Intent(this, MainActivity::class.java).apply {
            // CLEAR_TASK with NEW_TASK removes this activity and the setup screens from the back
            // stack, so pressing back in MainActivity does not return here.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        })
        finish()
    }

    /**
     * Reached from the receiver or the timeout. Whichever runs first cancels the timeout and
     * unregisters the receiver, so the other path cannot follow.
     */
    private fun onLoginFailure(message: String) {
        timeoutJob?.cancel()
        unregisterAuthReceiver()
        // Disconnect the failed session and clear any partial state
        resetLoginState()
        binding.btnLogin.isEnabled = true
        binding.progressLogin.hide()
        toast(message)
    }

    private fun resetLoginState() {
        // Tear down the WebSocket that started this login attempt
        WebSocketManager.disconnect()
        // Wipe stored credentials so the user is not left in a half-authenticated state
        PreferenceManager.setUsername("")
        // Both flags are cleared so neither records this failed attempt as a completed sign-in.
        PreferenceManager.setRegistered(false)
        PreferenceManager.setSetupComplete(false)
    }

    private fun unregisterAuthReceiver() {
        authReceiver?.let {
            // unregisterReceiver throws if the receiver is no longer registered; the exception is
            // swallowed so repeated teardown cannot crash.
            try { unregisterReceiver(it) } catch (_: Exception) {}
            authReceiver = null
        }
    }

    /**
     * Stops a pending timeout or broadcast from reaching this activity's views after destruction.
     */
    override fun onDestroy() {
        timeoutJob?.cancel()
        unregisterAuthReceiver()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation behaves exactly like back, returning to the previous screen.
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
