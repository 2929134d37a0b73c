/*
 * Gates entry to the main screen behind an ordered series of unlock checks: a password, then a
 * PIN, then biometric, each present only if it is enabled and configured. Each passed step
 * advances stepIndex and redraws the UI until no step is left, and then MainActivity starts. Wrong
 * passwords and PINs share one persisted failure counter that brings growing timed lockouts and,
 * on the eleventh failure, a wipe of preferences and database tables. Ten biometric mismatches
 * rebuild the step list with the stored password and PIN made required.
 */
package com.ralvavex.app.ui.lock

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.R
import com.ralvavex.app.crypto.CryptoManager
import com.ralvavex.app.databinding.ActivityLockScreenBinding
import com.ralvavex.app.ui.main.MainActivity
import com.ralvavex.app.ui.splash.SplashActivity
import com.ralvavex.app.util.HapticUtil
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.utils.hide
import com.ralvavex.app.utils.show
import com.ralvavex.app.utils.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.security.MessageDigest

class LockScreenActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any view work; pinDots and every step method read it, so nothing may
     * touch views before inflation.
     */
    lateinit var binding: ActivityLockScreenBinding

    /**
     * At most one countdown runs: a new lockout cancels the previous timer, and onDestroy cancels
     * whatever is left.
     */
    private var lockoutTimer: CountDownTimer? = null

    // ── Unlock step sequence ──────────────────────────────────────────────
    // Order: PASSWORD  →  PIN  →  BIOMETRIC
    // Rule: if biometric fails 10 times, the configured password/PIN become
    // required and the step sequence restarts from the first step.
    enum class Step { PASSWORD, PIN, BIOMETRIC }

    /**
     * Built in onCreate and rebuilt by activateBiometricFallback, which also resets stepIndex to
     * 0.
     */
    private lateinit var steps: List<Step>
    /**
     * Index into steps; once it reaches steps.size every step has passed and getCurrentStep
     * returns null.
     */
    private var stepIndex = 0

    /**
     * getOrNull turns an index past the end into null, which showCurrentStep treats as completion.
     */
    private fun getCurrentStep(): Step? = steps.getOrNull(stepIndex)

    // ── PIN buffer ─────────────────────────────────────────────────────
    private val pinBuffer = StringBuilder()
    /**
     * Matches the six pin dots; the confirm button also needs at least 4 digits, so a PIN here has
     * 4 to 6 digits.
     */
    private val maxPinLen = 6
    /**
     * Lazy because binding is lateinit and only exists after onCreate inflates the layout.
     */
    private val pinDots by lazy { listOf(
        binding.pinDot1, binding.pinDot2, binding.pinDot3,
        binding.pinDot4, binding.pinDot5, binding.pinDot6
    )}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLockScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        steps = buildStepList()
        // With nothing enabled the lock is skipped, and returning here avoids wiring buttons or
        // starting a lockout timer for a screen that is already finishing.
        if (steps.isEmpty()) { proceedToMain(); return }

        // Restores a running countdown from the stored deadline, so relaunching the app during a
        // lockout does not clear it.
        checkLockout()
        wireButtons()
        showCurrentStep()
    }

    // ── Build ordered list of enabled unlock steps ─────────────────────

    private fun buildStepList(): List<Step> {
        // The flag alone is not enough; a blank stored hash leaves the password step out.
        val hasPassword  = PreferenceManager.getRequirePasswordOnOpen() && PreferenceManager.getPasswordHash().isNotBlank()
        val hasPin       = PreferenceManager.getPinEnabled() && PreferenceManager.getPinHash().isNotBlank()
        // Biometric also needs strong biometric hardware that can authenticate now; for example,
        // enabled with nothing enrolled leaves this step out.
        val hasBiometric = PreferenceManager.getBiometricEnabled() &&
                BiometricManager.from(this).canAuthenticate(Authenticators.BIOMETRIC_STRONG) ==
                BiometricManager.BIOMETRIC_SUCCESS
        // Steps are always added in this fixed order, so biometric, when present, is the last
        // step.
        return buildList {
            if (hasPassword)  add(Step.PASSWORD)
            if (hasPin)       add(Step.PIN)
            if (hasBiometric) add(Step.BIOMETRIC)
        }
    }

    // ── Show the appropriate UI for the current step ───────────────────

    private fun showCurrentStep() {
        when (getCurrentStep()) {
            Step.PASSWORD  -> showPasswordStep()
            Step.PIN       -> showPinStep()
            Step.BIOMETRIC -> showBiometricStep()
            null           -> proceedToMain()  // all steps passed (safety net)
        }
    }

    private fun showPasswordStep() {
        // Password layout: password field + Unlock button
        binding.layoutPinMode.visibility = View.GONE
        binding.tilPassword.visibility = View.VISIBLE
        binding.btnUnlock.visibility = View.VISIBLE
        binding.btnBiometric.hide()
        updateStepLabel()
    }

    private fun showPinStep() {
        // PIN layout: PIN dots + keypad
        pinBuffer.clear()
        refreshPinDots()
        binding.layoutPinMode.visibility = View.VISIBLE
        binding.tilPassword.visibility = View.GONE
        binding.btnUnlock.visibility = View.GONE
        binding.btnPinUsePassword.visibility = View.GONE
        binding.btnBiometric.hide()
        updateStepLabel()
    }

    private fun showBiometricStep() {
        // Biometric: Unlock button is hidden — only Biometric button works.
        // Back button on the prompt cancels and waits for user to try again.
        binding.layoutPinMode.visibility = View.GONE
        binding.tilPassword.visibility = View.GONE
        binding.btnUnlock.visibility = View.GONE
        binding.btnBiometric.show()
        // The label is updated before the prompt opens, so it shows behind the prompt.
        updateStepLabel()
        // Launch the prompt right away
        showBiometricPrompt()
    }

    private fun updateStepLabel() {
        // A single step gets no label. The view is shared with the lockout countdown, whose ticks
        // overwrite it.
        if (steps.size > 1) {
            val label = when (getCurrentStep()) {
                Step.PASSWORD  -> "Step ${stepIndex + 1} of ${steps.size}: Password"
                Step.PIN       -> "Step ${stepIndex + 1} of ${steps.size}: PIN"
                Step.BIOMETRIC -> "Step ${stepIndex + 1} of ${steps.size}: Biometric"
                null           -> ""
            }
            // Example: stepIndex 1 with three steps gives "Step 2 of 3: PIN".
            binding.tvLockoutTimer.text = label
            binding.tvLockoutTimer.visibility = View.VISIBLE
        }
    }

    private fun wireButtons() {
        // ── Password unlock ──────────────────────────────────────────────
        binding.btnUnlock.setOnClickListener {
            HapticUtil.vibrate(this)
            attemptPasswordUnlock()
        }

        // ── PIN keypad ───────────────────────────────────────────────────
        listOf(
            binding.btnPin1 to "1", binding.btnPin2 to "2", binding.btnPin3 to "3",
            binding.btnPin4 to "4", binding.btnPin5 to "5", binding.btnPin6 to "6",
            binding.btnPin7 to "7", binding.btnPin8 to "8", binding.btnPin9 to "9",
            binding.btnPin0 to "0"
        ).forEach { (btn, digit) ->
            btn.setOnClickListener {
                HapticUtil.vibrate(this)
                appendPinDigit(digit)
            }
        }

        binding.btnPinDelete.setOnClickListener {
            HapticUtil.vibrate(this)
            deletePinDigit()
        }

        binding.btnPinConfirm.setOnClickListener {
            HapticUtil.vibrate(this)
            // A short PIN is rejected here without calling verifyPin, so it does not count as a
            // failed attempt.
            if (pinBuffer.length < 4) { toast("PIN must be at least 4 digits"); return@setOnClickListener }
            verifyPin(pinBuffer.toString())
        }

        // ── Biometric button ─────────────────────────────────────────────
        binding.btnBiometric.setOnClickListener {
            HapticUtil.vibrate(this)
            showBiometricPrompt()
        }
    }

    // ── Advance to the next step after a successful unlock ─────────────

    private fun stepPassed() {
        // Reset attempt counters once the last step has passed, so passing an earlier step
        // (after a relaunch) does not clear the failures counted against a later one
        if (stepIndex == steps.size - 1) {
            // Example: with steps PASSWORD then PIN, passing the password at index 0 leaves the
            // counters alone; only passing the PIN at index 1 clears them.
            PreferenceManager.setFailedAttempts(0)
            PreferenceManager.setLockoutUntil(0L)
            PreferenceManager.setBiometricFailures(0)
        }
        // Incrementing past the last step makes showCurrentStep hit its null branch and open
        // MainActivity.
        stepIndex++
        showCurrentStep()
    }

    // ── Password ───────────────────────────────────────────────────────

    private fun attemptPasswordUnlock() {
        // Returns silently during a lockout, as a second check behind the unlock button that the
        // lockout disables.
        if (PreferenceManager.getLockoutUntil() > System.currentTimeMillis()) return
        val password = binding.etPassword.text.toString()
        if (password.isBlank()) { toast("Enter your password"); return }
        // Hashing runs on a worker thread, and every result goes back through runOnUiThread
        // because stepPassed and the toasts touch views.
        Thread {
            try {
                val saltB64  = PreferenceManager.getPasswordSalt()
                val stored   = PreferenceManager.getPasswordHash()
                val salt     = CryptoManager.base64ToSalt(saltB64)
                val entered  = CryptoManager.hashPassword(password, salt)
                runOnUiThread {
                    // Compares the salted hash, made with the stored Base64 salt, against the
                    // stored hash string.
                    if (entered == stored) {
                        binding.etPassword.setText("")
                        stepPassed()
                    } else {
                        handleFailedAttempt(isPin = false)
                    }
                }
            } catch (e: Exception) {
                // A hashing or decoding error shows a message but is not counted as a failed
                // attempt.
                runOnUiThread { toast("Error verifying password") }
            }
        }.start()
    }

    // ── PIN ────────────────────────────────────────────────────────────

    private fun appendPinDigit(digit: String) {
        // The keypad stays enabled during a lockout, so blocking digit entry here is what stops
        // PIN attempts.
        if (PreferenceManager.getLockoutUntil() > System.currentTimeMillis()) return
        if (pinBuffer.length >= maxPinLen) return
        pinBuffer.append(digit)
        refreshPinDots()
    }

    private fun deletePinDigit() {
        if (pinBuffer.isNotEmpty()) {
            pinBuffer.deleteCharAt(pinBuffer.length - 1)
            refreshPinDots()
        }
    }

    private fun refreshPinDots() {
        // Dot i is filled while i is below the buffer length; for example, a length of 3 fills the
        // first three dots.
        pinDots.forEachIndexed { i, dot ->
            dot.setBackgroundResource(
                if (i < pinBuffer.length) R.drawable.pin_dot_filled else R.drawable.pin_dot_empty
            )
        }
    }

    private fun verifyPin(pin: String) {
        val entered = sha256(pin)
        val stored  = PreferenceManager.getPinHash()
        // The buffer is cleared before the result is acted on, so both success and failure start
        // the next entry empty.
        pinBuffer.clear()
        refreshPinDots()
        if (entered == stored) stepPassed() else handleFailedAttempt(isPin = true)
    }

    private fun sha256(input: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray()).joinToString("") { "%02x".format(it) }

    // ── Biometric ──────────────────────────────────────────────────────
    // Rule:
    //  - Fail 1-9 → toast remaining, stay on biometric step
    //  - Fail 10  → reset count, require the configured password/PIN and restart the steps
    //  - Cancel   → stay on biometric step, wait for user to tap Biometric again

    private fun showBiometricPrompt() {
        val executor    = ContextCompat.getMainExecutor(this)
        // A single step always gets Cancel; with several steps the label depends on whether
        // stepIndex is before the last step.
        val cancelLabel = if (steps.size == 1) "Cancel" else if (stepIndex < steps.size - 1) "Skip biometric" else "Cancel"

        // A new prompt is built on each call, and its callbacks run on the main executor, so they
        // can update views and call stepPassed directly.
        val biometricPrompt = BiometricPrompt(this, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // A biometric success clears the biometric failure count itself, whichever
                    // step position it holds.
                    PreferenceManager.setBiometricFailures(0)
                    stepPassed()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // ERROR_USER_CANCELED (10) / ERROR_NEGATIVE_BUTTON (13):
                    // user tapped Cancel/Back — do nothing, let them try again by tapping Biometric
                    if (errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                        errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                        return
                    }
                    // Any other error → show message
                    toast("Biometric: $errString")
                }

                override fun onAuthenticationFailed() {
                    // Biometric didn't match (wrong finger / face) but hardware is fine
                    PreferenceManager.setBiometricFailures(PreferenceManager.getBiometricFailures() + 1)
                    val failures  = PreferenceManager.getBiometricFailures()
                    // Example: the third mismatch stores 3 and reports 7 attempts remaining.
                    val remaining = 10 - failures
                    if (failures >= 10) {
                        // 10 failures → reset the stored failure count and activate a fallback (password/PIN)
                        PreferenceManager.setBiometricFailures(0)
                        activateBiometricFallback()
                    } else {
                        toast("Biometric not recognized. $remaining attempts remaining.")
                    }
                }
            }
        )

        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock Silvershire")
            .setNegativeButtonText(cancelLabel)
            .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG)
            .build()

        biometricPrompt.authenticate(promptInfo)
    }

    // ── Biometric fallback activation (10 failures) ────────────────────
    // Any configured fallback (password or PIN) becomes required and the
    // step list is rebuilt from the start.

    private fun activateBiometricFallback() {
        // Only the stored hashes are checked here, not the enable flags, because the flags are
        // switched on below.
        val hasPassword = PreferenceManager.getPasswordHash().isNotBlank()
        val hasPin = PreferenceManager.getPinHash().isNotBlank()
        val contextMessage = when {
            hasPassword && hasPin -> "Too many failed attempts. Please use your password and PIN."
            hasPassword -> "Too many failed attempts. Please use your password."
            hasPin -> "Too many failed attempts. Please use your PIN."
            else -> "Too many failed attempts. Please use your credentials."
        }

        // Setting the flags in preferences makes buildStepList include these steps now and on
        // later launches.
        if (hasPassword) {
            PreferenceManager.setRequirePasswordOnOpen(true)
        }
        if (hasPin) {
            PreferenceManager.setPinEnabled(true)
        }

        // Rebuild steps with the newly required fallbacks
        steps     = buildStepList()
        // The rebuilt list still ends with biometric if it stays available; for example, a stored
        // password with biometric gives PASSWORD then BIOMETRIC, starting again at the password.
        stepIndex = 0

        toast(contextMessage)
        showCurrentStep()
    }

    // ── Failed attempt / lockout ───────────────────────────────────────

    private fun handleFailedAttempt(isPin: Boolean) {
        // One counter covers both password and PIN failures and is cleared only when the last step
        // passes.
        val attempts = PreferenceManager.getFailedAttempts() + 1
        PreferenceManager.setFailedAttempts(attempts)
        // The eleventh consecutive failure wipes the data instead of locking out.
        if (attempts >= 11) { nukeData(); return }
        // Failures 1 to 4 give no lockout, 5 and 6 give one minute, 7 and 8 give five minutes, 9
        // gives thirty minutes and 10 gives two hours.
        val lockoutMs: Long = when {
            attempts >= 10 -> 2 * 60 * 60 * 1000L
            attempts >= 9  -> 30 * 60 * 1000L
            attempts >= 7  -> 5  * 60 * 1000L
            attempts >= 5  -> 60 * 1000L
            else           -> 0L
        }
        if (lockoutMs > 0) {
            PreferenceManager.setLockoutUntil(System.currentTimeMillis() + lockoutMs)
            startLockoutTimer(lockoutMs)
        }
        // Counts down to the wipe; for example, the seventh failure reports 4 remaining.
        val remaining = 11 - attempts
        toast("Wrong ${if (isPin) "PIN" else "password"}. $remaining attempts remaining.")
    }

    private fun checkLockout() {
        val until = PreferenceManager.getLockoutUntil()
        // Only the time left is timed, so a lockout with 40 seconds remaining at relaunch counts
        // down 40 seconds.
        if (until > System.currentTimeMillis()) startLockoutTimer(until - System.currentTimeMillis())
    }

    private fun startLockoutTimer(durationMs: Long) {
        // Only the password field and unlock button are disabled; PIN entry is held back by the
        // deadline check in appendPinDigit.
        binding.etPassword.isEnabled = false
        binding.btnUnlock.isEnabled  = false
        lockoutTimer?.cancel()
        // Ticks about once a second. Example: 90,500 ms left gives s = 90 and shows "Locked:
        // 01:30".
        lockoutTimer = object : CountDownTimer(durationMs, 1_000L) {
            override fun onTick(millisUntilFinished: Long) {
                val s = millisUntilFinished / 1_000
                binding.tvLockoutTimer.text = "Locked: %02d:%02d".format(s / 60, s % 60)
                binding.tvLockoutTimer.show()
            }
            override fun onFinish() {
                binding.etPassword.isEnabled = true
                binding.btnUnlock.isEnabled  = true
                // Hiding this view also hides any step label it was showing before the lockout.
                binding.tvLockoutTimer.hide()
            }
        }.start()
    }

    private fun nukeData() {
        // Preferences are cleared synchronously first, before the database deletes start in the
        // background.
        PreferenceManager.clearAll()
        // Not the activity's scope: finishing it below must not cancel the deletes.
        CoroutineScope(Dispatchers.IO).launch {
            val db = RalvavexApp.database
            db.messageDao().deleteAll()
            db.contactDao().deleteAll()
            db.conversationDao().deleteAll()
            db.groupDao().deleteAll()
        }
        toast("Security wipe performed")
        // With no account left, the splash sends this to server setup, as on a fresh install.
        startActivity(Intent(this, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        // The clear-task flags together with finish leave the splash as the only screen, so Back
        // cannot return here.
        finish()
    }

    private fun proceedToMain() {
        // Finishing removes the lock screen, so Back from MainActivity does not return to it.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        // Cancelling stops ticks that would otherwise keep writing to this activity's views after
        // it is destroyed.
        lockoutTimer?.cancel()
        super.onDestroy()
    }
}
