/*
 * Checks the password lock screen: reaching it from the splash, unlocking, the lockouts that grow
 * with wrong passwords, the wipe that follows, and the PIN step after the password. Before each
 * test, account stores a username, a salted password hash and the require-password flag. lock is
 * only a controller until a test calls setup, so any extra preferences a test writes first are
 * already there when the screen is created. tryPassword knows a check has answered by watching
 * PreferenceManager's failed-attempt count or the activity finishing.
 */
package com.ralvavex.app.ui.lock

import android.view.View
import com.ralvavex.app.RalvavexApp
import com.ralvavex.app.contentOf
import com.ralvavex.app.crypto.CryptoManager
import com.ralvavex.app.databinding.ActivityLockScreenBinding
import com.ralvavex.app.model.Contact
import com.ralvavex.app.model.Group
import com.ralvavex.app.nextStarted
import com.ralvavex.app.ui.main.MainActivity
import com.ralvavex.app.ui.splash.SplashActivity
import com.ralvavex.app.utils.PreferenceManager
import com.ralvavex.app.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.security.MessageDigest
import java.time.Duration

/** The lock screen with "require password on open": unlock, lockout steps and the security wipe. */
@RunWith(RobolectricTestRunner::class)
class LockScreenTest {

    @Before
    fun account() {
        PreferenceManager.setSetupComplete(true)
        PreferenceManager.setUsername("alice")
        // The hash and the Base64 salt are stored separately, and both come from the same salt, so
        // "rightpassword" is the correct answer.
        val salt = CryptoManager.generateSalt()
        PreferenceManager.setPasswordHash(CryptoManager.hashPassword("rightpassword", salt))
        PreferenceManager.setPasswordSalt(CryptoManager.saltToBase64(salt))
        PreferenceManager.setRequirePasswordOnOpen(true)
    }

    /**
     * buildActivity does not call onCreate; that waits for setup(), which runs after account has
     * written the preferences.
     */
    private val lock = Robolectric.buildActivity(LockScreenActivity::class.java)
    private val activity get() = lock.get()

    /** Types [password], taps Unlock and waits until the check on its thread has answered. */
    private fun tryPassword(password: String) {
        val b = ActivityLockScreenBinding.bind(contentOf(activity))
        // Taking the count before the click lets the wait tell a new failure from an old one; a
        // right password finishes the activity instead of changing the count.
        val failures = PreferenceManager.getFailedAttempts()
        b.etPassword.setText(password)
        b.btnUnlock.performClick()
        waitFor("the password check") { activity.isFinishing || PreferenceManager.getFailedAttempts() != failures }
    }

    @Test
    fun splashOpensTheLockAndTheRightPasswordOpensMain() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Moves the main looper's clock on three seconds, so any delayed step the splash has
        // posted runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(LockScreenActivity::class.java.name, nextStarted(splash.get()))

        lock.setup()
        tryPassword("rightpassword")
        assertEquals(MainActivity::class.java.name, nextStarted(activity))
    }

    @Test
    fun wrongPasswordsLockOutLongerAndTheEleventhWipes() {
        lock.setup()
        // Attempts 1 to 4 have no entry, so the lockout time must stay 0. From the fifth attempt
        // on, the end time must lie the listed minutes ahead. For example, attempt 7 expects 5
        // minutes, which means 295000 to 300000 ms.
        val expectedMinutes = mapOf(5 to 1L, 6 to 1L, 7 to 5L, 8 to 5L, 9 to 30L, 10 to 120L)
        for (attempt in 1..10) {
            PreferenceManager.setLockoutUntil(0L)   // the previous lockout has run out
            tryPassword("wrongpassword")
            val left = PreferenceManager.getLockoutUntil() - System.currentTimeMillis()
            val minutes = expectedMinutes[attempt]
            // The 5-second slack covers the time between the lockout being written and
            // currentTimeMillis being read here.
            if (minutes == null) assertEquals(0L, PreferenceManager.getLockoutUntil())
            else assertTrue("attempt $attempt", left in (minutes * 60_000 - 5_000)..(minutes * 60_000))
        }
        // While locked out, a further try is not even checked.
        tryPasswordIgnored()

        // With the lockout cleared, the eleventh wrong try triggers the wipe: the setup flag and
        // the username are cleared and the splash opens.
        PreferenceManager.setLockoutUntil(0L)
        tryPassword("wrongpassword")
        assertFalse(PreferenceManager.isSetupComplete())
        assertEquals("", PreferenceManager.getUsername())
        assertEquals(SplashActivity::class.java.name, nextStarted(activity))
    }

    private fun tryPasswordIgnored() {
        val b = ActivityLockScreenBinding.bind(contentOf(activity))
        b.etPassword.setText("rightpassword")
        b.btnUnlock.performClick()
        // Only the looper is idled here, because waitFor would never end: neither the count nor
        // finishing changes. The right password being ignored shows as the count staying at 10.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(10, PreferenceManager.getFailedAttempts())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun passingThePasswordAfterARelaunchKeepsTheFailuresCountedAgainstThePin() {
        // Stores the PIN as lowercase hex SHA-256 of "1234", so the 9999 typed below is a wrong
        // PIN.
        PreferenceManager.setPinHash(MessageDigest.getInstance("SHA-256").digest("1234".toByteArray()).joinToString("") { "%02x".format(it) })
        PreferenceManager.setPinEnabled(true)
        PreferenceManager.setFailedAttempts(4)   // four wrong PINs before the relaunch
        // setup runs after the count is written, so the screen starts with four failures already
        // recorded.
        lock.setup()
        val b = ActivityLockScreenBinding.bind(contentOf(activity))
        b.etPassword.setText("rightpassword")
        b.btnUnlock.performClick()
        waitFor("the PIN step") { b.layoutPinMode.visibility == View.VISIBLE }
        listOf(b.btnPin9, b.btnPin9, b.btnPin9, b.btnPin9, b.btnPinConfirm).forEach { it.performClick() }
        // The wrong PIN still counts after the right password: 4 + 1 = 5. Per the attempt table in
        // the lockout test, the fifth failure brings a one-minute lockout.
        assertEquals(5, PreferenceManager.getFailedAttempts())
        assertTrue(PreferenceManager.getLockoutUntil() > System.currentTimeMillis())
    }

    @Test
    fun theWipeEmptiesTheDatabaseAfterTheLockScreenIsGone() {
        val db = RalvavexApp.database
        // One contact and one group are seeded, so the wipe can be seen on each table.
        runBlocking { db.contactDao().insertContact(Contact("bob")); db.groupDao().insertGroup(Group("g1", "Crew", "[]", "bob")) }
        PreferenceManager.setFailedAttempts(10)
        lock.setup()
        val writer = db.openHelper.writableDatabase.apply { beginTransaction() }   // a busy disk holds the deletes back
        tryPassword("wrongpassword")
        // The activity is destroyed while the open transaction still holds back the deletes, so
        // the wipe has to finish after the screen is gone. Ending the transaction then lets the
        // deletes through.
        lock.pause().stop().destroy()
        writer.endTransaction()
        // The wait ends only once both rows are gone.
        waitFor("the wipe") { runBlocking { db.contactDao().getContact("bob") == null && db.groupDao().getGroup("g1") == null } }
    }
}
