/*
 * Shows a branded splash screen, fades the logo in over 800 ms, then waits 700 ms more and opens
 * the next screen based on stored preferences. The routing runs only from the fade's end action,
 * so it never starts before the animation finishes.
 */
package com.ralvavex.app.ui.splash

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ralvavex.app.databinding.ActivitySplashBinding
import com.ralvavex.app.ui.identity.CreateIdentityActivity
import com.ralvavex.app.ui.lock.LockScreenActivity
import com.ralvavex.app.ui.main.MainActivity
import com.ralvavex.app.ui.setup.LoginActivity
import com.ralvavex.app.ui.setup.ServerSetupActivity
import com.ralvavex.app.utils.BrandingHelper
import com.ralvavex.app.utils.PreferenceManager

class SplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Apply branding; failures leave the default splash in place
        try {
            binding.tvSplashTitle.text = BrandingHelper.appLabel()
            binding.tvSplashTagline.text = BrandingHelper.splashText()
            BrandingHelper.applyTo(this,
                binding.tvSplashTitle,
                binding.ivSplashLogo,
                binding.tvSplashTagline)
        } catch (e: Exception) {}

        // Animate logo fade-in
        binding.logoContainer.alpha = 0f
        binding.logoContainer.animate()
            .alpha(1f)
            .setDuration(800)
            .withEndAction { navigateAfterDelay() }
            .start()
    }

    private fun navigateAfterDelay() {
        // The delay is posted on the root view and counts from the end of the fade, so the next
        // screen opens about 1.5 s after creation.
        binding.root.postDelayed({
            // A splash left (Back) or replaced (rotation) during the delay opens nothing.
            if (isFinishing || isDestroyed) return@postDelayed
            // The first matching branch wins. For example, with setup complete, a username set and
            // a password required but no credentials stored, the lock screen is skipped and
            // auto-login decides between LoginActivity and MainActivity.
            val destination = when {
                !PreferenceManager.isSetupComplete() ->
                    ServerSetupActivity::class.java
                PreferenceManager.getUsername().isBlank() ->
                    CreateIdentityActivity::class.java
                PreferenceManager.getRequirePasswordOnOpen() && hasLockCredentials() ->
                    LockScreenActivity::class.java
                !PreferenceManager.getAutoLogin() ->
                    LoginActivity::class.java
                else ->
                    MainActivity::class.java
            }
            startActivity(Intent(this, destination))
            // Finishing removes the splash from the back stack, so pressing Back on the
            // destination cannot return to it.
            finish()
        }, 700)
    }

    /**
     * A PIN only counts when its hash is also non-blank, while the biometric flag counts on its
     * own.
     */
    private fun hasLockCredentials() =
        PreferenceManager.getPasswordHash().isNotBlank() ||
        (PreferenceManager.getPinEnabled() && PreferenceManager.getPinHash().isNotBlank()) ||
        PreferenceManager.getBiometricEnabled()
}
