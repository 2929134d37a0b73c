/*
 * Drives the sign-up and sign-in screens through their forms under Robolectric and checks where
 * each attempt leads. Tests that reach the network start a server first and keep it in server, so
 * tearDown can close the connection afterwards. After a button click, runRequestedService is
 * called, and waitFor then holds until the screen finishes or the stored username is emptied. The
 * outcome is read from the next started activity, the latest toast and the PreferenceManager
 * flags.
 */
package com.ralvavex.app.ui.identity

import com.ralvavex.app.contentOf
import com.ralvavex.app.databinding.ActivityCreateIdentityBinding
import com.ralvavex.app.databinding.ActivityLoginBinding
import com.ralvavex.app.nextStarted
import com.ralvavex.app.runRequestedService
import com.ralvavex.app.startServer
import com.ralvavex.app.stopConnection
import com.ralvavex.app.ui.main.MainActivity
import com.ralvavex.app.ui.setup.LoginActivity
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.waitFor
import com.ralvavex.stubserver.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Creating an account and signing in, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /**
     * Stays null in tests that never start a server; tearDown passes it to stopConnection as it
     * is, null included.
     */
    private var server: StubServer? = null

    @After
    fun tearDown() = stopConnection(server)

    /** Fills in the sign-up form and taps Create; returns the screen. */
    private fun signUp(name: String, password: String = "longpassword", confirm: String = password): CreateIdentityActivity {
        // setup() takes the activity through creation and resume, so its views exist before the
        // binding reads them.
        val activity = Robolectric.buildActivity(CreateIdentityActivity::class.java).setup().get()
        val b = ActivityCreateIdentityBinding.bind(contentOf(activity))
        b.etUsername.setText(name)
        b.etPassword.setText(password)
        b.etConfirmPassword.setText(confirm)
        // signUp only clicks; it never runs the service, so each caller decides whether the
        // request reaches a server.
        b.btnCreate.performClick()
        return activity
    }

    @Test
    fun signUpOpensMainScreen() {
        server = startServer()
        val activity = signUp("alice")
        // Without this call the click never reaches the server, and the wait below would not end.
        runRequestedService()
        waitFor("login_ok") { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted(activity))
        assertTrue(PreferenceManager.isSetupComplete())
        assertTrue(PreferenceManager.isRegistered())
    }

    @Test
    fun signUpFormRefusesShortOrMismatchedPasswords() {
        // No server is started here, so both attempts must be turned away by the form itself
        // before any request is made.
        val short = signUp("bob", "short")
        assertEquals("Password must be at least 8 characters", ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted(short))
        signUp("bob", "longpassword", "otherpassword")
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast())
        // An empty username shows that neither refused attempt stored the name.
        assertEquals("", PreferenceManager.getUsername())
    }

    @Test
    fun wrongServerPasswordShowsTheErrorAndStays() {
        server = startServer()
        // Only the server password is wrong, so the form accepts the input and the refusal comes
        // back from the server. The emptied username is the sign that the error has arrived.
        PreferenceManager.setServerPassword("wrong")
        val activity = signUp("carol")
        runRequestedService()
        waitFor("login_error") { PreferenceManager.getUsername().isEmpty() }
        assertTrue(!activity.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotBlank())
        assertTrue(!PreferenceManager.isSetupComplete())
    }

    /** Signs in as [name] on the sign-in screen; returns it once the service runs. */
    private fun signIn(name: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val b = ActivityLoginBinding.bind(contentOf(activity))
        b.etUsername.setText(name)
        b.etPassword.setText("longpassword")
        b.btnLogin.performClick()
        // Unlike signUp, this helper runs the service itself, so callers only have to wait for the
        // result.
        runRequestedService()
        return activity
    }

    @Test
    fun signInToAnExistingAccountOpensMainScreen() {
        server = startServer()
        // The account has to exist on the server before anyone can sign in to it, so sign-up is
        // completed first.
        val created = signUp("dave")
        runRequestedService()
        waitFor("sign-up") { created.isFinishing }

        val activity = signIn("dave")
        waitFor("login_ok") { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, nextStarted(activity))
    }

    @Test
    fun signInAsUnknownUserShowsTheErrorAndClearsTheName() {
        server = startServer()
        // No account was created for this name on the fresh server, so the sign-in must be
        // refused.
        val activity = signIn("nobody")
        waitFor("login_error") { PreferenceManager.getUsername().isEmpty() }
        assertTrue(!activity.isFinishing)
        assertTrue(!PreferenceManager.isRegistered())
    }
}
