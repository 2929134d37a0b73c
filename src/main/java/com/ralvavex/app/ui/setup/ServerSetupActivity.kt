/*
 * Collects the server address and server password, and opens either the registration flow or
 * LoginActivity only when both pass validation. Both buttons share validate, which normalises the
 * address to an http or https URL and checks that it parses with a host. On success it writes the
 * URL, password and setup-complete flag to preferences before returning true. Address errors
 * appear in an inline label, while a missing password is reported by toast.
 */
package com.ralvavex.app.ui.setup

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.ralvavex.app.databinding.ActivityServerSetupBinding
import com.ralvavex.app.ui.identity.CreateIdentityActivity
import com.ralvavex.app.utils.toast
import com.ralvavex.app.utils.PreferenceManager
import java.net.URI

class ServerSetupActivity : AppCompatActivity() {

    private lateinit var binding: ActivityServerSetupBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServerSetupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Pre-populate if a server URL was previously entered; an https scheme stays, since
        // validate would otherwise add http:// back
        val saved = PreferenceManager.getServerUrl()
        if (saved.isNotBlank()) {
            binding.etServerAddress.setText(saved.replace("http://", ""))
        }

        // Both buttons go through validate, so settings are saved before the next screen opens.
        binding.btnRegister.setOnClickListener {
            if (validate()) {
                startActivity(Intent(this, CreateIdentityActivity::class.java))
            }
        }

        binding.btnSignIn.setOnClickListener {
            if (validate()) {
                startActivity(Intent(this, LoginActivity::class.java))
            }
        }
    }

    /**
     * Saving is a side effect of a true result; every false return leaves previously saved values
     * untouched.
     */
    private fun validate(): Boolean {
        val raw = binding.etServerAddress.text.toString().trim()
        val serverPwd = binding.etServerPassword.text.toString().trim()

        if (raw.isBlank()) {
            showError("Please enter the server address")
            return false
        }

        // Hides the address label so a stale address error is not shown alongside the password
        // toast.
        if (serverPwd.isBlank()) {
            hideError()
            toast("Please enter the server password")
            return false
        }

        // Normalise: add http:// scheme if missing
        val normalised = if (raw.startsWith("http://") || raw.startsWith("https://")) {
            raw
        } else {
            "http://$raw"
        }

        // Basic URL sanity check
        return try {
            // Malformed input such as embedded spaces makes URI throw, which the catch below
            // reports.
            val uri = URI(normalised)
            // Parsing can succeed with a null host when the authority is not a valid host name, so
            // that case is rejected here rather than by the exception.
            if (uri.host.isNullOrBlank()) {
                showError("Invalid server address — use IP:PORT or hostname")
                false
            } else {
                hideError()
                PreferenceManager.setServerUrl(normalised)
                PreferenceManager.setServerPassword(serverPwd)
                // Marks setup done as soon as a valid address is saved; LoginActivity clears the
                // flag again while a sign-in is pending.
                PreferenceManager.setSetupComplete(true)
                true
            }
        } catch (e: Exception) {
            showError("Invalid address format")
            false
        }
    }

    private fun showError(msg: String) {
        binding.tvAddressError.text = msg
        binding.tvAddressError.visibility = View.VISIBLE
    }

    private fun hideError() {
        binding.tvAddressError.visibility = View.GONE
    }
}
