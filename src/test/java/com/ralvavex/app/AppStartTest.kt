/*
 * Robolectric tests of the app's start, at a 360×640 dp extra-high-density screen. One test
 * follows the manifest's launch intent through the splash to server setup, then prints that
 * screen's class and renders it to a PNG. Another checks the splash's routing after preferences
 * are changed step by step. A third checks what application start-up leaves behind: a working
 * contact table, a notification channel and a stored version code. The two routing tests go
 * through routeFromSplash, which builds a fresh splash for each check.
 */
package com.ralvavex.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.ralvavex.app.model.Contact
import com.ralvavex.app.ui.identity.CreateIdentityActivity
import com.ralvavex.app.ui.setup.LoginActivity
import com.ralvavex.app.ui.setup.ServerSetupActivity
import com.ralvavex.app.ui.splash.SplashActivity
import com.ralvavex.app.utils.PreferenceManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start: the launcher activity of the manifest, the splash's routing, and what
 * RalvavexApp.onCreate sets up. `mvn test -Dtest=AppStartTest#launcherOpensServerSetup` is the
 * README's start command: it prints the screen the app lands on and saves target/screens/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStartTest {

    private val app: Context get() = RuntimeEnvironment.getApplication()

    /** Starts the splash, lets its fade and delay run, and returns the activity it opened. */
    private fun routeFromSplash(launch: Intent): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
        // Runs the paused main looper through 3 s of simulated time so the splash's delayed
        // navigation fires; before that, no activity has been started and reading the next one
        // would fail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Takes the intent off the shadow's queue of started activities, so each call sees only
        // what this splash started.
        return shadowOf(splash.get()).nextStartedActivity
    }

    @Test
    fun launcherOpensServerSetup() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)

        val next = routeFromSplash(launch)
        assertEquals(ServerSetupActivity::class.java.name, next.component!!.className)

        val screen = Robolectric.buildActivity(ServerSetupActivity::class.java, next).setup().get()
        println("On screen: ${screen.javaClass.name}")
        // With the configured qualifiers, 360×640 dp at xhdpi (2×) lays the view out at 720×1280
        // px, and the bitmap takes that size. NATIVE graphics mode makes draw produce real pixels.
        val root = screen.window.decorView.rootView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screens/start.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun splashRoutesByStoredState() {
        val launch = Intent(app, SplashActivity::class.java)
        // Setup complete but no username stored, so the splash routes to identity creation.
        PreferenceManager.setSetupComplete(true)
        assertEquals(CreateIdentityActivity::class.java.name, routeFromSplash(launch).component!!.className)

        // With a username and auto-login off, the splash routes to the login screen instead.
        PreferenceManager.setUsername("alice")
        PreferenceManager.setAutoLogin(false)
        assertEquals(LoginActivity::class.java.name, routeFromSplash(launch).component!!.className)
    }

    @Test
    fun appCreatesDatabaseChannelsAndVersion() {
        val contact = runBlocking {
            RalvavexApp.database.contactDao().insertContact(Contact("bob", "key"))
            RalvavexApp.database.contactDao().getContact("bob")
        }
        assertEquals("key", contact!!.publicKey)
        assertNotNull(app.getSystemService(NotificationManager::class.java).notificationChannels.firstOrNull())
        // 0 is only the fallback for a missing key, so reading 1 shows start-up wrote the value.
        assertEquals(1, app.getSharedPreferences("app_meta", Context.MODE_PRIVATE).getInt("version_code", 0))
    }
}
