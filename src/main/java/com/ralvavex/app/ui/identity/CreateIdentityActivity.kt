/*
 * Creates a local account and then registers it with the server. The create button checks the
 * input and calls createAccount. On a background thread, createAccount wipes the previous
 * account's database rows, cached images and preference sets, stores the new credentials with a
 * salted password hash, and drops the WebSocket connection. Back on the UI thread,
 * startServerRegistration listens for login-result broadcasts, starts the WebSocket service and
 * arms a 15-second timer. The first of success, error or timeout cancels the timer and unregisters
 * the receiver. onDestroy tears down the same two fields.
 */
package com.ralvavex.app.ui.identity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.crypto.CryptoManager
import com.ralvavex.app.databinding.ActivityCreateIdentityBinding
import com.ralvavex.app.network.WebSocketManager
import com.ralvavex.app.network.WebSocketService
import com.ralvavex.app.ui.main.MainActivity
import com.ralvavex.app.ui.setup.LoginActivity
import com.ralvavex.app.utils.hide
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.show
import com.ralvavex.app.utils.toast
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class CreateIdentityActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCreateIdentityBinding
    /**
     * Set only by startServerRegistration. Every finishing path cancels it so that a late timeout
     * cannot overwrite a result that has already arrived.
     */
    private var timeoutJob: Job? = null
    /**
     * Non-null only while waiting for the server's answer. unregisterAuthReceiver sets it to null,
     * so a second teardown does nothing.
     */
    private var authReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCreateIdentityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(null)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Only afterTextChanged does work, so the strength meter refreshes after every edit.
        binding.etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updatePasswordStrength(s.toString())
            }
        })

        binding.btnGoToLogin.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }

        binding.btnCreate.setOnClickListener {
            val username = binding.etUsername.text.toString().trim()
            val password = binding.etPassword.text.toString()
            val confirm = binding.etConfirmPassword.text.toString()
            // Read here before createAccount clears any settings, then written back by
            // createAccount after the clearing step.
            val serverPwd = PreferenceManager.getServerPassword()

            // Checks run in order and stop at the first failure. The username is trimmed but the
            // password is not, so spaces count toward the 8-character minimum.
            if (username.isBlank()) { toast("Username cannot be blank"); return@setOnClickListener }
            if (password.length < 8) { toast("Password must be at least 8 characters"); return@setOnClickListener }
            if (password != confirm) { toast("Passwords do not match"); return@setOnClickListener }

            createAccount(username, password, serverPwd)
        }
    }

    /**
     * Scores 0 to 3, and the first matching rule wins. For example, "abcdefghij1" has 11
     * characters with a digit and scores 2. "password" has 8 letters and scores 1. A 16-character
     * password with a digit but no symbol falls through to 2.
     */
    private fun updatePasswordStrength(password: String) {
        val strength = when {
            password.length >= 16 && password.any { it.isDigit() } && password.any { !it.isLetterOrDigit() } -> 3
            password.length >= 10 && (password.any { it.isDigit() } || password.any { !it.isLetterOrDigit() }) -> 2
            password.length >= 6 -> 1
            else -> 0
        }
        // Uses steps of 33, so the scores 0 to 3 give 0, 33, 66 and 99.
        binding.strengthIndicator.progress = strength * 33
        binding.tvStrengthLabel.text = when (strength) {
            0 -> "Weak"; 1 -> "Fair"; 2 -> "Strong"; else -> "Very Strong"
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    private fun createAccount(username: String, password: String, serverPwd: String) {
        // Stays disabled until a failure path turns it back on, so a second account creation
        // cannot start alongside the first.
        binding.btnCreate.isEnabled = false
        binding.progressCreate.show()

        // Deletions, hashing and preference writes run off the main thread. runBlocking lets this
        // plain thread wait for the suspend DAO calls to finish.
        Thread {
            try {
                // Clear ALL previous user data before registering the new account.
                runBlocking {
                    val db = RalvavexApp.database
                    db.messageDao().deleteAll()
                    db.contactDao().deleteAll()
                    db.conversationDao().deleteAll()
                }

                // Delete all cached contact profile pictures and banners from the previous account.
                try {
                    val picsDir = File(filesDir, "contact_pics")
                    picsDir.listFiles()?.forEach { it.delete() }
                } catch (_: Exception) {}
                try {
                    val bannersDir = File(filesDir, "contact_banners")
                    bannersDir.listFiles()?.forEach { it.delete() }
                } catch (_: Exception) {}

                // Clear persistent blocked-users set from previous account.
                getSharedPreferences("blocked_users", MODE_PRIVATE).edit().clear().apply()

                // Clear the deleted_contacts list from the previous account.
                getSharedPreferences("deleted_contacts", MODE_PRIVATE).edit().clear().apply()

                // Clear all user-facing settings so the new account starts with clean defaults.
                PreferenceManager.clearUserFacingSettings()

                // Each account gets a new salt. The hash and the Base64 form of the salt are
                // stored instead of the password itself.
                val salt = CryptoManager.generateSalt()
                val hash = CryptoManager.hashPassword(password, salt)

                PreferenceManager.setUsername(username)
                PreferenceManager.setServerPassword(serverPwd)
                PreferenceManager.setPasswordHash(hash)
                PreferenceManager.setPasswordSalt(CryptoManager.saltToBase64(salt))
                // Both flags stay false until the server confirms. Only onRegistrationSuccess
                // marks setup as complete.
                PreferenceManager.setRegistered(false)
                PreferenceManager.setSetupComplete(false)

                // Tear down any existing WebSocket connection so the service reconnects as the new user
                WebSocketManager.disconnect()

                // If any step above throws, this line is skipped and the catch block re-enables
                // the button. Data that was already wiped is not restored.
                runOnUiThread { startServerRegistration() }
            } catch (e: Exception) {
                runOnUiThread {
                    binding.btnCreate.isEnabled = true
                    binding.progressCreate.hide()
                    toast("Failed to create account: ${e.message}")
                }
            }
        }.start()
    }

    /**
     * The receiver is registered before the service starts, so an early reply is not missed.
     */
    private fun startServerRegistration() {
        val filter = IntentFilter().apply {
            addAction("com.ralvavex.LOGIN_OK")
            addAction("com.ralvavex.LOGIN_ERROR")
        }
        authReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                when (intent?.action) {
                    "com.ralvavex.LOGIN_OK" ->
                        onRegistrationSuccess()
                    "com.ralvavex.LOGIN_ERROR" ->
                        onRegistrationFailure(
                            intent?.getStringExtra("message")
                                ?: "Registration failed. Try a different username."
                        )
                }
            }
        }
        // On Android 13 and later, the not-exported flag stops other apps from sending these
        // broadcasts to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(authReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(authReceiver, filter)
        }

        startService(Intent(this, WebSocketService::class.java))

        // Runs in lifecycleScope, so it also ends if the activity is destroyed. Otherwise, after
        // 15 seconds it reports the same failure as a server error would.
        timeoutJob = lifecycleScope.launch {
            delay(15_000)
            onRegistrationFailure("Server did not respond. Make sure the server is running and try again.")
        }
    }

    private fun onRegistrationSuccess() {
        timeoutJob?.cancel()
        unregisterAuthReceiver()
        PreferenceManager.setSetupComplete(true)
        val intent = Intent(this, MainActivity::class.java).apply {
            // Clearing the task means Back cannot return to this screen or to earlier setup
            // screens.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    private fun onRegistrationFailure(message: String) {
        timeoutJob?.cancel()
        unregisterAuthReceiver()
        // Clears the username so that a failed attempt leaves no name behind. The hash and salt
        // from createAccount stay stored.
        PreferenceManager.setUsername("")
        PreferenceManager.setRegistered(false)
        PreferenceManager.setSetupComplete(false)
        binding.btnCreate.isEnabled = true
        binding.progressCreate.hide()
        toast(message)
    }

    private fun unregisterAuthReceiver() {
        authReceiver?.let {
            // The exception is ignored in case the receiver is already unregistered.
            try { unregisterReceiver(it) } catch (_: Exception) {}
            authReceiver = null
        }
    }

    /**
     * Cancels the timer and removes the receiver so that neither can act on a destroyed activity.
     */
    override fun onDestroy() {
        timeoutJob?.cancel()
        unregisterAuthReceiver()
        super.onDestroy()
    }
}
