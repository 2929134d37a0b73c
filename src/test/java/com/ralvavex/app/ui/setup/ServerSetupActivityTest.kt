/*
 * Robolectric tests of the server setup screen. They check that empty input is refused, that a
 * valid address and password are stored and lead to account creation or sign-in, and that a stored
 * https address survives reopening the screen. JUnit makes a new instance per test, so the fields
 * give each test a freshly set-up screen.
 */
package com.ralvavex.app.ui.setup

import android.view.View
import android.view.ViewGroup
import com.ralvavex.app.databinding.ActivityServerSetupBinding
import com.ralvavex.app.ui.identity.CreateIdentityActivity
import com.ralvavex.app.utils.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServerSetupActivityTest {

    private val activity = Robolectric.buildActivity(ServerSetupActivity::class.java).setup().get()
    /**
     * Binds to the first child of the content view, the root layout the activity inflated.
     */
    private val binding = ActivityServerSetupBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))

    @Test
    fun blankFieldsAreRefused() {
        binding.btnRegister.performClick()
        // With no address, the inline address error shows and no screen starts.
        assertEquals(View.VISIBLE, binding.tvAddressError.visibility)
        assertNull(shadowOf(activity).nextStartedActivity)

        binding.etServerAddress.setText("127.0.0.1:8080")
        binding.btnRegister.performClick()
        // An address alone clears the inline error, but the missing password is reported by toast
        // and setup stays incomplete.
        assertEquals(View.GONE, binding.tvAddressError.visibility)
        assertEquals("Please enter the server password", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(PreferenceManager.isSetupComplete())
    }

    @Test
    fun validServerIsStoredAndOpensRegisterOrSignIn() {
        binding.etServerAddress.setText("127.0.0.1:8080")
        binding.etServerPassword.setText("secret")
        binding.btnRegister.performClick()
        assertEquals("http://127.0.0.1:8080", PreferenceManager.getServerUrl())
        assertEquals("secret", PreferenceManager.getServerPassword())
        assertTrue(PreferenceManager.isSetupComplete())
        assertEquals(CreateIdentityActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        binding.etServerAddress.setText("https://chat.example")
        // An address that already has https is stored as typed. The password entered earlier is
        // still in its field, and sign-in leads to LoginActivity.
        binding.btnSignIn.performClick()
        assertEquals("https://chat.example", PreferenceManager.getServerUrl())
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun reopenedSetupKeepsAnHttpsServerWhenSubmittedAgain() {
        // When only the password is entered, a fresh screen must pass the stored https URL through
        // unchanged rather than rewriting it to http.
        PreferenceManager.setServerUrl("https://chat.example")
        val again = Robolectric.buildActivity(ServerSetupActivity::class.java).setup().get()
        val b = ActivityServerSetupBinding.bind(again.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        b.etServerPassword.setText("secret")
        b.btnSignIn.performClick()
        assertEquals("https://chat.example", PreferenceManager.getServerUrl())
    }
}
